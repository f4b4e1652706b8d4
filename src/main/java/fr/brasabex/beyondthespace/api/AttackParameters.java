/*
 * Holds shared attack limits: the world height band, the damage pulse interval, per-attack radii,
 * heights, damage rates and the railgun colour, plus the railgun's per-pulse damage ramp.
 */
package fr.brasabex.beyondthespace.api;

public final class AttackParameters {

    public static final int WORLD_MIN_Y = 0;
    public static final int WORLD_MAX_Y = 255;
    public static final int DAMAGE_INTERVAL_TICKS = 2;

    public static final int RAILGUN_RADIUS_BLOCKS = 120;
    public static final int RAILGUN_DAMAGE_MAX_Y = 320;
    public static final float RAILGUN_PEAK_DAMAGE_PER_SECOND = 150.0F;
    public static final int RAILGUN_RAMP_TICKS = 60;
    public static final int RAILGUN_COLOR_RGB = 0x4DFFA0;

    public static final int STRIKE_RADIUS_BLOCKS = 200;
    public static final int STRIKE_MAX_Y = 512;
    public static final float STRIKE_DAMAGE_PER_SECOND = 100.0F;
    public static final float STRIKE_DAMAGE_PER_PULSE = 10.0F;

    public static final int BLACKHOLE_RADIUS_BLOCKS = 1_000;
    public static final int BLACKHOLE_SPACE_Y = 300;
    public static final int BLACKHOLE_CENTER_Y = 420;
    public static final int BLACKHOLE_HORIZON_RADIUS = 70;

    private AttackParameters() {
    }

    /** Ramp including the current pulse, saturating after 3 s; zero outside the ramp window. */
    public static float railgunPulseDamage(long impactAge) {
        if (impactAge < 0 || impactAge >= RAILGUN_RAMP_TICKS) {
            return 0.0F;
        }
        // Counting the current pulse, age 0 gives ramp 2/60 and 150 × 0.1 × 0.033 = 0.5 damage;
        // from age 58 the ramp is 1 and a pulse deals 15.
        double ramp = Math.min(1.0D, (impactAge + DAMAGE_INTERVAL_TICKS) / (double) RAILGUN_RAMP_TICKS);
        // The 0.1 equals DAMAGE_INTERVAL_TICKS / 20, turning the per-second peak into one pulse.
        return (float) (RAILGUN_PEAK_DAMAGE_PER_SECOND * 0.1D * ramp);
    }
}
