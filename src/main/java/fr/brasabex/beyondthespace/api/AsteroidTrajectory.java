package fr.brasabex.beyondthespace.api;

/**
 * <p>Flight path of the pulled asteroid: a straight cruise up to the intercept
 * point at LOCK, a Hermite bend until BEND_END, and a Hermite dive that ends
 * on the impact point at IMPACT. Each segment hands its end velocity to the
 * next, so the curve has no kink at the seams.</p>
 */
public final class AsteroidTrajectory {
    private AsteroidTrajectory() {
    }

    public static final double RADIUS = 80.0;
    /** Height of the asteroid centre above the target when it touches down. */
    public static final double CONTACT = RADIUS - 6.0;
    public static final double CRUISE_SPEED = 15.0;
    /** Speed along the dive direction at the end of the bend. */
    public static final double BEND_SPEED = 8.0;
    public static final double IMPACT_SPEED = 26.0;
    private static final double[] LOCK_POINT = {-60.0, 1110.0, -486.0};
    private static final double[] BEND_POINT = {-650.0, 780.0, -330.0};
    private static final double[] IMPACT_POINT = {0.0, CONTACT, 0.0};

    /**
     * Unit cruise heading scaled to CRUISE_SPEED. Velocities are in blocks per tick of age.
     */
    private static final double[] CRUISE = scale(normalize(-1.0, -0.07, 0.12), CRUISE_SPEED);
    /**
     * The dive points from the bend point to the impact point. The two points must differ, or
     * normalize yields NaN.
     */
    private static final double[] DIVE = normalize(
            IMPACT_POINT[0] - BEND_POINT[0],
            IMPACT_POINT[1] - BEND_POINT[1],
            IMPACT_POINT[2] - BEND_POINT[2]);
    private static final double[] BEND = scale(DIVE, BEND_SPEED);
    /**
     * BEND and STRIKE are both parallel to DIVE, so the last segment starts and ends tangent to
     * the straight line, speeding up from 8 to 26.
     */
    private static final double[] STRIKE = scale(DIVE, IMPACT_SPEED);

    /** Spin per tick while cruising. */
    private static final double SPIN_RATE = 0.012;
    /** Spin damping time constant after the lock, in game ticks. */
    private static final double SPIN_DAMPING = 16.0 * 1.5;

    /**
     * Allocating wrappers. The out overloads let callers reuse an array of length 3 or more.
     */
    public static double[] position(double age) {
        double[] out = new double[3];
        position(age, out);
        return out;
    }

    public static double[] velocity(double age) {
        double[] out = new double[3];
        velocity(age, out);
        return out;
    }

    /**
     * Each of x, y and z computes the full position.
     */
    public static double x(double age) {
        return position(age)[0];
    }

    public static double y(double age) {
        return position(age)[1];
    }

    public static double z(double age) {
        return position(age)[2];
    }

    /** Writes the position into {@code out}. */
    public static void position(double age, double[] out) {
        // Before LOCK the path is a straight line pinned at LOCK_POINT. lockAge is negative, so
        // earlier ages extrapolate backwards; age 0 sits 382 ticks of CRUISE behind the intercept.
        if (age <= AsteroidPullerTiming.LOCK) {
            double lockAge = age - AsteroidPullerTiming.LOCK;
            for (int i = 0; i < 3; ++i) {
                out[i] = LOCK_POINT[i] + CRUISE[i] * lockAge;
            }
        } else if (age <= AsteroidPullerTiming.BEND_END) {
            // The bend lasts 500 - 382 = 118 ticks. s runs over (0, 1].
            double duration = AsteroidPullerTiming.BEND_END - AsteroidPullerTiming.LOCK;
            hermite(LOCK_POINT, CRUISE, BEND_POINT, BEND, duration,
                    (age - AsteroidPullerTiming.LOCK) / duration, out, false);
        } else if (age <= AsteroidPullerTiming.IMPACT) {
            // The dive lasts 570 - 500 = 70 ticks.
            double duration = AsteroidPullerTiming.IMPACT - AsteroidPullerTiming.BEND_END;
            hermite(BEND_POINT, BEND, IMPACT_POINT, STRIKE, duration,
                    (age - AsteroidPullerTiming.BEND_END) / duration, out, false);
        } else {
            // After impact the position holds at the impact point, while velocity() keeps
            // returning STRIKE.
            System.arraycopy(IMPACT_POINT, 0, out, 0, 3);
        }
    }

    public static void velocity(double age, double[] out) {
        if (age <= AsteroidPullerTiming.LOCK) {
            System.arraycopy(CRUISE, 0, out, 0, 3);
        } else if (age <= AsteroidPullerTiming.BEND_END) {
            double duration = AsteroidPullerTiming.BEND_END - AsteroidPullerTiming.LOCK;
            hermite(LOCK_POINT, CRUISE, BEND_POINT, BEND, duration,
                    (age - AsteroidPullerTiming.LOCK) / duration, out, true);
        } else if (age <= AsteroidPullerTiming.IMPACT) {
            double duration = AsteroidPullerTiming.IMPACT - AsteroidPullerTiming.BEND_END;
            hermite(BEND_POINT, BEND, IMPACT_POINT, STRIKE, duration,
                    (age - AsteroidPullerTiming.BEND_END) / duration, out, true);
        } else {
            System.arraycopy(STRIKE, 0, out, 0, 3);
        }
    }

