package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.GravityInversionRules;

/**
 * Timeline of the Gravity Inversion cinematic: camera poses, overlay curves
 * and the motion of entities caught in the fall. Keyframes are
 * {@link RailgunCameraPath} poses.
 */
final class GravityInversionVisuals {

    static final int MAGENTA = 0xFF5AD9;
    static final int CYAN = 0x8FE9FF;
    static final int WHITE = 0xF6F0FF;
    static final int VOID = 0x12041A;

    /** Cut points of the cinematic, in ascending age (ticks). */
    static final double[] CUTS = {0.0, 40.0, 80.0, 140.0, 200.0, 300.0, 306.0, 316.0, 336.0};

    private GravityInversionVisuals() {
    }

    /**
     * The camera pose at the given age around the heading. When a rider
     * position is given, the rider shots take over on the beats that have one.
     */
    static RailgunCameraPath.Pose camera(long seed, double age, double heading, double[] rider) {
        // A rider shot, when there is one, replaces the orbit pose outright.
        if (rider != null) {
            RailgunCameraPath.Pose shot = riderShot(age, heading, rider);
            if (shot != null) {
                return shot;
            }
        }
        double camX;
        double camY;
        double camZ;
        double tx = 0.0;
        double ty = 0.0;
        double tz = 0.0;
        double roll = 0.0;
        double fov;

        // Each branch covers one segment of CUTS, and p is the 0-1 progress through it.
        if (age < 40) {
            double p = GravityInversionRules.smooth(age / 40.0);
            double angle = heading + 0.25;
            double radius = mix(28.0, 19.0, p);
            camX = Math.cos(angle) * radius;
            camZ = Math.sin(angle) * radius;
            camY = 2.4;
            ty = mix(-0.5, 1.5, p);
            fov = mix(72.0, 66.0, p);
        } else if (age < GravityInversionRules.ASCENSION) {
            // Low, close shot looking up past the target.
            double p = GravityInversionRules.smooth((age - 40.0) / 40.0);
            double angle = heading + 0.9;
            camX = Math.cos(angle) * 11.0;
            camZ = Math.sin(angle) * 11.0;
            camY = 1.4;
            tx = Math.cos(angle) * 2.0;
            tz = Math.sin(angle) * 2.0;
            ty = mix(0.0, 3.5, p);
            fov = mix(60.0, 54.0, p);
        } else if (age < 140) {
            double p = GravityInversionRules.smooth((age - GravityInversionRules.ASCENSION) / 60.0);
            double angle = heading + 0.35 + p * 0.2;
            double radius = mix(46.0, 64.0, p);
            camX = Math.cos(angle) * radius;
            camZ = Math.sin(angle) * radius;
            camY = mix(3.0, 42.0, p);
            ty = mix(6.0, 26.0, p);
            fov = mix(62.0, 70.0, p);
        } else if (age < GravityInversionRules.ROTATION) {
            // A wide, slowly rising orbit.
            double p = (age - 140.0) / 60.0;
            double angle = heading + 0.55 + p * 0.45;
            camX = Math.cos(angle) * 118.0;
            camZ = Math.sin(angle) * 118.0;
            camY = mix(48.0, 60.0, GravityInversionRules.smooth(p));
            ty = 30.0;
            fov = 72.0;
        } else if (age < GravityInversionRules.COLLAPSE) {
            // Drifting orbit through the flip beats.
            double t = age - GravityInversionRules.ROTATION;
            double angle = heading + 1.0 + t * 0.012
                    + GravityInversionRules.orbit(age) * 0.18;
            double radius = 92.0 + 10.0 * Math.sin(t * 0.05);
            camX = Math.cos(angle) * radius;
            camZ = Math.sin(angle) * radius;
            camY = 46.0 + 8.0 * Math.sin(t * 0.04);
            ty = 35.2;
            fov = 70.0;

            // The roll swings to the opposite side on every flip, with a kick.
            int k = GravityInversionRules.flip(age);
            // into is the number of ticks since the flip beat at 200 + 25k.
            double into = t - k * GravityInversionRules.FLIP;
            double half = GravityInversionRules.smooth(into / 5.0);
            // The roll goes from the previous flip's side to the opposite one: k=0 goes 0 to 14,
            // k=1 goes 14 to -14, and k=2 goes -14 to 14.
            double fromBank = k == 0 ? 0.0 : (k % 2 == 1 ? 14 : -14);
            double toBank = k % 2 == 0 ? 14 : -14;
            roll = mix(fromBank, toBank, half);
            // kick is 1 on the beat and about 0.22 five ticks later, adding up to 12 degrees of
            // field of view.
            double kick = Math.exp(-into * 0.3);
            fov += 12.0 * kick;
            camX += Math.sin(age * 2.3) * 1.6 * kick;
            camY += Math.sin(age * 2.9) * 1.6 * kick;
            roll += Math.sin(age * 1.7) * 3.0 * kick;
        } else if (age < GravityInversionRules.SLAM) {
            // Narrow low shot looking up before the fall.
            double p = (age - GravityInversionRules.COLLAPSE) / 6.0;
            double angle = heading + 2.1;
            double radius = mix(34.0, 31.0, p);
            camX = Math.cos(angle) * radius;
            camZ = Math.sin(angle) * radius;
            camY = 3.0;
            tx = Math.cos(angle) * 8.0;
            tz = Math.sin(angle) * 8.0;
            ty = 48.0;
            fov = mix(48.0, 46.0, p);
            roll = -4.0;
        } else if (age < GravityInversionRules.IMPACT) {
            // The plunge: the target drops to the ground while the field of view widens.
            double p = (age - GravityInversionRules.SLAM) / 10.0;
            double angle = heading + 2.1;
            double radius = 31.0;
            camX = Math.cos(angle) * radius;
            camZ = Math.sin(angle) * radius;
            // Squaring p eases the motion in. At p=0.5 the target height is 36 and the field of
            // view is 59.5.
            camY = 3.0 + 6.0 * p * p;
            tx = Math.cos(angle) * 8.0 * (1.0 - p);
            tz = Math.sin(angle) * 8.0 * (1.0 - p);
            ty = mix(48.0, 0.0, p * p);
            fov = mix(46.0, 100.0, p * p);
            roll = mix(-4.0, 8.0, p);
            camX += Math.sin(age * 3.1) * p * 0.8;
            camY += Math.sin(age * 3.7) * p * 0.8;
        } else {
            // Aftermath: pull back and up, with a decaying shake.
            double since = age - GravityInversionRules.IMPACT;
            double p = GravityInversionRules.smooth(since / 64.0);
            double angle = heading + 0.5 + p * 0.25;
            double radius = mix(70.0, 118.0, p);
            camX = Math.cos(angle) * radius;
            camZ = Math.sin(angle) * radius;
            camY = mix(34.0, 62.0, p);
            ty = 0.0;
            fov = mix(78.0, 70.0, GravityInversionRules.smooth(since / 30.0));
            double shake = 3.2 * Math.exp(-since * 0.22)
                    + 0.4 * (1.0 - GravityInversionRules.smooth((since - 10.0) / 40.0));
            camX += Math.sin(age * 2.1) * shake;
            camY += Math.sin(age * 2.7) * shake;
            roll = Math.sin(age * 1.9) * shake * 0.9;
        }
        return new RailgunCameraPath.Pose(camX, camY, camZ, tx, ty, tz, roll, fov);
    }

