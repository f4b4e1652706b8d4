// Stand-in of the host (Minecraft 1.12.2): what a ray hit.
package net.minecraft.util.math;

import net.minecraft.util.EnumFacing;

public class RayTraceResult {
    /**
     * Only MISS and BLOCK; Minecraft also has ENTITY, with the hit entity carried in the result.
     */
    public enum Type { MISS, BLOCK }

    private final BlockPos blockPos;
    public Type field_72313_a;
    public EnumFacing field_178784_b;
    public Vec3d field_72307_f;

    public RayTraceResult(Vec3d hit, EnumFacing side, BlockPos pos) { this(Type.BLOCK, hit, side, pos); }
    public RayTraceResult(Vec3d hit, EnumFacing side) { this(Type.BLOCK, hit, side, BlockPos.ORIGIN); }
    public RayTraceResult(Type type, Vec3d hit, EnumFacing side, BlockPos pos) {
        field_72313_a = type; field_72307_f = hit; field_178784_b = side; blockPos = pos;
    }

    public BlockPos func_178782_a() { return blockPos; }
    @Override public String toString() { return field_72313_a + " " + blockPos + " " + field_178784_b + " " + field_72307_f; }
}
