// Stand-in of the host (Minecraft 1.12.2): whoever runs a command.
package net.minecraft.command;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public interface ICommandSender {
    String getName();

    void func_145747_a(ITextComponent message);

    boolean func_70003_b(int permissionLevel, String commandName);

    World func_130014_f_();
}
