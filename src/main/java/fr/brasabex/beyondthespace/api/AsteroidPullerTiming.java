/*
 * Holds the tick schedule of the asteroid puller sequence as integer offsets from the beacon tick
 * at 0, never decreasing from BEACON to END. Everything from SHIP_SPOOL on counts from ANCHOR,
 * itself LAND + 4, so moving LAND shifts all later events together. AsteroidTrajectory reads LOCK,
 * BEND_END and IMPACT to split its flight segments and APPEAR to fade in the wake.
 */
package fr.brasabex.beyondthespace.api;

/**
 * <p>Tick offsets of the asteroid puller sequence, measured from the beacon tick.</p>
 */
public final class AsteroidPullerTiming {

    private AsteroidPullerTiming() {
    }

    /* ── Uplink ───────────────────────────────────────────────────────── */

    public static final int BEACON = 0;

    public static final int UPLINK = 12;

    public static final int SPACE_CUT = BEACON + 24;

    /* ── Warp gate ────────────────────────────────────────────────────── */

    public static final int WARP_OPEN = BEACON + 26;

    public static final int WARP_EXIT = BEACON + 40;

    public static final int WARP_CLEAR = BEACON + 54;

    public static final int WARP_CLOSE = BEACON + 68;

    /* ── Station lock ─────────────────────────────────────────────────── */

    public static final int STATION = BEACON + 82;
    /**
     * Alias of STATION: the bay opens on the station tick, 82.
     */
    public static final int BAY_OPEN = STATION;

    public static final int RELEASE = BEACON + 102;

    /* ── Despin ───────────────────────────────────────────────────────── */

    public static final int WORLD_CUT = BEACON + 128;

    public static final int RETRO = BEACON + 150;

    /* ── Anchor ───────────────────────────────────────────────────────── */

    public static final int LAND = BEACON + 172;

    /**
     * Resolves to 176; SHIP_SPOOL is then 186 and LOCK 382.
     */
    public static final int ANCHOR = LAND + 4;

    /* ── Departure ────────────────────────────────────────────────────── */

    public static final int SHIP_SPOOL = ANCHOR + 10;

    public static final int UNFOLD = ANCHOR + 16;

    public static final int SHIP_DEPART = ANCHOR + 24;

    public static final int SHIP_JUMP = ANCHOR + 58;

    /**
     * Tick 236, two after SHIP_JUMP; the trajectory's ionized wake fades in from 30 ticks before
     * it over 40 ticks, so from 206 to 246.
     */
    public static final int APPEAR = ANCHOR + 60;

    public static final int TRACK = ANCHOR + 64;

    /* ── Pull ─────────────────────────────────────────────────────────── */

    public static final int CHARGE = ANCHOR + 154;

    public static final int MAXIMUM_CHARGE = ANCHOR + 182;

    public static final int FIRE = ANCHOR + 194;

    /** The asteroid passes the intercept point and the bend begins. */
    public static final int LOCK = ANCHOR + 206;

    /* ── Collision ────────────────────────────────────────────────────── */

    /** The bend is done; the final dive to impact begins. */
    public static final int BEND_END = ANCHOR + 324;

    public static final int ATMOSPHERE = ANCHOR + 330;

    public static final int SEVER = ANCHOR + 380;

    /**
     * Tick 570; the trajectory dives over IMPACT − BEND_END = 70 ticks and bends over 118, so LOCK
     * < BEND_END < IMPACT must hold or those durations turn zero or negative.
     */
    public static final int IMPACT = ANCHOR + 394;

    public static final int SHOCKWAVE = ANCHOR + 396;

    /* ── Aftermath ────────────────────────────────────────────────────── */

    public static final int DEBRIS = ANCHOR + 424;

    public static final int AFTERMATH = ANCHOR + 474;

    public static final int FADE = ANCHOR + 644;

    /** End of the represented timeline. */
    public static final int END = ANCHOR + 684;
}
