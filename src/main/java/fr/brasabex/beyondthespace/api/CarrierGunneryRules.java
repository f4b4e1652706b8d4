/*
 * Static timing and validation checks for the carrier's gunnery: a tick age gates control and
 * firing, and aim angles are bounded before they are used.
 */
package fr.brasabex.beyondthespace.api;

/** Pure salvo and aiming rules for the carrier. */
public final class CarrierGunneryRules {
    public static final int BOARD = 80;
    public static final int CONTROL_TICKS = 600;
    public static final int RETURN = 680;
    public static final int END = 760;
    public static final int BEAM = 24;
    public static final int SHOT_INTERVAL = 8;
    public static final int AIM_INTERVAL = 2;
    public static final int RANGE = 768;
    public static final double SHIP_Y = 280.0;
    public static final double SEAT_Y = 240.0;
    public static final double BLAST_RADIUS = 8.0;
    public static final float DAMAGE = 20.0F;

    private CarrierGunneryRules() {
    }

    /**
     * The control window runs from tick 80 through 679, which is CONTROL_TICKS long. It matches
     * the charging and firing span of the carrier timeline in LaunchTimeline.
     */
    public static boolean controls(long age) {
        return age >= BOARD && age < RETURN;
    }

    /**
     * Example: a last shot at tick 100 allows the next one at 108 but not at 107.
     */
    public static boolean canFire(long age, long lastShot) {
        return controls(age) && age - lastShot >= SHOT_INTERVAL;
    }

    public static boolean validAim(float yaw, float pitch) {
        // Yaw may wind up to a thousand full turns either way, while pitch must stay within
        // straight up and straight down.
        return Float.isFinite(yaw) && Float.isFinite(pitch)
                && Math.abs(yaw) <= 1000.0F * 360.0F
                && pitch >= -90.0F && pitch <= 90.0F;
    }
}