    public static double speed(double age) {
        double[] v = velocity(age);
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** The point the asteroid passes at LOCK. */
    public static double[] interceptPoint() {
        // Returns a copy so callers cannot alter the constant.
        return LOCK_POINT.clone();
    }

    /** Unit vector of the final straight dive. */
    public static double[] diveDirection() {
        return DIVE.clone();
    }

    /** Spin phase of the asteroid model. */
    public static double spin(double age) {
        if (age <= AsteroidPullerTiming.LOCK) {
            return SPIN_RATE * age;
        }
        // After LOCK the spin rate decays as exp(-t / 24). The rate stays continuous at LOCK, and
        // the extra phase approaches 0.012 * 24 = 0.288.
        double onset = SPIN_RATE * AsteroidPullerTiming.LOCK;
        return onset + SPIN_RATE * SPIN_DAMPING * (1.0 - Math.exp(-(age - AsteroidPullerTiming.LOCK) / SPIN_DAMPING));
    }

    /** Degrees between the travel direction and the cruise direction. */
    public static double deflection(double age) {
        double[] v = velocity(age);
        double speed = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero velocity has no direction, so deflection is reported as 0.
        if (speed < 1.0e-9) {
            return 0.0;
        }
        double dot = v[0] * CRUISE[0] + v[1] * CRUISE[1] + v[2] * CRUISE[2];
        dot /= speed * CRUISE_SPEED;
        // Clamped so rounding past ±1 cannot make acos return NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
    }

    /**
     * Re-entry heat envelope, normalised 0..1. The load grows with density,
     * falling off exponentially with altitude, times the cube of the speed,
     * and is compressed logarithmically.
     */
    public static double entryHeat(double age) {
        if (age >= AsteroidPullerTiming.IMPACT) {
            return 1.0;
        }
        // Altitude is measured from contact height, and is clamped so points below it count as
        // full density.
        double altitude = Math.max(0.0, y(age) - CONTACT);
        double speed = speed(age) / IMPACT_SPEED;
        double load = Math.exp(-altitude / 210.0) * speed * speed * speed;
        // Normalised so that load 1, reached at impact speed and zero altitude, maps to 1. For
        // example, load 0.01 gives ln 5 / ln 401 ≈ 0.27.
        double heat = Math.log1p(load * 400.0) / Math.log1p(400.0);
        return Math.max(0.0, Math.min(1.0, heat));
    }

    /**
     * Ionized-wake strength: fades in around APPEAR and follows the cube of
     * the speed relative to cruise, capped at 0.35.
     */
    public static double ionization(double age) {
        double speed = speed(age) / CRUISE_SPEED;
        // Fade-in goes from 0 at APPEAR - 30 to 1 at APPEAR + 10.
        double appear = smooth((age - AsteroidPullerTiming.APPEAR + 30.0) / 40.0);
        return appear * Math.min(1.0, speed * speed * speed) * 0.35;
    }

    /**
     * Cubic Hermite on s in [0, 1]. Tangents are multiplied by duration because s is normalised.
     * In derivative mode the point terms are divided by duration to give d/dage; the tangent terms
     * need no factor because duration cancels.
     */
    private static void hermite(double[] startPoint, double[] startVelocity,
                                double[] endPoint, double[] endVelocity,
                                double duration, double s, double[] out, boolean derivative) {
        double h00;
        double h10;
        double h01;
        double h11;
        if (derivative) {
            h00 = (6.0 * s * s - 6.0 * s) / duration;
            h10 = 3.0 * s * s - 4.0 * s + 1.0;
            h01 = (-6.0 * s * s + 6.0 * s) / duration;
            h11 = 3.0 * s * s - 2.0 * s;
        } else {
            h00 = 2.0 * s * s * s - 3.0 * s * s + 1.0;
            h10 = (s * s * s - 2.0 * s * s + s) * duration;
            h01 = -2.0 * s * s * s + 3.0 * s * s;
            h11 = (s * s * s - s * s) * duration;
        }
        for (int i = 0; i < 3; ++i) {
            out[i] = h00 * startPoint[i] + h10 * startVelocity[i]
                    + h01 * endPoint[i] + h11 * endVelocity[i];
        }
    }

    /**
     * Smoothstep on the clamped input: 0 below 0, 1 above 1, with zero slope at both ends.
     */
    static double smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double[] normalize(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / length, y / length, z / length};
    }

    private static double[] scale(double[] v, double factor) {
        return new double[] {v[0] * factor, v[1] * factor, v[2] * factor};
    }
}
