package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.SupernovaTiming;

/** Pure timing rules for the supernova's audio. */
final class SupernovaAudioTiming {
    private SupernovaAudioTiming() {}

    /** Monotonic age clock that records whether the pressure cue became due on the last advance. */
    static final class Clock {
        /**
         * Negative means no advance has happened yet.
         */
        private double age = -1.0;
        private boolean pressure;

        double advance(double worldAge) {
            // On the first advance, the previous age is taken as just below one tick earlier. A
            // clock first advanced at 480.5 or 481.0 still fires the cue.
            double previous = age < 0.0 ? Math.nextDown(worldAge - 1.0) : age;
            age = Math.max(age, worldAge); // Backward jumps are ignored.
            pressure = SupernovaAudioTiming.pressureDue(previous, age);
            return age;
        }

        boolean pressureDue() { return pressure; }
    }

    /** Crossing, rather than equality, fires once even if the client skips 480.0 exactly. */
    static boolean pressureDue(double previous, double age) {
        // The crossing must land within 1.0 past 480, so previous 479.9 and age 481.2 give no cue.
        return previous < SupernovaTiming.AFTERMATH && age >= SupernovaTiming.AFTERMATH && age - SupernovaTiming.AFTERMATH <= 1.0;
    }

    static double rumble(double age) {
        return 0.32 * SupernovaVisuals.smooth((age - SupernovaTiming.AFTERMATH) / 7.0)
                * (1.0 - SupernovaVisuals.smooth((age - 565.0) / 75.0));
    }

    static double wind(double age) {
        return 0.24 * SupernovaVisuals.smooth((age - 492.0) / 18.0)
                * (1.0 - SupernovaVisuals.smooth((age - 590.0) / 50.0));
    }

    /** Inverse of the shelter factor, clamped to [0, 1]. */
    static double openness(double shelter) {
        return 1.0 - Math.max(0.0, Math.min(1.0, shelter));
    }

    static double muffled(double shelter, boolean underwater) {
        return Math.max(0.0, Math.min(1.0, shelter)) * (underwater ? 0.18 : 0.36);
    }
}