    /**
     * A shot close to the rider: during the ascent (140-200) and on the
     * second and fourth flips; null otherwise.
     */
    private static RailgunCameraPath.Pose riderShot(double age, double heading, double[] rider) {
        double rx = rider[0];
        double ry = rider[1];
        double rz = rider[2];
        // The ascent is checked before the flips, so ages 140-200 always use the rider shot.
        if (age >= 140 && age < GravityInversionRules.ROTATION) {
            double p = (age - 140.0) / 60.0;
            double angle = heading + 2.4 + p * 0.8;
            double radius = mix(9.0, 6.5, GravityInversionRules.smooth(p));
            return new RailgunCameraPath.Pose(
                    rx + Math.cos(angle) * radius,
                    Math.max(1.5, ry - mix(3.0, 1.2, p)),
                    rz + Math.sin(angle) * radius,
                    rx, ry + 0.4, rz,
                    sway(age) * 0.5, mix(62.0, 56.0, p));
        }
        int k = GravityInversionRules.flip(age);
        // Only flips 1 and 3 get a rider shot; the other flips fall back to the orbit.
        if (k == 1 || k == 3) {
            double into = age - GravityInversionRules.ROTATION - k * GravityInversionRules.FLIP;
            double angle = heading + (k == 1 ? -0.6 : 2.6) + into * 0.05;
            double kick = Math.exp(-into * 0.3);
            return new RailgunCameraPath.Pose(
                    rx + Math.cos(angle) * 5.5,
                    ry + 2.2 + Math.sin(age * 2.9) * 0.6 * kick,
                    rz + Math.sin(angle) * 5.5,
                    rx, ry + 1.4, rz,
                    rideRoll(age) * 0.6 + Math.sin(age * 1.7) * 4.0 * kick,
                    66.0 + 14.0 * kick);
        }
        return null;
    }

