// Stand-in of the host (Minecraft 1.12.2): a block position (coordinates floored).
package net.minecraft.util.math;

public class BlockPos extends Vec3i {
    public static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(double x, double y, double z) { super(x, y, z); }
    public BlockPos(Vec3d v) { this(v.field_72450_a, v.field_72448_b, v.field_72449_c); }

    /**
     * Always builds a new position, even for a zero offset, where Minecraft returns this same one.
     */
    public BlockPos add(int x, int y, int z) { return new BlockPos(func_177958_n() + x, func_177956_o() + y, func_177952_p() + z); }
    public BlockPos func_177979_c(int n) { return add(0, -n, 0); }
    public BlockPos func_185334_h() { return this; }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        private int mx, my, mz;
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(0, 0, 0); mx = x; my = y; mz = z; }
        @Override public int func_177958_n() { return mx; }
        @Override public int func_177956_o() { return my; }
        @Override public int func_177952_p() { return mz; }
        public MutableBlockPos func_181079_c(int x, int y, int z) { mx = x; my = y; mz = z; return this; }
        @Override public BlockPos func_185334_h() { return new BlockPos(mx, my, mz); }
    }
}
