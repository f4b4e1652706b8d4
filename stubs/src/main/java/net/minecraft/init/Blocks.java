// Stand-in of the host (Minecraft 1.12.2): the blocks of the flat stand-in terrain.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

public class Blocks {
    public static final Block AIR = new Block("minecraft:air", Material.AIR);
    /** Top layer (y 63). */
    public static final Block field_150349_c = new Block("minecraft:field_150349_c", Material.SOLID);
    /** The three layers under the top (y 60..62). */
    public static final Block field_150346_d = new Block("minecraft:field_150346_d", Material.SOLID);
    /** Everything below (y 0..59). */
    public static final Block field_150348_b = new Block("minecraft:field_150348_b", Material.SOLID);

    private Blocks() {}
}