    /** White flash: the impact at 316 plus a smaller one on each flip. */
    static double flash(double age) {
        double impact = age < GravityInversionRules.IMPACT ? 0.0 : Math.exp(-(age - GravityInversionRules.IMPACT) * 0.28);
        int k = GravityInversionRules.flip(age);
        // Each flip flashes 0.32 on its beat, and the flash shrinks by a factor of about 0.41 per
        // tick.
        double cut = k < 0 ? 0.0 : 0.32 * Math.exp(-(age - GravityInversionRules.ROTATION - k * GravityInversionRules.FLIP) * 0.9);
        return Math.max(impact, cut);
    }

    /** Strength of the full-screen impact frame at the given age. */
    static double impactFrame(double age) {
        if (age >= GravityInversionRules.IMPACT && age < 323) {
            // Holds 1 for five ticks from 316, then falls linearly to 0 at 323; at 322 it is 0.5.
            return age < 321 ? 1.0 : 1.0 - (age - GravityInversionRules.IMPACT - 5.0) / 2.0;
        }
        if (age >= GravityInversionRules.SLAM && age < 307.5) {
            return 0.9;
        }
        // A short frame at the start of every flip after the first.
        int k = GravityInversionRules.flip(age);
        if (k > 0) {
            double into = age - GravityInversionRules.ROTATION - k * GravityInversionRules.FLIP;
            if (into < 1.2) {
                return 0.85;
            }
        }
        return 0.0;
    }

    /** Whether the impact frame is drawn as a negative; alternates every 1.5 ticks after 316. */
    static boolean impactNegative(double age) {
        if (age < GravityInversionRules.IMPACT) {
            return true;
        }
        // Even 1.5-tick slots are negative: 316-317.5 is negative and 317.5-319 is not.
        return (((int) ((age - GravityInversionRules.IMPACT) / 1.5)) & 1) == 0;
    }

    /** Letterbox bars: in from 294, out again after 326. */
    static double letterbox(double age) {
        // An in-ramp over 294-300 multiplied by an out-ramp that starts at 326 and spans 20 ticks.
        return GravityInversionRules.smooth((age - 294.0) / 6.0)
                * (1.0 - GravityInversionRules.smooth((age - GravityInversionRules.IMPACT - 10.0) / 20.0));
    }

    /** Hush overlay between 300 and 308, peaking at 0.45. */
    static double hush(double age) {
        return GravityInversionRules.smooth((age - GravityInversionRules.COLLAPSE) / 3.0)
                * (1.0 - GravityInversionRules.smooth((age - GravityInversionRules.SLAM) / 2.0)) * 0.45;
    }

    /** Fade of one callout card shown from {@code start} for 50 ticks. */
    static double card(double age, double start) {
        double span = age - start;
        if (span < 0 || span > 50) {
            return 0.0;
        }
        // Fades in over 8 ticks and out over the last 12; outside 0-50 it is 0.
        return GravityInversionRules.smooth(span / 8.0) * (1.0 - GravityInversionRules.smooth((span - 38.0) / 12.0));
    }

    /** Speed line strength: full during the plunge, a decaying burst on each flip. */
    static double speedLines(double age) {
        if (age >= GravityInversionRules.SLAM && age < GravityInversionRules.IMPACT) {
            return 0.9;
        }
        int k = GravityInversionRules.flip(age);
        if (k < 0) {
            return 0.0;
        }
        return Math.exp(-(age - GravityInversionRules.ROTATION - k * GravityInversionRules.FLIP) * 0.18) * 0.8;
    }

