// Stand-in of the host (Minecraft 1.12.2): maths helpers.
package net.minecraft.util.math;

public class MathHelper {
    private MathHelper() {}

    public static int func_76128_c(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int ceil(double v) { int i = (int) v; return v > i ? i + 1 : i; }
    public static int func_76125_a(int v, int min, int max) { return v < min ? min : v > max ? max : v; }
    public static double func_151237_a(double v, double min, double max) { return v < min ? min : v > max ? max : v; }
    /**
     * Exact Math.sin; Minecraft reads a precomputed table, so results can differ slightly.
     */
    public static float func_76126_a(float v) { return (float) Math.sin(v); }
    public static float func_76129_c(float v) { return (float) Math.sqrt(v); }
    public static float func_76142_g(float degrees) {
        float v = degrees % 360.0F;
        if (v >= 180.0F) v -= 360.0F;
        if (v < -180.0F) v += 360.0F;
        return v;
    }
}
