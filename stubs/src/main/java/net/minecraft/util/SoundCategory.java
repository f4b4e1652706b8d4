// Stand-in of the host (Minecraft 1.12.2): sound volume categories.
package net.minecraft.util;

public enum SoundCategory { MASTER, PLAYERS }
