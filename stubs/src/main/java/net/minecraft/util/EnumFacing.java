// Stand-in of the host (Minecraft 1.12.2): the six block faces.
package net.minecraft.util;

public enum EnumFacing { DOWN, UP, NORTH, SOUTH, WEST, EAST }
