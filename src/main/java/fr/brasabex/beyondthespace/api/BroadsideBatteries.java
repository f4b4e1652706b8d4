/*
 * Models five twin-barrel gun batteries on a carrier placed from a deployment point and a target.
 * frame() fixes a heading toward the target and an origin that puts the gondola over the
 * deployment block; ring, trunnion and muzzle then chain ship-frame mounts into world points for a
 * yaw and pitch. solution turns a world point into a yaw and pitch, rejecting it when too steep,
 * too shallow, too close, or when 160 blocks of the bore line cross a hull box; step and slewTicks
 * move a bearing toward it at fixed per-tick rates.
 */
package fr.brasabex.beyondthespace.api;

/**
 * <p>Geometry and aiming of the carrier's gun batteries: mount positions in
 * the ship frame, barrel and muzzle placement, firing solutions that avoid
 * the hull, and per-tick slewing toward a bearing.</p>
 */
public final class BroadsideBatteries {

    /**
     * Each per-battery array has COUNT entries, indexed 0..4 by the battery argument of ring,
     * trunnion, muzzle, solution and clear.
     */
    public static final int COUNT = 5;

    public static final double[] MOUNT_X = {-126.0, -48.0, -48.0, 29.0, 29.0};
    public static final double[] MOUNT_Z = {0.0, -39.0, 39.0, -33.0, 33.0};
    public static final double[] HULL_Y = {-55.0, -15.7, -15.7, -14.0, -14.0};
    /** Traverse ring height of each battery in the ship frame. */
    public static final double[] RING_Y = {-60.0, -33.0, -33.0, -20.0, -20.0};
    public static final String[] NAMES = {"B1 KEEL", "B2 PORT AFT", "B3 STBD AFT", "B4 PORT FWD", "B5 STBD FWD"};

    /** Trunnion offset from the traverse ring: forward along the yaw and down. */
    public static final double TRUNNION_FORWARD = 5.0;
    public static final double TRUNNION_DROP = 7.0;
    public static final double BARREL_LENGTH = 22.5;
    /** Sideways offset of each of the two barrels from the trunnion. */
    public static final double BARREL_SPACING = 3.0;
    /**
     * Negative pitch aims below the horizontal, since direction() uses sin(pitch) for y, so
     * barrels point only 2° to 88° down.
     */
    public static final double MIN_PITCH = Math.toRadians(-88.0);
    public static final double MAX_PITCH = Math.toRadians(-2.0);
    public static final double REST_PITCH = Math.toRadians(-18.0);
    /** Traverse per tick. */
    public static final double YAW_RATE = Math.toRadians(7.5);
    public static final double PITCH_RATE = Math.toRadians(5.0);
    /** Ticks on a new solution before firing. */
    public static final int LOCK_TICKS = 2;
    /** Reload time after a shot. */
    public static final int RELOAD_TICKS = 40;
    public static final double SHELL_SPEED = 24.0;

    public static final double GONDOLA_X = -8.0;
    public static final double GONDOLA_FLOOR = -40.0;
    public static final double GONDOLA_RADIUS = 4.6;

    private static final double TAU = Math.PI * 2.0;
    private static final double CLEARANCE = 160.0;

    /** Hull boxes in the ship frame as {minX, minY, minZ, maxX, maxY, maxZ}. */
    private static final double[][] HULL = {
            {-241, -53, -42, -169, -12, 42}, {-169, -56, -35, -80, -17, 35},
            {-80, -49.2, -33, -72, -12, 33}, {-72, -46.6, -32, -64, -12, 32},
            {-64, -44.1, -31, -56, -12, 31}, {-56, -41.7, -30, -48, -12, 30},
            {-48, -39.2, -29.5, -40, -12, 29.5}, {-40, -36.8, -28.5, -32, -12, 28.5},
            {-32, -34.3, -27, -24, -12, 27}, {-24, -31.9, -26, -16, -12, 26},
            {-16, -29.4, -25.5, -8, -12, 25.5}, {-8, -27, -23, 0, -12, 23},
            {0, -24.5, -22.5, 18, -12, 22.5}, {-203, -50, -52, -69, -18, -27},
            {-203, -50, 27, -69, -18, 52}, {-13, -43.5, -5, -3, -26, 5},
    };

