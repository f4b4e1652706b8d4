/*
 * Computes camera poses for the asteroid-puller sequence as pure static functions of an age value.
 * Two tracks exist: orbital frames the carrier ship in space, used while isSpaceShot holds, and
 * world frames the ground-side lance, the rock's flight and the aftermath. Each track picks
 * keyframe poses for the current age band and cross-fades them with blend, which applies the
 * smoothstep curve from smooth. world then adds shake and pushes the camera clear of the rock.
 * spaceFlash and cloudWipe supply fade weights around the two cuts, and project maps a world point
 * onto the screen for a given pose.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AsteroidPullerTiming;
import fr.brasabex.beyondthespace.api.AsteroidTrajectory;

final class AsteroidPullerCamera
{
    /**
     * Minimum distance clear keeps between the camera and the rock's centre: the model's largest
     * radius plus an 18-unit margin.
     */
    static final double CLEARANCE = AsteroidModel.MAX_RADIUS + 18.0;

    /**
     * Placement data for the world shots: designation stands at the origin, and reach scales the
     * horizontal camera distances in deploy, track, crane, dive and aftermath.
     */
    static final class Layout
    {
        final double originX;
        final double originY;
        final double originZ;
        final double yaw;
        final double reach;

        Layout(final double originXIn, final double originYIn, final double originZIn, final double yawIn, final double reachIn) {
            originX = originXIn;
            originY = originYIn;
            originZ = originZIn;
            yaw = yawIn;
            reach = reachIn;
        }
    }

    private AsteroidPullerCamera() { }

    /**
     * Half-open interval, so an age exactly at WORLD_CUT already counts as a world shot.
     */
    static boolean isSpaceShot(final double age) {
        return age >= AsteroidPullerTiming.SPACE_CUT && age < AsteroidPullerTiming.WORLD_CUT;
    }

    /**
     * Rises from 0 at SPACE_CUT - 5 to exactly 1 at SPACE_CUT, where the second branch gives 1 -
     * smooth(0), then fades back to 0 over the next 7.
     */
    static double spaceFlash(final double age) {
        if (age < AsteroidPullerTiming.SPACE_CUT) return smooth((age - AsteroidPullerTiming.SPACE_CUT + 5.0) / 5.0);

        return 1.0 - smooth((age - AsteroidPullerTiming.SPACE_CUT) / 7.0);
    }

    /**
     * Ramps from 0 at WORLD_CUT - 12 to 1 at WORLD_CUT - 1, holds 1 until WORLD_CUT + 1, then
     * falls to 0 by WORLD_CUT + 14.
     */
    static double cloudWipe(final double age) {
        if (age < AsteroidPullerTiming.WORLD_CUT) return smooth((age - AsteroidPullerTiming.WORLD_CUT + 12.0) / 11.0);

        return 1.0 - smooth((age - AsteroidPullerTiming.WORLD_CUT - 1.0) / 13.0);
    }

    /**
     * The ship state is sampled no earlier than plan.exitStart, so the aperture point stays fixed
     * before that time. Four keyframes are chained: wide to drift over 16 after SPACE_CUT, drift
     * to follow over 42 from WARP_EXIT, follow to bay over 16 from STATION, and bay to the live
     * chase pose over 10 from RELEASE. Because blend clamps t, a band longer than its fade holds
     * the end pose.
     */
    static RailgunCameraPath.Pose orbital(final CarrierFlight.Plan plan, final double age) {
        final CarrierFlight.State ship = CarrierFlight.at(plan, Math.max(age, plan.exitStart));
        final double apertureX = ship.arrivalPlaneX;
        final double apertureY = ship.arrival.y;
        final double apertureZ = ship.arrivalPlaneZ;
        final double ax = plan.anchorX;
        final double ay = plan.anchorY;
        final double az = plan.anchorZ;

        final RailgunCameraPath.Pose wide = pose(ax + 380.0, ay + 1000.0, az + 780.0, apertureX, apertureY - 300.0, apertureZ, -3.0, 58.0);
        final RailgunCameraPath.Pose drift = pose(ax + 340.0, ay + 960.0, az + 720.0, apertureX + 62.0, apertureY - 280.0, apertureZ, -2.0, 58.0);
        final double mid = ship.x + 42.0 * plan.hx();
        final RailgunCameraPath.Pose follow = pose(ax + 120.0, ay + 650.0, az + 420.0, mid, ship.y - 25.0, ship.z, 0.0, 58.0);
        final RailgunCameraPath.Pose bay = pose(ax + 58.0, ay + 676.0, az + 112.0, ax, ay + 708.0, az, 2.0, 56.0);

        if (age < AsteroidPullerTiming.WARP_EXIT) return blend(wide, drift, (age - AsteroidPullerTiming.SPACE_CUT) / 16.0);

        if (age < AsteroidPullerTiming.STATION) return blend(drift, follow, (age - AsteroidPullerTiming.WARP_EXIT) / 42.0);

        if (age < AsteroidPullerTiming.RELEASE) return blend(follow, bay, (age - AsteroidPullerTiming.STATION) / 16.0);

        return blend(bay, chase(plan, age), (age - AsteroidPullerTiming.RELEASE) / 10.0);
    }

    /**
     * Rides just above the falling lance, whose height is the anchor plus lift plus 5. As framing
     * ramps over 22 after RETRO, the horizontal offset grows from (14, 22) to (18, 27) and the
     * field of view widens from 62 to 66.
     */
    static RailgunCameraPath.Pose chase(final CarrierFlight.Plan plan, final double age) {
        final double lance = plan.anchorY + AsteroidPullerLance.lift(plan, age) + 5.0;
        final double floor = plan.anchorY + 6.5;
        // softMax keeps the camera from sinking below about anchor + 6.5 once lift reaches zero.
        // For example, when lance + 8 equals the floor, the result is floor + 2, half the blend
        // width.
        final double y = softMax(lance + 8.0, floor, 4.0);
        final double framing = smooth((age - AsteroidPullerTiming.RETRO) / 22.0);
        final double ox = 14.0 + 4.0 * framing;
        final double oz = 22.0 + 5.0 * framing;
        // Early on, the aim sits 2 below the lance, and this offset fades out with framing. It is
        // softly floored at anchor + 4.5.
        final double target = softMax(lance - 2.0 * (1.0 - framing), plan.anchorY + 4.5, 2.0);

        return pose(plan.anchorX + ox, y, plan.anchorZ + oz, plan.anchorX, target, plan.anchorZ, 0.0, 62.0 + 4.0 * framing);
    }

    static RailgunCameraPath.Pose world(final CarrierFlight.Plan plan, final Layout layout, final double age) {
        RailgunCameraPath.Pose pose;

        // Bands in order: designation before SPACE_CUT, then chase until LAND, then a chase frozen
        // at LAND fading to deploy over 18, deploy to track over 20 from APPEAR, pure track until
        // FIRE, track to crane over 50, crane to dive over 40 from 486, and dive to aftermath over
        // 120.
        if (age < AsteroidPullerTiming.SPACE_CUT) pose = designation(plan, layout, age);
        else if (age < AsteroidPullerTiming.LAND) pose = chase(plan, age);
        else if (age < AsteroidPullerTiming.APPEAR) pose = blend(chase(plan, AsteroidPullerTiming.LAND), deploy(plan, layout, age), (age - AsteroidPullerTiming.LAND) / 18.0);
        else if (age < 256.0) pose = blend(deploy(plan, layout, age), track(plan, layout, age), (age - AsteroidPullerTiming.APPEAR) / 20.0);
        else if (age < AsteroidPullerTiming.FIRE) pose = track(plan, layout, age);
        else if (age < 486.0) pose = blend(track(plan, layout, age), crane(plan, layout, age), (age - AsteroidPullerTiming.FIRE) / 50.0);
        else if (age < AsteroidPullerTiming.AFTERMATH) pose = blend(crane(plan, layout, age), dive(plan, layout, age), (age - 486.0) / 40.0);
        else pose = blend(dive(plan, layout, age), aftermath(plan, layout, age), (age - AsteroidPullerTiming.AFTERMATH) / 120.0);
        // Shake is applied before clear, so a shake offset can never leave the camera inside the
        // rock's clearance sphere.
        pose = shake(pose, age);

        return clear(pose, age);
    }

    /**
     * Stands 1.4 units from the origin toward the anchor and 0.9 units to the side, at eye height
     * originY + 1.2. The length is floored at 1 so that an origin on the anchor does not divide by
     * zero. Between ages 10 and 24 the look point climbs by reveal² × 320; at age 17 reveal is
     * 0.5, giving anchor + 81.5. Meanwhile the field of view narrows from 70 to 64.
     */
    private static RailgunCameraPath.Pose designation(final CarrierFlight.Plan plan, final Layout layout, final double age) {
        final double dx = plan.anchorX - layout.originX;
        final double dz = plan.anchorZ - layout.originZ;
        final double length = Math.max(1.0, Math.hypot(dx, dz));
        final double cx = layout.originX + dx / length * 1.4 - dz / length * 0.9;
        final double cz = layout.originZ + dz / length * 1.4 + dx / length * 0.9;
        final double reveal = smooth((age - 10.0) / 14.0);
        final double lookY = plan.anchorY + 1.5 + reveal * reveal * 320.0;

        return pose(cx, layout.originY + 1.2, cz, plan.anchorX, lookY, plan.anchorZ, 0.0, 70.0 - 6.0 * reveal);
    }

    /**
     * The starting bearing atan2(27, 18) matches the direction of chase's fully framed (18, 27)
     * offset, and the radius of 32 × reach is close to its length of 32.45. Over 60 after LAND the
     * camera swings 1.15 rad around the anchor, closes to 26 × reach and drops from 6.5 to 4. From
     * age 194, over 22, the aim moves from the lance to a point 120 ahead of the ship. The ship is
     * sampled no later than plan.jump.
     */
    private static RailgunCameraPath.Pose deploy(final CarrierFlight.Plan plan, final Layout layout, final double age) {
        final double turn = smooth((age - AsteroidPullerTiming.LAND) / 60.0);
        final double bearing = Math.atan2(27.0, 18.0) + turn * 1.15;
        final double radius = (32.0 - 6.0 * turn) * layout.reach;
        final double height = 6.5 - 2.5 * turn;
        final double cx = plan.anchorX + Math.cos(bearing) * radius;
        final double cz = plan.anchorZ + Math.sin(bearing) * radius;
        final RailgunCameraPath.Pose platform = pose(cx, plan.anchorY + height, cz, plan.anchorX, plan.anchorY + 6.0, plan.anchorZ, 0.0, 66.0);
        final CarrierFlight.State ship = CarrierFlight.at(plan, Math.min(age, plan.jump));
        final double shipX = ship.x + 120.0 * plan.hx();
        final double shipZ = ship.z + 120.0 * plan.hz();
        final RailgunCameraPath.Pose sky = pose(cx, plan.anchorY + height, cz, shipX, ship.y - 20.0, shipZ, -4.0, 74.0);

        return blend(platform, sky, (age - 194.0) / 22.0);
    }

    private static RailgunCameraPath.Pose track(final CarrierFlight.Plan plan, final Layout layout, final double age) {
        // Sampling the rock no later than 392 freezes the framing direction after that age.
        final double[] rock = AsteroidTrajectory.position(Math.min(age, 392.0));
        double bx = rock[0] - plan.anchorX;
        double bz = rock[2] - plan.anchorZ;
        // Flattened, unit-length direction from the anchor to the rock. The floor of 1 stops
        // division by zero when the rock passes right over the anchor.
        final double base = Math.max(1.0, Math.hypot(bx, bz));
        bx /= base;
        bz /= base;

        // The camera stands 24 × reach behind the anchor, on the side away from the rock, shifted
        // 7 sideways, so both the lance and the rock stay in view.
        final double offset = 24.0 * layout.reach;
        final double cx = plan.anchorX - bx * offset - bz * 7.0;
        final double cz = plan.anchorZ - bz * offset + bx * 7.0;
        final double cy = plan.anchorY + 4.5 + 2.5 * smooth((age - AsteroidPullerTiming.CHARGE) / 40.0);

        final double[] toRock = normalize(rock[0] - cx, rock[1] - cy, rock[2] - cz);
        final double[] toLance = normalize(plan.anchorX - cx, plan.anchorY + 9.0 - cy, plan.anchorZ - cz);
        // zoom ramps to 1 by age 280, stays at 1 until 318 and returns to 0 by 346. At full zoom
        // the aim leans 97% toward the rock and the field of view tightens from 76 to 26.
        final double zoom = smooth((age - 250.0) / 30.0) * (1.0 - smooth((age - 318.0) / 28.0));
        double trust = 0.66 + 0.1 * smooth((age - 300.0) / 60.0);

        trust += (0.97 - trust) * zoom;
        final double[] look = normalize(toRock[0] * trust + toLance[0] * (1.0 - trust),
            toRock[1] * trust + toLance[1] * (1.0 - trust), toRock[2] * trust + toLance[2] * (1.0 - trust));

        return pose(cx, cy, cz, cx + look[0] * 100.0, cy + look[1] * 100.0, cz + look[2] * 100.0, 0.0, 76.0 - 50.0 * zoom);
    }

    /**
     * Over 120 after FIRE, the camera rises from offset (-10, 12, 40) to (40, 78, 180), with x and
     * z scaled by reach. It aims between the lance and the rock: the weight toward the rock grows
     * from 0.80 to 0.94 starting at LOCK + 6, and the field of view narrows from 74 to 40.
     */
    private static RailgunCameraPath.Pose crane(final CarrierFlight.Plan plan, final Layout layout, final double age) {
        final double craneRise = smooth((age - AsteroidPullerTiming.FIRE) / 120.0);
        final double cx = plan.anchorX + (-10.0 + 50.0 * craneRise) * layout.reach;
        final double cz = plan.anchorZ + (40.0 + 140.0 * craneRise) * layout.reach;
        final double cy = plan.anchorY + 12.0 + 66.0 * craneRise;
        final double[] rock = AsteroidTrajectory.position(age);
        final double[] toRock = normalize(rock[0] - cx, rock[1] - cy, rock[2] - cz);
        final double[] toLance = normalize(plan.anchorX - cx, plan.anchorY + 8.0 - cy, plan.anchorZ - cz);
        final double embrace = smooth((age - AsteroidPullerTiming.LOCK - 6.0) / 40.0);
        double trust = 0.80 + 0.14 * embrace;

        final double[] look = normalize(toRock[0] * trust + toLance[0] * (1.0 - trust),
            toRock[1] * trust + toLance[1] * (1.0 - trust), toRock[2] * trust + toLance[2] * (1.0 - trust));

        return pose(cx, cy, cz, cx + look[0] * 100.0, cy + look[1] * 100.0, cz + look[2] * 100.0, -2.0, 74.0 - 34.0 * embrace);
    }

    /**
     * A fixed vantage matching aftermath's starting position. Before IMPACT the aim mixes the rock
     * with a point 40 above the anchor, and the rock's weight falls from 0.80 to 0.25 between ages
     * 540 and 570. From IMPACT on, the aim goes to a point 70 above the anchor that rises to 160
     * over 60.
     */
    private static RailgunCameraPath.Pose dive(final CarrierFlight.Plan plan, final Layout layout, final double age) {
        final double cx = plan.anchorX + 95.0 * layout.reach;
        final double cz = plan.anchorZ + 225.0 * layout.reach;
        final double cy = plan.anchorY + 34.0;
        final double[] rock = AsteroidTrajectory.position(Math.min(age, AsteroidPullerTiming.IMPACT));
        final double fading = 1.0 - smooth((age - 540.0) / 30.0);
        final double[] toRock = normalize(rock[0] - cx, rock[1] - cy, rock[2] - cz);
        final double[] toZero = normalize(plan.anchorX - cx, plan.anchorY + 40.0 - cy, plan.anchorZ - cz);
        final double rising = age < AsteroidPullerTiming.IMPACT ? 0.0 : smooth((age - AsteroidPullerTiming.IMPACT) / 60.0);
        final double[] beyond = normalize(plan.anchorX - cx, plan.anchorY + 70.0 + 90.0 * rising - cy, plan.anchorZ - cz);

        double trust = 0.55 * fading + 0.25;
        double[] look = age < AsteroidPullerTiming.IMPACT
            ? normalize(toRock[0] * trust + toZero[0] * (1.0 - trust), toRock[1] * trust + toZero[1] * (1.0 - trust), toRock[2] * trust + toZero[2] * (1.0 - trust))
            : beyond;
        // Over the final 6 before IMPACT, the aim eases toward the post-impact point, so the
        // switch at IMPACT does not snap.
        if (age >= 564.0 && age < AsteroidPullerTiming.IMPACT) {
			final double k = smooth((age - AsteroidPullerTiming.IMPACT + 6.0) / 6.0);

            look = normalize(look[0] * (1.0 - k) + beyond[0] * k, look[1] * (1.0 - k) + beyond[1] * k, look[2] * (1.0 - k) + beyond[2] * k);
        }

        double fov = 72.0 + 6.0 * smooth((age - 530.0) / 40.0);
        // A 10-degree widening at impact decays with a time constant of 6, about 3.7 after 6 units
        // of age.
        if (age >= AsteroidPullerTiming.IMPACT) fov += 10.0 * Math.exp(-(age - AsteroidPullerTiming.IMPACT) / 6.0);

        return pose(cx, cy, cz, cx + look[0] * 100.0, cy + look[1] * 100.0, cz + look[2] * 100.0, -3.0 * smooth((age - 520.0) / 40.0), fov);
    }

    /**
     * Starts at dive's camera position, so the long dive-to-aftermath blend only turns the view at
     * first. Over 200 the camera then pulls back and climbs 150 while the look point rises from
     * anchor + 120 to + 160.
     */
    private static RailgunCameraPath.Pose aftermath(final CarrierFlight.Plan plan, final Layout layout, final double age) {
        final double rise = smooth((age - AsteroidPullerTiming.AFTERMATH) / 200.0);
        final double cx = plan.anchorX + (95.0 + 130.0 * rise) * layout.reach;
        final double cz = plan.anchorZ + (225.0 + 150.0 * rise) * layout.reach;
        final double cy = plan.anchorY + 34.0 + 150.0 * rise;

        return pose(cx, cy, cz, plan.anchorX, plan.anchorY + 120.0 + 40.0 * rise, plan.anchorZ, 0.0, 74.0);
    }

    private static RailgunCameraPath.Pose shake(final RailgunCameraPath.Pose p, final double age) {
        // Sum of decaying jolts at landing, fire, lock, impact and age 578, plus a rumble ramping
        // to 0.45 from 520 that cuts off at IMPACT. Every term is zero before its start, so early
        // ages return the pose unchanged.
        double amp = jolt(age, AsteroidPullerTiming.LAND, 0.35, 5.0) + jolt(age, AsteroidPullerTiming.FIRE, 0.7, 6.0) + jolt(age, AsteroidPullerTiming.LOCK, 0.25, 8.0)
            + 0.45 * smooth((age - 520.0) / 50.0) * (age < AsteroidPullerTiming.IMPACT ? 1 : 0) + jolt(age, AsteroidPullerTiming.IMPACT, 2.6, 14.0) + jolt(age, 578.0, 1.2, 30.0);

        if (amp <= 0.0) return p;

        // Offsets are fixed sine mixes of age, so the same age always gives the same shake. The
        // position moves 0.6 times as far as the target, which makes the aim sway as well; z is
        // left untouched.
        final double sx = Math.sin(age * 2.3) + 0.5 * Math.sin(age * 5.1);
        final double sy = Math.sin(age * 2.9 + 1.0) + 0.5 * Math.sin(age * 4.3);

        return new RailgunCameraPath.Pose(p.x + sx * amp * 0.6, p.y + sy * amp * 0.6, p.z, p.targetX + sx * amp, p.targetY + sy * amp, p.targetZ,
            p.roll + Math.sin(age * 1.9) * amp * 0.8, p.fov);
    }

    /**
     * Exponential decay from amp, starting at time at. For example, amp 2.6 with decay 14 gives
     * about 0.96 fourteen units after impact.
     */
    private static double jolt(final double age, final double at, final double amp, final double decay) {
        return age < at ? 0.0 : amp * Math.exp(-(age - at) / decay);
    }

    // Pushes the camera out of the asteroid's clearance sphere while the rock is in flight.
    static RailgunCameraPath.Pose clear(final RailgunCameraPath.Pose p, final double age) {
        // Only active between age 90 and IMPACT.
        if (age >= AsteroidPullerTiming.IMPACT || age < 90.0) return p;

        final double[] rock = AsteroidTrajectory.position(age);
        double ox = p.x - rock[0];
        double oy = p.y - rock[1];
        double oz = p.z - rock[2];
        final double distance = Math.sqrt(ox * ox + oy * oy + oz * oz);

        if (distance >= CLEARANCE) return p;

        // Moves the camera radially out to the sphere's surface while keeping its target, so the
        // camera still aims at the same point.
        final double scale = CLEARANCE / Math.max(1.0e-6, distance);
        return new RailgunCameraPath.Pose(rock[0] + ox * scale, rock[1] + oy * scale, rock[2] + oz * scale, p.targetX, p.targetY, p.targetZ, p.roll, p.fov);
    }

    /**
     * Builds a camera basis: right is horizontal and perpendicular to the forward direction, and
     * up is right × forward. The point is rolled by pose.roll and projected with a pinhole whose
     * vertical field of view is pose.fov. The method returns null when the view is straight up or
     * down, or when the point is within 0.2 in front of the camera. Screen y grows downward. For
     * example, with fov 90 and height 1080 the focal length is 540, so a point 10 right at depth
     * 10 lands 540 pixels right of centre.
     */
    static double[] project(final RailgunCameraPath.Pose pose, final double x, final double y, final double z, final double width, final double height) {
        final double[] f = normalize(pose.targetX - pose.x, pose.targetY - pose.y, pose.targetZ - pose.z);
        final double sl = Math.hypot(f[0], f[2]);

        if (sl < 1.0e-9) return null;

		final double sx = -f[2] / sl;
		final double sz = f[0] / sl;
		final double ux = -sz * f[1];
		final double uy = sz * f[0] - sx * f[2];
		final double uz = sx * f[1];

        final double dx = x - pose.x;
        final double dy = y - pose.y;
        final double dz = z - pose.z;

        final double depth = dx * f[0] + dy * f[1] + dz * f[2];
        if (depth <= 0.2) return null;

        final double right = dx * sx + dz * sz;
        final double up = dx * ux + dy * uy + dz * uz;

        final double roll = Math.toRadians(pose.roll);
        final double rr = right * Math.cos(roll) - up * Math.sin(roll);
        final double ru = right * Math.sin(roll) + up * Math.cos(roll);
        final double focal = height / (2.0 * Math.tan(Math.toRadians(pose.fov) / 2.0));

        return new double[]{width * 0.5 + rr / depth * focal, height * 0.5 - ru / depth * focal};
    }

    private static RailgunCameraPath.Pose pose(final double x, final double y, final double z, final double targetX, final double targetY, final double targetZ, final double roll, final double fov) {
        return new RailgunCameraPath.Pose(x, y, z, targetX, targetY, targetZ, roll, fov);
    }

    /**
     * Positions, roll and fov are interpolated linearly in the smoothed k. The look direction is
     * interpolated between unit vectors and renormalised, and the target is rebuilt 100 units
     * along it, so the original targets' distances are not kept. At k 0 or 1 the input object
     * itself is returned.
     */
    static RailgunCameraPath.Pose blend(final RailgunCameraPath.Pose a, final RailgunCameraPath.Pose b, final double t) {
        final double k = smooth(t);

        if (k <= 0.0) return a;

        if (k >= 1.0) return b;

        final double x = a.x + (b.x - a.x) * k;
        final double y = a.y + (b.y - a.y) * k;
        final double z = a.z + (b.z - a.z) * k;
        final double[] da = normalize(a.targetX - a.x, a.targetY - a.y, a.targetZ - a.z);
        final double[] db = normalize(b.targetX - b.x, b.targetY - b.y, b.targetZ - b.z);
        final double[] d = normalize(da[0] + (db[0] - da[0]) * k, da[1] + (db[1] - da[1]) * k, da[2] + (db[2] - da[2]) * k);

        return new RailgunCameraPath.Pose(x, y, z, x + d[0] * 100.0, y + d[1] * 100.0, z + d[2] * 100.0, a.roll + (b.roll - a.roll) * k, a.fov + (b.fov - a.fov) * k);
    }

    // Smooth maximum of the two values; blend controls how soft the transition is.
    private static double softMax(final double value, final double floor, final double blend) {
        // Equals (a + b + √((a − b)² + c²)) / 2. It approaches max(a, b) when the gap is much
        // larger than c and exceeds it by c / 2 when a equals b.
        return (value + floor + Math.sqrt((value - floor) * (value - floor) + blend * blend)) / 2.0;
    }

    /**
     * Clamped smoothstep with zero slope at both ends. For example, 0.25 maps to 0.15625.
     */
    static double smooth(final double t) {
        final double u = Math.max(0.0, Math.min(1.0, t));

        return u * u * (3.0 - 2.0 * u);
    }

    private static double[] normalize(final double x, final double y, final double z) {
        final double length = Math.sqrt(x * x + y * y + z * z);

        // A zero vector falls back to +z so that callers always get a unit direction.
        if (length < 1.0e-12) return new double[]{0.0, 0.0, 1.0};

        return new double[]{x / length, y / length, z / length};
    }
}
