/*
 * Maps each attack and phase to a tick duration. From those durations, summed in LaunchPhase
 * order, it derives phase start ticks, total lengths and the phase at a given elapsed tick.
 */
package fr.brasabex.beyondthespace.api;

import java.util.Objects;

/** Shared phase durations, all expressed in Minecraft ticks. */
public final class LaunchTimeline {
    private static final int[] RAILGUN_TICKS = {50, 70, 60, 20, 60, 40};
    private static final int[] BLACKHOLE_TICKS = {60, 100, 140, 240, 200, 60};
    private static final int[] ASTEROID_PULLER_TICKS = {100, 230, 40, 200, 80, 210};
    private static final int[] SUPERNOVA_TICKS = {60, 120, 140, 80, 80, 160};
    private static final int[] KINETIC_RAIN_TICKS = {20, 50, 70, 200, 20, 100};
    /**
     * Built from the rule ticks, so this timeline sums to GravityInversionRules.END, which is 380.
     */
    private static final int[] GRAVITY_INVERSION_TICKS = {GravityInversionRules.ASCENSION,
            GravityInversionRules.ROTATION - GravityInversionRules.ASCENSION,
            GravityInversionRules.COLLAPSE - GravityInversionRules.ROTATION,
            GravityInversionRules.IMPACT - GravityInversionRules.COLLAPSE,
            GravityInversionRules.SHOCK - GravityInversionRules.IMPACT,
            GravityInversionRules.END - GravityInversionRules.SHOCK};

    private LaunchTimeline() {
    }

    /** Durations are ordered as marking, ascent, charge, fire, impact and settling. */
    public static int durationTicks(AttackId attack, LaunchPhase phase) {
        Objects.requireNonNull(attack, "attack");
        Objects.requireNonNull(phase, "phase");
        int[] ticks;
        switch (attack) {
            case RAILGUN: ticks = RAILGUN_TICKS; break;
            case BLACKHOLE: ticks = BLACKHOLE_TICKS; break;
            case ASTEROID_PULLER: ticks = ASTEROID_PULLER_TICKS; break;
            // The carrier durations add to 760, which is CarrierGunneryRules.END. Charging starts
            // at 80 and impact at 680, matching BOARD and RETURN.
            case CARRIER_GUNNERY: ticks = new int[]{20, 60, 1, 599, 1, 79}; break;
            case SUPERNOVA: ticks = SUPERNOVA_TICKS; break;
            case KINETIC_RAIN: ticks = KINETIC_RAIN_TICKS; break;
            case GRAVITY_INVERSION: ticks = GRAVITY_INVERSION_TICKS; break;
            default: throw new IllegalArgumentException("attack");
        }
        // Wire ids index the six-entry arrays; COMPLETE has no entry and lasts 0 ticks.
        return phase == LaunchPhase.COMPLETE ? 0 : ticks[phase.getWireId()];
    }

    public static int phaseStartTicks(AttackId attack, LaunchPhase phase) {
        // Sums the durations of earlier phases; for example, railgun FIRING starts at 50 + 70 + 60
        // = 180. A null phase matches nothing and throws.
        int start = 0;
        for (LaunchPhase current : LaunchPhase.values()) {
            if (current == phase) {
                return start;
            }
            start += durationTicks(attack, current);
        }
        throw new IllegalArgumentException("phase");
    }

    public static int totalTicks(AttackId attack) {
        // COMPLETE starts when all six phases have ended, for example after 300 ticks for the
        // railgun.
        return phaseStartTicks(attack, LaunchPhase.COMPLETE);
    }

    public static boolean blackholePullActive(long elapsed) {
        // Covers ticks 60 to 739, from ascent through the end of impact.
        return elapsed >= phaseStartTicks(AttackId.BLACKHOLE, LaunchPhase.ASCENT)
                && elapsed < phaseStartTicks(AttackId.BLACKHOLE, LaunchPhase.AFTERMATH);
    }

    public static LaunchPhase phaseAt(AttackId attack, long elapsed) {
        // Negative elapsed counts as marking. Past the total, COMPLETE's zero duration fails the
        // check and control falls through to the final return.
        if (elapsed < 0L) {
            return LaunchPhase.MARKING;
        }
        for (LaunchPhase phase : LaunchPhase.values()) {
            int duration = durationTicks(attack, phase);
            // For example, railgun at 125: 125 - 50 = 75, then 75 - 70 = 5, and 5 < 60 gives
            // CHARGING.
            if (elapsed < duration) {
                return phase;
            }
            elapsed -= duration;
        }
        return LaunchPhase.COMPLETE;
    }
}
