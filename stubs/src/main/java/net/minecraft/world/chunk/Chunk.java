// Stand-in of the host (Minecraft 1.12.2): a loaded 16x16 column of the flat terrain.
package net.minecraft.world.chunk;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class Chunk {
    public final int field_76635_g;
    public final int field_76647_h;
    private final World world;

    public Chunk(World world, int x, int z) { this.world = world; field_76635_g = x; field_76647_h = z; }

    public World getWorld() { return world; }

    /** The lowest y above which the column is open sky (local x and z 0..15). */
    public int func_76611_b(int x, int z) {
        for (int y = 255; y >= 0; y--) {
            if (world.func_180495_p(new BlockPos(field_76635_g * 16 + x, y, field_76647_h * 16 + z)).func_185904_a().func_76230_c()) return y + 1;
        }
        return 0;
    }

    public boolean func_177444_d(BlockPos pos) { return pos.func_177956_o() >= func_76611_b(pos.func_177958_n() & 15, pos.func_177952_p() & 15); }

    @Override public String toString() { return "chunk " + field_76635_g + " " + field_76647_h; }
}
