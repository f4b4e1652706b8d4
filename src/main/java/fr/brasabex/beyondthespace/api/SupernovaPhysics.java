/*
 * Turns a supernova's age, measured against SupernovaTiming, into radii for its collapsing core,
 * interior shock, radiation front and ejecta, plus a yes/no damage pulse. Each value is a pure
 * function of age, so the same age gives the same result wherever it is computed.
 */
package fr.brasabex.beyondthespace.api;

/** Gameplay-bearing supernova ranges and pulse timings. */
public final class SupernovaPhysics {
    public static final double ENVELOPE_RADIUS = 82.0;
    public static final double STAR_HEIGHT = 640.0;
    /** Ratio of the radiation front's speed to the ejecta's. */
    public static final double LIGHT_TO_EJECTA_SPEED = 30.0;
    private static final double TRAVEL_TICKS = SupernovaTiming.IMPACT - SupernovaTiming.DETONATE;
    /**
     * 558 / 80 = 6.975 per unit of age, so the radiation front starting at ENVELOPE_RADIUS reaches
     * STAR_HEIGHT exactly at IMPACT.
     */
    private static final double LIGHT_SPEED = (STAR_HEIGHT - ENVELOPE_RADIUS)
            / TRAVEL_TICKS;

    private SupernovaPhysics() {}

    /** Growth time since detonation; after impact it runs faster by the light-to-ejecta ratio. */
    public static double elapsed(double creationAge) {
        // Age 360 gives preBreak 40 and postBreak 0; age 410 gives preBreak 80 (clamped) plus 10 ×
        // 29 = 290, so 370.
        double preBreak = Math.max(0.0,
                Math.min(TRAVEL_TICKS, creationAge - SupernovaTiming.DETONATE));
        double postBreak = Math.max(0.0,
                creationAge - SupernovaTiming.IMPACT) * (LIGHT_TO_EJECTA_SPEED - 1.0);
        return preBreak + postBreak;
    }

    public static double radiationRadius(double creationAge) {
        return ENVELOPE_RADIUS + LIGHT_SPEED * elapsed(creationAge);
    }

    public static double ejectaRadius(double creationAge) {
        return ENVELOPE_RADIUS
                + LIGHT_SPEED * elapsed(creationAge) / LIGHT_TO_EJECTA_SPEED;
    }

    public static double coreRadius(double creationAge) {
        // Shrinks from 19 at COLLAPSE to 2.8 at SHOCK_REVIVAL; age 220 gives phase 0.5 and radius
        // 10.9.
        double phase = smooth((creationAge - SupernovaTiming.COLLAPSE)
                / (SupernovaTiming.SHOCK_REVIVAL - SupernovaTiming.COLLAPSE));
        return 19.0 + (-16.2) * phase;
    }

    public static double interiorShockRadius(double creationAge) {
        // Starts at 2.8, where coreRadius ends, and grows to 82 by DETONATE.
        return 2.8 + 79.2 * smooth((creationAge - SupernovaTiming.SHOCK_REVIVAL)
                / (SupernovaTiming.DETONATE - SupernovaTiming.SHOCK_REVIVAL));
    }

    public static boolean damagePulse(long creationAge) {
        long post = creationAge - SupernovaTiming.IMPACT;
        // True on even offsets from IMPACT before AFTERMATH: ages 400, 402 … 478, forty pulses.
        return post >= 0L && creationAge < SupernovaTiming.AFTERMATH && post % 2L == 0L;
    }

    private static double smooth(double phase) {
        phase = Math.max(0.0, Math.min(1.0, phase));
        return phase * phase * (3.0 - 2.0 * phase);
    }
}
