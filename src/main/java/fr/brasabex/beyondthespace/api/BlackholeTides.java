/*
 * Turns black-hole age and distance into damage per 10-tick pulse: a growing horizon, a distance
 * falloff from it and a time window gated by LaunchTimeline, cubed in pulseDamage.
 */
package fr.brasabex.beyondthespace.api;

public final class BlackholeTides {

    public static final int DAMAGE_INTERVAL_TICKS = 10;
    public static final int LETHAL_START_TICKS = 400;

    private BlackholeTides() {
    }

    private static double smooth(double value) {
        double t = Math.max(0.0D, Math.min(1.0D, value));
        return t * t * (3.0D - 2.0D * t);
    }

    public static double horizonRadius(double age, double configuredRadius) {
        // 12% of the configured radius up to age 60, the full radius from 440; with 70 that is 8.4
        // to 70 blocks.
        return configuredRadius * (0.12D + 0.88D * smooth((age - 60.0D) / 380.0D));
    }

    /** 1 within 80% of the horizon, falling smoothly to 0 at 140%. */
    public static double lethality(double distance, double horizonRadius) {
        if (horizonRadius <= 0.0D) return 0.0D;
        return 1.0D - smooth((distance - horizonRadius * 0.8D) / (horizonRadius * 0.6D));
    }

    public static double lethalWindow(double age) {
        if (!LaunchTimeline.blackholePullActive((long) Math.floor(age))) return 0.0D;
        // Zero before age 400 and whenever the pull is inactive, full from 480.
        return smooth((age - LETHAL_START_TICKS) / 80.0D);
    }

    public static double exposure(double age, double distance) {
        return lethalWindow(age) * lethality(distance, horizonRadius(age, AttackParameters.BLACKHOLE_HORIZON_RADIUS));
    }

    public static float pulseDamage(double age, double distance, float maxHealth) {
        double tide = exposure(age, distance);
        // Cubic in exposure, scaled with the victim's max health.
        double perSecond = tide * tide * tide * (4.0D + 0.10D * Math.max(0.0F, maxHealth));
        // Per-second rate times 10/20 s; full exposure at max health 20 gives 6 per second, 3 per
        // pulse.
        return (float) (perSecond * DAMAGE_INTERVAL_TICKS / 20.0D);
    }
}
