// Stand-in of the host (Minecraft 1.12.2): something updated every tick.
package net.minecraft.util;

public interface ITickable {
    void func_73660_a();
}
