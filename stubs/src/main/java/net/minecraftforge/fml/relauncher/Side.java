// Stand-in of the host (Forge 14.23.5.2859): the physical or logical side.
package net.minecraftforge.fml.relauncher;

public enum Side {
    CLIENT, SERVER
}
