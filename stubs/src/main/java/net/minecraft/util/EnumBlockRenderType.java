// Stand-in of the host (Minecraft 1.12.2): how a block is drawn.
package net.minecraft.util;

public enum EnumBlockRenderType { INVISIBLE, LIQUID, MODEL }
