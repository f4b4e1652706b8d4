/*
 * Computes a stateless camera path for the railgun sequence from the age in ticks since launch.
 * The CUTS table picks one of six shots, and progress, smooth and glide ease each shot's motion.
 * layout is called once with a predicate: it fixes the heading and shrinks the reach until sampled
 * camera positions pass that predicate. After that, pose is a pure function of the Layout and the
 * age, so any frame can be recomputed. shake adds impact wobble to two of the shots, and
 * blendPoses eases between any two poses.
 */
package fr.brasabex.beyondthespace.client;

import java.util.function.BiPredicate;

/** Pure camera language for the railgun: shots, timing and cinematic feel. */
final class RailgunCameraPath {
    /**
     * Shot order matches CUTS: shot i runs from CUTS[i] up to CUTS[i + 1], so CUTS needs one more
     * entry than there are shots.
     */
    enum Shot { DESIGNATION, SKY, MIRRORS, WIDE, WALL, AFTERGLOW }

    /**
     * The last entry, 300, only closes AFTERGLOW; later ages still map to AFTERGLOW, with progress
     * clamped at 1.
     */
    static final double[] CUTS = { 0, 50, 120, 180, 232, 260, 300 };
    /**
     * Tried largest first by layout; these factors scale only the MIRRORS, WIDE and AFTERGLOW
     * distances.
     */
    private static final double[] REACH_SCALES = { 1.0, 0.8, 0.65, 0.5, 0.4 };

    private RailgunCameraPath() {}

    /** Shot active at the given age. */
    static Shot shot(double age) {
        // Scans from the last boundary down, so the first cut at or below age wins: age 200 skips
        // 260 and 232 and stops at 180, giving WIDE. Negative ages fall through to DESIGNATION.
        for (int i = CUTS.length - 2; i >= 0; i--) {
            if (age >= CUTS[i]) return Shot.values()[i];
        }
        return Shot.DESIGNATION;
    }

    /** Linear progress through the current shot, clamped to [0, 1]. */
    static double progress(double age) { return progress(age, shot(age)); }
    private static double progress(double age, Shot shot) {
        int i = shot.ordinal();
        // Example: age 200 in WIDE gives (200 - 180) / 52 ≈ 0.385.
        return clamp((age - CUTS[i]) / (CUTS[i + 1] - CUTS[i]));
    }
    static double clamp(double v) { return Math.max(0.0, Math.min(1.0, v)); }
    static double smooth(double v) { v = clamp(v); return v * v * (3.0 - 2.0 * v); }
    static double mix(double a, double b, double t) { return a + (b - a) * t; }
    /**
     * A 60/40 blend of linear and smoothstep, so motion eases gently but never stalls: 0.25 gives
     * 0.25 + (0.15625 - 0.25) * 0.4 = 0.2125.
     */
    static double glide(double v) { v = clamp(v); return mix(v, smooth(v), 0.4); }

    static Layout layout(double originX, double originY, double originZ, double playerYaw,
            BiPredicate<Double, Double> loaded) {
        // Within 4 blocks of the world axis the bearing from (0, 0) is ill-defined, so the
        // player's yaw supplies the heading; otherwise it points from the world origin toward the
        // launch origin in XZ.
        double heading = Math.hypot(originX, originZ) < 4.0
                ? Math.atan2(-Math.cos(Math.toRadians(playerYaw)), Math.sin(Math.toRadians(playerYaw)))
                : Math.atan2(originZ, originX);
        for (double reach : REACH_SCALES) {
            Layout layout = new Layout(heading, reach, originX, originY, originZ);
            if (stationsLoaded(layout, loaded)) return layout;
        }
        // When no reach passes, the smallest is used anyway, with no further check.
        return new Layout(heading, REACH_SCALES[REACH_SCALES.length - 1], originX, originY, originZ);
    }

    private static boolean stationsLoaded(Layout layout, BiPredicate<Double, Double> loaded) {
        // Samples every 4 ticks over MIRRORS and WIDE (ages 120 to 228), then AFTERGLOW (260 to
        // 300) inclusive. DESIGNATION, SKY and WALL are skipped because their positions do not use
        // reach, and only x and z go to the predicate.
        for (double age = CUTS[Shot.MIRRORS.ordinal()]; age < CUTS[Shot.WALL.ordinal()]; age += 4) {
            Pose pose = pose(layout, age);
            if (!loaded.test(pose.x, pose.z)) return false;
        }
        for (double age = CUTS[Shot.AFTERGLOW.ordinal()]; age <= 300; age += 4) {
            Pose pose = pose(layout, age);
            if (!loaded.test(pose.x, pose.z)) return false;
        }
        return true;
    }

