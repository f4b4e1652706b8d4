// Stand-in of the host (Minecraft 1.12.2): an axis-aligned box with collision clipping and ray intercepts.
package net.minecraft.util.math;

import net.minecraft.util.EnumFacing;

public class AxisAlignedBB {
    public final double field_72340_a, field_72338_b, field_72339_c;
    public final double field_72336_d, field_72337_e, field_72334_f;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_72340_a = Math.min(x1, x2); field_72338_b = Math.min(y1, y2); field_72339_c = Math.min(z1, z2);
        field_72336_d = Math.max(x1, x2); field_72337_e = Math.max(y1, y2); field_72334_f = Math.max(z1, z2);
    }

    /** Stretches the box in the direction of each signed length. */
    public AxisAlignedBB func_72321_a(double x, double y, double z) {
        return new AxisAlignedBB(field_72340_a + Math.min(0, x), field_72338_b + Math.min(0, y), field_72339_c + Math.min(0, z),
                field_72336_d + Math.max(0, x), field_72337_e + Math.max(0, y), field_72334_f + Math.max(0, z));
    }
    public AxisAlignedBB grow(double x, double y, double z) {
        return new AxisAlignedBB(field_72340_a - x, field_72338_b - y, field_72339_c - z, field_72336_d + x, field_72337_e + y, field_72334_f + z);
    }
    public AxisAlignedBB func_186662_g(double v) { return grow(v, v, v); }
    public AxisAlignedBB func_72317_d(double x, double y, double z) {
        return new AxisAlignedBB(field_72340_a + x, field_72338_b + y, field_72339_c + z, field_72336_d + x, field_72337_e + y, field_72334_f + z);
    }
    public boolean intersects(AxisAlignedBB o) {
        return field_72340_a < o.field_72336_d && field_72336_d > o.field_72340_a && field_72338_b < o.field_72337_e
                && field_72337_e > o.field_72338_b && field_72339_c < o.field_72334_f && field_72334_f > o.field_72339_c;
    }
    /** How far the other box may move along X before touching this one. */
    public double func_72316_a(AxisAlignedBB o, double move) {
        if (o.field_72337_e <= field_72338_b || o.field_72338_b >= field_72337_e || o.field_72334_f <= field_72339_c || o.field_72339_c >= field_72334_f) return move;
        if (move > 0 && o.field_72336_d <= field_72340_a) return Math.min(move, field_72340_a - o.field_72336_d);
        if (move < 0 && o.field_72340_a >= field_72336_d) return Math.max(move, field_72336_d - o.field_72340_a);
        return move;
    }
    public double func_72323_b(AxisAlignedBB o, double move) {
        if (o.field_72336_d <= field_72340_a || o.field_72340_a >= field_72336_d || o.field_72334_f <= field_72339_c || o.field_72339_c >= field_72334_f) return move;
        if (move > 0 && o.field_72337_e <= field_72338_b) return Math.min(move, field_72338_b - o.field_72337_e);
        if (move < 0 && o.field_72338_b >= field_72337_e) return Math.max(move, field_72337_e - o.field_72338_b);
        return move;
    }
    public double func_72322_c(AxisAlignedBB o, double move) {
        if (o.field_72336_d <= field_72340_a || o.field_72340_a >= field_72336_d || o.field_72337_e <= field_72338_b || o.field_72338_b >= field_72337_e) return move;
        if (move > 0 && o.field_72334_f <= field_72339_c) return Math.min(move, field_72339_c - o.field_72334_f);
        if (move < 0 && o.field_72339_c >= field_72334_f) return Math.max(move, field_72334_f - o.field_72339_c);
        return move;
    }

    /** The nearest point where the segment from a to b crosses a face of this box, or null. */
    public RayTraceResult func_72327_a(Vec3d a, Vec3d b) {
        Vec3d best = null;
        EnumFacing side = null;
        double[][] planes = {
                {0, field_72340_a}, {0, field_72336_d}, {1, field_72338_b}, {1, field_72337_e}, {2, field_72339_c}, {2, field_72334_f}};
        EnumFacing[] faces = {EnumFacing.WEST, EnumFacing.EAST, EnumFacing.DOWN, EnumFacing.UP, EnumFacing.NORTH, EnumFacing.SOUTH};
        for (int i = 0; i < 6; i++) {
            int axis = (int) planes[i][0];
            double from = axis == 0 ? a.field_72450_a : axis == 1 ? a.field_72448_b : a.field_72449_c;
            double to = axis == 0 ? b.field_72450_a : axis == 1 ? b.field_72448_b : b.field_72449_c;
            // Only an exactly parallel segment is skipped here; Minecraft also skips a face when
            // the squared move along its axis is below about 1e-7.
            if (to - from == 0.0D) continue;
            double t = (planes[i][1] - from) / (to - from);
            if (t < 0.0D || t > 1.0D) continue;
            Vec3d p = a.func_178787_e(b.func_178788_d(a).func_186678_a(t));
            boolean inside = (axis == 0 || p.field_72450_a >= field_72340_a && p.field_72450_a <= field_72336_d)
                    && (axis == 1 || p.field_72448_b >= field_72338_b && p.field_72448_b <= field_72337_e)
                    && (axis == 2 || p.field_72449_c >= field_72339_c && p.field_72449_c <= field_72334_f);
            if (inside && (best == null || a.func_72436_e(p) < a.func_72436_e(best))) { best = p; side = faces[i]; }
        }
        return best == null ? null : new RayTraceResult(best, side);
    }

    @Override public String toString() {
        return "box[" + field_72340_a + ", " + field_72338_b + ", " + field_72339_c + " -> " + field_72336_d + ", " + field_72337_e + ", " + field_72334_f + "]";
    }
}
