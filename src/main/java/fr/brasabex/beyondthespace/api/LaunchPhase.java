/*
 * Phases in timeline order. Each wireId equals its ordinal, and LaunchTimeline uses it as an index
 * into its six-entry duration arrays, which have no entry for COMPLETE.
 */
package fr.brasabex.beyondthespace.api;

/** Closed launch lifecycle. Durations belong to {@code LaunchTimeline}. */
public enum LaunchPhase {
    MARKING(0),
    ASCENT(1),
    CHARGING(2),
    FIRING(3),
    IMPACT(4),
    AFTERMATH(5),
    COMPLETE(6);

    private final int wireId;

    LaunchPhase(int wireId) {
        this.wireId = wireId;
    }

    public int getWireId() {
        return wireId;
    }

    public static LaunchPhase fromWireId(int wireId) {
        for (LaunchPhase phase : values()) {
            if (phase.wireId == wireId) {
                return phase;
            }
        }
        // Unknown ids throw instead of mapping to a default phase.
        throw new IllegalArgumentException("Unknown phase: " + wireId);
    }
}