    /** Stateless camera pose for the given layout and age. */
    static Pose pose(Layout l, double age) {
        Shot shot = shot(age);
        double p = progress(age, shot);
        // s eases field of view and height, g eases sweep angles and distances, and h is the
        // heading in radians.
        double s = smooth(p), g = glide(p), h = l.heading;
        double radius = 120.0;
        switch (shot) {
            // The only shot placed relative to the launch origin: the camera pulls back along the
            // heading from 4 to 26, sideways from 1.4 to 8 and up by 46, with its target at (0, 0,
            // 0).
            case DESIGNATION: {
                double back = mix(4, 26, s), side = mix(1.4, 8.0, s);
                return new Pose(l.originX + Math.cos(h) * back - Math.sin(h) * side, l.originY + mix(0.4, 46, s),
                        l.originZ + Math.sin(h) * back + Math.cos(h) * side,
                        0, 0, 0, 0, mix(62, 74, s));
            }
            // Circles at radius 26 near the ground, looking across the centre at a point 14 out on
            // the far side that climbs from 260 to 420.
            case SKY: {
                double a = h + mix(0.4, 0.75, g);
                return new Pose(Math.cos(a) * 26, 1.5, Math.sin(a) * 26, -Math.cos(a) * 14, mix(260, 420, s),
                        -Math.sin(a) * 14, mix(-4, 6, g), mix(76, 70, s));
            }
            case MIRRORS: {
                // Looks at the centre at mirror height from 80 * reach out, narrowing the field of
                // view from 26 to 18.
                double a = h + mix(0.75, 0.95, g), d = 80.0 * l.reach;
                return new Pose(Math.cos(a) * d, 2, Math.sin(a) * d, 0, RailgunVisualTiming.MIRROR_HEIGHT, 0, mix(-8, 14, g), mix(26, 18, s));
            }
            case WIDE: {
                double a = h + mix(-0.18, 0.12, g), d = mix(255, 215, g) * l.reach;
                // The aim lowers from high in the sky over the first 26 ticks of the shot.
                double follow = smooth((age - 180) / 26.0);
                return shake(new Pose(Math.cos(a) * d, mix(70, 52, g), Math.sin(a) * d, 0, mix(330, 70, follow), 0, 0,
                        mix(78, 70, s)), age);
            }
            case WALL: {
                // The camera stays outside the 120 ring (150 easing to 142) and looks at a point
                // on a 117.6 ring a further 0.42 to 0.50 radians round, rising from 30 to 150.
                double a = h + 0.50, d = radius + mix(30, 22, g), b = a + mix(0.42, 0.50, g);
                return shake(new Pose(Math.cos(a) * d, 2.5, Math.sin(a) * d, Math.cos(b) * radius * 0.98,
                        mix(30, 150, s), Math.sin(b) * radius * 0.98, mix(4, -3, g), mix(82, 74, s)), age);
            }
            default: {
                // A high, receding view aimed at a ground point 15% of the way out along the same
                // bearing.
                double a = h + mix(0.15, 0.30, g), d = mix(170, 140, g) * l.reach;
                return new Pose(Math.cos(a) * d, mix(150, 120, g), Math.sin(a) * d, Math.cos(a) * d * 0.15, 0,
                        Math.sin(a) * d * 0.15, 0, mix(70, 64, s));
            }
        }
    }

    /** Impact shake from contact and intensity, fading out after age 260. */
    static Pose shake(Pose pose, double age) {
        // The fade factor scales only the intensity term and reaches zero at age 268; the contact
        // term is not faded.
        double amount = 0.9 * RailgunVisualTiming.contact(age)
                + 0.25 * RailgunVisualTiming.intensity(age)
                * (1.0 - smooth((age - 260.0) / 8.0));
        // Returns the same instance when there is nothing to add.
        if (amount <= 0.0) return pose;
        // Distinct frequencies on x, y and roll keep the wobble from moving in step; z and the
        // target are left alone.
        return new Pose(pose.x + Math.sin(age * 2.3) * amount,
                pose.y + Math.sin(age * 3.1 + 1.0) * amount, pose.z, pose.targetX, pose.targetY,
                pose.targetZ, pose.roll + Math.sin(age * 1.7) * amount * 0.6, pose.fov);
    }

    static Pose blendPoses(Pose from, Pose to, double progress) {
        // Progress outside [0, 1] clamps to the end poses.
        double p = smooth(progress);
        return new Pose(mix(from.x, to.x, p), mix(from.y, to.y, p), mix(from.z, to.z, p),
                mix(from.targetX, to.targetX, p), mix(from.targetY, to.targetY, p),
                mix(from.targetZ, to.targetZ, p), mix(from.roll, to.roll, p), mix(from.fov, to.fov, p));
    }

    /**
     * Heading in radians, a reach factor and the launch origin, chosen once by layout so that pose
     * can be recomputed for any age.
     */
    static final class Layout {
        final double heading, reach, originX, originY, originZ;
        Layout(double heading, double reach, double originX, double originY, double originZ) {
            this.heading = heading;
            this.reach = reach;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
        }
    }

    /**
     * Camera position, the point it looks at, roll and field of view.
     */
    static final class Pose {
        final double x, y, z, targetX, targetY, targetZ, roll, fov;
        Pose(double x, double y, double z, double targetX, double targetY, double targetZ, double roll, double fov) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.targetX = targetX;
            this.targetY = targetY;
            this.targetZ = targetZ;
            this.roll = roll;
            this.fov = fov;
        }
    }
}