    /** Tumble rate in degrees per tick of age. */
    private static double spinRate(double age) {
        if (age < GravityInversionRules.ASCENSION) {
            return 0.0;
        }
        if (age < GravityInversionRules.ROTATION) {
            return 2.5 * GravityInversionRules.lift(age);
        }
        if (age < GravityInversionRules.COLLAPSE) {
            // 13 degrees per tick on each flip beat, decaying toward 4.
            return 4.0 + 9.0 * Math.exp(-(age - GravityInversionRules.ROTATION - GravityInversionRules.flip(age) * GravityInversionRules.FLIP) * 0.18);
        }
        return age < GravityInversionRules.SLAM ? 0.6 : 0.0;
    }

    /**
     * A single-entry static cache. Many entities drawn at the same age reuse one integral, because
     * each entity's scale is applied afterwards in tumble.
     */
    private static double tumbleCacheAge = Double.NaN;
    private static double tumbleCache;

    /** Integral of {@link #spinRate} from 80 to the age (capped at 306), cached for the last age. */
    private static double spun(double age) {
        if (age == tumbleCacheAge) {
            return tumbleCache;
        }
        double total = 0.0;
        // A sum in half-tick steps whose last step is clipped to the remaining length. It takes up
        // to 452 steps, at ages 306 and above.
        for (double t = GravityInversionRules.ASCENSION; t < Math.min(age, GravityInversionRules.SLAM); t += 0.5) {
            total += spinRate(t) * Math.min(0.5, Math.min(age, GravityInversionRules.SLAM) - t);
        }
        tumbleCacheAge = age;
        tumbleCache = total;
        return total;
    }

    /** Tumble angle in degrees of an entity caught in the fall, scaled per entity. */
    static double tumble(double age, double scale) {
        if (age < GravityInversionRules.ASCENSION || age >= GravityInversionRules.IMPACT) {
            return 0.0;
        }
        double spin = spun(age) * scale;
        if (age < GravityInversionRules.SLAM) {
            return spin;
        }
        // Eased to the next whole turn during the plunge.
        double left = Math.ceil(spin / 360.0) * 360.0;
        return mix(spin, left, GravityInversionRules.smooth((age - GravityInversionRules.SLAM) / 10.0));
    }

    /** Yaw added to riders each tick, in degrees. */
    static double rideYaw(double age) {
        if (age < GravityInversionRules.ASCENSION || age >= GravityInversionRules.COLLAPSE) {
            return 0.0;
        }
        if (age < GravityInversionRules.ROTATION) {
            return 1.5 * GravityInversionRules.lift(age);
        }
        return 3.0 + 7.0 * Math.exp(-(age - GravityInversionRules.ROTATION - GravityInversionRules.flip(age) * GravityInversionRules.FLIP) * 0.2);
    }

    /** Bank angle of riders' cameras, in degrees. */
    static double rideRoll(double age) {
        if (age < GravityInversionRules.ASCENSION || age >= GravityInversionRules.IMPACT) {
            return 0.0;
        }
        if (age < GravityInversionRules.ROTATION) {
            return sway(age);
        }
        double bank = 36.0;
        if (age < GravityInversionRules.COLLAPSE) {
            // Swings to the opposite side on every flip.
            int k = GravityInversionRules.flip(age);
            double into = age - GravityInversionRules.ROTATION - k * GravityInversionRules.FLIP;
            // The first flip starts from sway(200), so there is no jump from the ascent sway.
            double from = k == 0 ? sway(GravityInversionRules.ROTATION) : side(k - 1) * bank;
            return mix(from, side(k) * bank, GravityInversionRules.smooth(into / 6.0))
                    + 5.0 * Math.sin(age * 0.6) * Math.exp(-into * 0.15);
        }
        // side(3) is -1, so the bank holds at -36 over 300-306, then eases to 0 by 316.
        double hold = side(3) * bank;
        if (age < GravityInversionRules.SLAM) {
            return hold;
        }
        return mix(hold, 0.0, GravityInversionRules.smooth((age - GravityInversionRules.SLAM) / 10.0));
    }

    private static double sway(double age) {
        return 14.0 * GravityInversionRules.lift(age) * Math.sin((age - GravityInversionRules.ASCENSION) * 0.05);
    }

    private static int side(int k) {
        return k % 2 == 0 ? 1 : -1;
    }

    static double mix(double a, double b, double t) {
        // t is not clamped; values outside 0-1 extrapolate past a and b.
        return a + (b - a) * t;
    }
}
