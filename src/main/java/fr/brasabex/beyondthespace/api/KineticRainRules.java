/*
 * Schedule and placement for 96 rods fired in 24 beats of 4, one rod per spiral arm, plus
 * constants for a larger hammer strike. Positions and jitter come from unit, a seeded hash, so a
 * launch seed fixes the whole pattern. END equals the 460-tick KINETIC_RAIN timeline.
 */
package fr.brasabex.beyondthespace.api;

/** Pure rail-station orbit, descent and impact rules. */
public final class KineticRainRules {
    public static final int STATION = 60;
    public static final int BAY_OPEN = 70;
    public static final int FIRST_IMPACT = 140;
    public static final int ARMS = 4;
    public static final int BEATS = 24;
    public static final int BEAT = 6;
    public static final int COUNT = ARMS * BEATS;
    public static final int FLIGHT = 36;
    public static final int MARK = 50;
    public static final int HAMMER_RELEASE = 290;
    public static final int HAMMER_IMPACT = 340;
    public static final int HAMMER_MARK = 100;
    public static final int BAY_CLOSE = 320;
    public static final int SPOOL = 370;
    public static final int DEPART = 394;
    public static final int JUMP = 428;
    public static final int END = 460;

    public static final double OUTER_RADIUS = 176.0;
    public static final double INNER_RADIUS = 30.0;
    public static final double TURNS = 1.25;
    public static final double JITTER = 6.0;
    public static final double ROD_RADIUS = 8.0;
    public static final float ROD_DAMAGE = 24.0F;
    public static final double HAMMER_RADIUS = 28.0;
    public static final float HAMMER_DAMAGE = 80.0F;
    public static final double EDGE = 0.35;
    /**
     * The outer radius plus 14 blocks, rounded up, which is 190.
     */
    public static final int REACH = (int) Math.ceil(OUTER_RADIUS + 14.0);
    public static final double MIN_SHIP_Y = 300.0;
    public static final double SHIP_CLEARANCE = 200.0;

    private KineticRainRules() {}
    /** Ship altitude above the target, never below MIN_SHIP_Y. */
    public static double shipY(BlockTarget target) {
        // For example, a target at Y 64 gives 300, and a target at Y 150 gives 350.
        return Math.max(MIN_SHIP_Y, target.getY() + SHIP_CLEARANCE);
    }

    public static double heading(long seed) { return unit(seed, 1) * Math.PI * 2.0; }
    /**
     * Rods land in groups of ARMS: rods 0 to 3 land at tick 140 and rod 95 at 140 + 23 × 6 = 278.
     * Each rod is released FLIGHT ticks before its impact.
     */
    public static int impact(int rod) { return FIRST_IMPACT + (rod / ARMS) * BEAT; }
    public static int release(int rod) { return impact(rod) - FLIGHT; }

    public static int salvo(long age) {
        // Returns the first rod of the group landing at this age, or -1 when off the beat. For
        // example, 146 gives 4, while 147 and 284 both give -1.
        long elapsed = age - FIRST_IMPACT;
        if (elapsed < 0L || elapsed % BEAT != 0L || elapsed / BEAT >= BEATS) {
            return -1;
        }
        return (int) (elapsed / BEAT) * ARMS;
    }

    /** Deterministic Archimedean spiral; rods of one beat share an impact tick. */
    public static double[] mark(LaunchState state, int rod) {
        long seed = state.getSeed();
        // t runs from 0 on the first beat to 1 on the last.
        double t = (rod / ARMS) / (double) (BEATS - 1);
        double direction = unit(seed, 2) < 0.5 ? -1.0 : 1.0;
        // The angle is built from a seeded base, a quarter turn per arm, up to 1.25 turns in the
        // seeded direction over the run, and ±0.05 radians of jitter. The radius shrinks from 176
        // to 30 with ±6 of jitter. Keys 100 + 2r and 101 + 2r belong to each rod.
        double angle = unit(seed, 3) * Math.PI * 2.0
                + (rod % ARMS) * Math.PI * 2.0 / ARMS
                + direction * TURNS * Math.PI * 2.0 * t
                + (unit(seed, 100 + rod * 2) - 0.5) * 0.1;
        double radius = OUTER_RADIUS + (INNER_RADIUS - OUTER_RADIUS) * t
                + (unit(seed, 101 + rod * 2) - 0.5) * 2.0 * JITTER;
        BlockTarget center = state.getTarget();
        // Returns world x and z around the target's block centre.
        return new double[]{center.getX() + 0.5 + Math.cos(angle) * radius,
                center.getZ() + 0.5 + Math.sin(angle) * radius};
    }

    public static double falloff(double distance, double radius) {
        // The value is 1 at the centre, 0.65 at the edge and 0 outside. For example, 4 blocks out
        // with a rod radius of 8 gives 0.825.
        return distance > radius ? 0.0 : 1.0 - EDGE * distance / radius;
    }

    public static double unit(long seed, int key) {
        // Mixes the seed and key through xor-shifts and multiplications, then scales the top 53
        // bits by 2^-53 to give a double in [0, 1). The same seed and key always give the same
        // result.
        long z = seed + 0x9e3779b97f4a7c15L * (key + 1L);
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        z ^= z >>> 31;
        return (z >>> 11) * 0x1.0p-53;
    }
}