    private BroadsideBatteries() {
    }

    /** Ship-local to world map rotated by the heading about the vertical axis. */
    public static final class Frame {
        public final double x;
        public final double y;
        public final double z;
        public final double heading;
        public final double cos;
        public final double sin;

        Frame(double x, double y, double z, double heading) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.heading = heading;
            this.cos = StrictMath.cos(heading);
            this.sin = StrictMath.sin(heading);
        }

        /**
         * Rotates by the heading and adds the origin; local +x maps to world (cos, −sin) in x and
         * z, the bearing toward the target.
         */
        public double[] world(double lx, double ly, double lz) {
            return new double[] {x + lx * cos + lz * sin, y + ly, z - lx * sin + lz * cos};
        }

        /**
         * Exact inverse of world(): subtracting the origin and applying the transposed rotation.
         */
        public double[] local(double wx, double wy, double wz) {
            double dx = wx - x;
            double dz = wz - z;
            return new double[] {dx * cos - dz * sin, wy - y, dx * sin + dz * cos};
        }
    }

    public static Frame frame(LaunchState launch) {
        return frame(launch.getDeployment(), launch.getTarget());
    }

    public static Frame frame(BlockTarget deployment, BlockTarget target) {
        double dx = target.getX() - deployment.getX();
        double dz = target.getZ() - deployment.getZ();
        // Directly overhead has no horizontal bearing; use heading 0 instead
        // of atan2(0, 0).
        double heading = dx * dx + dz * dz < 1.0D ? 0.0D : StrictMath.atan2(-dz, dx);
        double cos = StrictMath.cos(heading);
        double sin = StrictMath.sin(heading);
        // The origin is offset so world(GONDOLA_X, y, 0) lands on the deployment block centre;
        // heading 0 from deployment x=0 gives origin x = 0.5 + 8 = 8.5.
        return new Frame(deployment.getX() + 0.5 - GONDOLA_X * cos,
                CarrierGunneryRules.SHIP_Y,
                deployment.getZ() + 0.5 + GONDOLA_X * sin,
                heading);
    }

    public static double[] ring(Frame frame, int battery) {
        return frame.world(MOUNT_X[battery], RING_Y[battery], MOUNT_Z[battery]);
    }

    /**
     * Moves 5 blocks forward along the battery yaw, not the ship heading, and 7 down from the
     * ring.
     */
    public static double[] trunnion(Frame frame, int battery, double yaw) {
        double[] r = ring(frame, battery);
        return new double[] {r[0] + Math.cos(yaw) * TRUNNION_FORWARD, r[1] - TRUNNION_DROP, r[2] - Math.sin(yaw) * TRUNNION_FORWARD};
    }

    /**
     * Unit vector in the Frame convention: yaw 0 points along +x, positive yaw turns toward −z.
     */
    public static double[] direction(double yaw, double pitch) {
        double horizontal = Math.cos(pitch);
        return new double[] {horizontal * Math.cos(yaw), Math.sin(pitch), -horizontal * Math.sin(yaw)};
    }

    public static double[] muzzle(Frame frame, int battery, int barrel, double yaw, double pitch) {
        double[] t = trunnion(frame, battery, yaw);
        double[] d = direction(yaw, pitch);
        // Barrel 0 sits 3 blocks to one side, any other index 3 blocks to the other.
        double side = (barrel == 0 ? -1 : 1) * BARREL_SPACING;
        // The side offset is horizontal, perpendicular to the yaw.
        return new double[] {
                t[0] + d[0] * BARREL_LENGTH + Math.sin(yaw) * side,
                t[1] + d[1] * BARREL_LENGTH,
                t[2] + d[2] * BARREL_LENGTH + Math.cos(yaw) * side,
        };
    }

    public static double[] rest(Frame frame) {
        return new double[] {frame.heading, REST_PITCH};
    }

    /** Yaw and pitch that aim the battery at the point, or null when out of pitch range or blocked by the hull. */
    public static double[] solution(Frame frame, int battery, double x, double y, double z) {
        double[] r = ring(frame, battery);
        double dx = x - r[0];
        double dz = z - r[2];
        // Horizontal distance from the trunnion, which sits 5 blocks closer along the yaw; 0.5 or
        // less means the point is nearly straight below, where no yaw is defined.
        double reach = Math.sqrt(dx * dx + dz * dz) - TRUNNION_FORWARD;
        if (reach <= 0.5) {
            return null;
        }
        double yaw = Math.atan2(-dz, dx);
        // Measured from trunnion height: a point 100 below and 100 out gives −45°, one level with
        // the trunnion gives 0 and fails MAX_PITCH.
        double pitch = Math.atan2(y - (r[1] - TRUNNION_DROP), reach);
        if (pitch < MIN_PITCH || pitch > MAX_PITCH) {
            return null;
        }
        return clear(frame, battery, yaw, pitch) ? new double[] {yaw, pitch} : null;
    }

    public static boolean clear(Frame frame, int battery, double yaw, double pitch) {
        double[] t = trunnion(frame, battery, yaw);
        double[] d = direction(yaw, pitch);
        // Both points go into the ship frame so the bore can be tested against axis-aligned hull
        // boxes; their difference stays a unit vector because the map only rotates.
        double[] start = frame.local(t[0], t[1], t[2]);
        double[] tip = frame.local(t[0] + d[0], t[1] + d[1], t[2] + d[2]);
        double[] local = {tip[0] - start[0], tip[1] - start[1], tip[2] - start[2]};
        for (double[] box : HULL) {
            if (crosses(start, local, CLEARANCE, box)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Slab test: narrows [0, length] along the ray axis by axis and reports a hit while the
     * interval stays non-empty; a start inside a box counts as a hit.
     */
    static boolean crosses(double[] start, double[] direction, double length, double[] box) {
        double near = 0.0;
        double far = length;
        for (int axis = 0; axis < 3; ++axis) {
            double low = box[axis];
            double high = box[axis + 3];
            // A ray parallel to this axis hits only if its start already lies within the slab.
            if (Math.abs(direction[axis]) < 1.0e-12) {
                if (start[axis] < low || start[axis] > high) {
                    return false;
                }
                continue;
            }
            double a = (low - start[axis]) / direction[axis];
            double b = (high - start[axis]) / direction[axis];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
            if (near > far) {
                return false;
            }
        }
        return true;
    }

    public static void step(double[] bearing, double yaw, double pitch) {
        // Turns the shorter way, at most YAW_RATE: from 170° toward −170° the wrapped difference
        // is +20°, so yaw becomes 177.5°.
        bearing[0] = wrap(bearing[0] + clamp(wrap(yaw - bearing[0]), YAW_RATE));
        bearing[1] += clamp(pitch - bearing[1], PITCH_RATE);
    }

    /** Ticks to reach the bearing: yaw and pitch slew in parallel. */
    public static int slewTicks(double[] bearing, double yaw, double pitch) {
        double ticks = Math.max(Math.abs(wrap(yaw - bearing[0])) / YAW_RATE, Math.abs(pitch - bearing[1]) / PITCH_RATE);
        // The tolerance keeps an exact multiple such as 90° / 7.5° = 12 from rounding up to 13
        // through float error.
        return (int) Math.ceil(ticks - 1.0e-9);
    }

    public static int flightTicks(double distance) {
        // At 24 blocks per tick, 100 blocks takes 5 ticks; zero distance still takes 1.
        return Math.max(1, (int) Math.ceil(distance / SHELL_SPEED));
    }

    public static double wrap(double angle) {
        // % keeps the angle's sign, leaving it in (−2π, 2π); the two folds bring it into [−π, π].
        angle %= TAU;
        if (angle > Math.PI) angle -= TAU;
        if (angle < -Math.PI) angle += TAU;
        return angle;
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }
}
