// Stand-in of the host (Forge 14.23.5.2859): the server is starting; mods register commands.
package net.minecraftforge.fml.common.event;

import net.minecraft.command.ICommand;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.relauncher.Side;

public class FMLServerStartingEvent extends FMLEvent {
    private final MinecraftServer server;

    public FMLServerStartingEvent(Side side, MinecraftServer server) { super(side); this.server = server; }

    public void registerServerCommand(ICommand command) { server.registerCommand(command); }
}
