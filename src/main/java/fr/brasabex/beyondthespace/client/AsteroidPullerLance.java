/*
 * Derives the graviton lance's animated state from age. plan turns a launch into a carrier flight
 * plan, and pose fills a fresh GravitonLanceModel.Pose with staged values: position, lift,
 * unfolding, lights, aim, charge, recoil, heat and tremor. Until RELEASE the lance hangs from the
 * ship's hard point. After that, lift eases to zero over 70 units of age, and fallSpeed gives the
 * matching rate. The camera's chase reads lift too, so changes to it move the camera.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AsteroidPullerTiming;
import fr.brasabex.beyondthespace.api.AsteroidTrajectory;
import fr.brasabex.beyondthespace.api.LaunchState;

final class AsteroidPullerLance
{
    /**
     * Age at which the legs start unfolding, over 18.
     */
    static final double LEGS = 148.0;

    private AsteroidPullerLance() { }

    static CarrierFlight.Plan plan(final LaunchState launch) {
        // The plan's offsets are deployment minus target.
        final double dx = launch.getDeployment().getX() - launch.getTarget().getX();
        final double dy = launch.getDeployment().getY() - launch.getTarget().getY();
        final double dz = launch.getDeployment().getZ() - launch.getTarget().getZ();

        return new CarrierFlight.Plan(AsteroidPullerTiming.WARP_OPEN, AsteroidPullerTiming.WARP_EXIT, AsteroidPullerTiming.STATION, AsteroidPullerTiming.BAY_OPEN, AsteroidPullerTiming.RELEASE, 118.0, AsteroidPullerTiming.SHIP_SPOOL, AsteroidPullerTiming.SHIP_DEPART, AsteroidPullerTiming.SHIP_JUMP, dx, dy, dz, 0.0, 640.0, 760.0);
    }

    static GravitonLanceModel.Pose pose(final LaunchState launch, final double age) {
        // Rebuilds the plan on each call.
        return pose(plan(launch), age);
    }

    static GravitonLanceModel.Pose pose(final CarrierFlight.Plan plan, final double age) {
        final GravitonLanceModel.Pose p = new GravitonLanceModel.Pose();
        p.age = age;
        p.visible = age >= AsteroidPullerTiming.BAY_OPEN && age < AsteroidPullerTiming.IMPACT;
        p.x = plan.anchorX;
        p.y = plan.anchorY;
        p.z = plan.anchorZ;
        p.lift = lift(plan, age);

        // Still carried by the ship: follow its hard point.
        if (age < AsteroidPullerTiming.RELEASE) {
            // Only x and z follow the hard point here. Height comes through lift, which before
            // RELEASE places the lance 9.6 below the hard point.
            final double[] ship = CarrierFlight.hardPoint(plan, CarrierFlight.at(plan, age));
            p.x = ship[0];
            p.z = ship[2];
        }

        p.legs = smooth((age - LEGS) / 18.0);
        p.anchors = smooth((age - AsteroidPullerTiming.ANCHOR) / 12.0);

        final double tt = age - AsteroidPullerTiming.LAND;
        // A landing dip to -0.55 within 2 of LAND recovers over the next 12, plus a lasting -0.12
        // once the anchors are set.
        p.squat = -0.55 * smooth(tt / 2.0) * (1.0 - smooth((tt - 2.0) / 12.0)) - 0.12 * p.anchors;

        final double on = smooth((age - 186.0) / 14.0);
        // Between 186 and 200, in 2-unit slots, every slot whose index is 1 mod 3 dims the lights
        // to 40%: 188 to 190 and 194 to 196.
        final double blink = age >= 186.0 && age < 200.0
            && (int) Math.floor((age - 186.0) / 2.0) % 3 == 1 ? 0.4 : 1.0;
        p.lights = (0.3 + 0.7 * on) * blink;
        p.telescope2 = smooth((age - 198.0) / 14.0);
        p.telescope3 = smooth((age - 208.0) / 14.0);
        p.fins = smooth((age - 214.0) / 12.0);
        p.crown = smooth((age - 222.0) / 12.0);

        final double[] latch = aim(plan, age, p);
        p.yaw = latch[0];
        p.pitch = latch[1];
        p.coil = coil(age);

        final double fired = age - AsteroidPullerTiming.FIRE;
        // Charge ramps to 1 over 40 after CHARGE, then flickers at 0.55 ± 0.2 between FIRE and
        // SEVER, then drains from 0.55 over 8.
        if (age < AsteroidPullerTiming.FIRE) p.charge = smooth((age - AsteroidPullerTiming.CHARGE) / 40.0);
        else if (age < AsteroidPullerTiming.SEVER) p.charge = 0.55 + 0.2 * Math.sin(age * 0.9) * Math.sin(age * 0.37);
        else p.charge = 0.55 * (1.0 - smooth((age - AsteroidPullerTiming.SEVER) / 8.0));

        // Kicks to 1.8 within 1.5 of firing and settles back over 18.
        p.recoil = fired < 0.0 ? 0.0 : fired < 1.5 ? 1.8 * smooth(fired / 1.5) : 1.8 * (1.0 - smooth((fired - 1.5) / 18.0));
        // Heat is the larger of a slow climb to 0.8 over ages 400 to 540 and a fast rise to 1 from
        // SEVER - 4 to SEVER + 2.
        p.heat = Math.max(0.8 * smooth((age - 400.0) / 140.0), smooth((age - AsteroidPullerTiming.SEVER + 4.0) / 6.0));
        p.tremor = age < AsteroidPullerTiming.LOCK ? 0.0 : 0.6 + 1.4 * smooth((age - AsteroidPullerTiming.BEND_END) / 60.0);

        return p;
    }

    static double lift(final CarrierFlight.Plan plan, final double age) {
        final double mouthHover = releaseLift(plan);
        final double brake = 70.0;

        if (age < AsteroidPullerTiming.RELEASE) {
            final double[] ship = CarrierFlight.hardPoint(plan, CarrierFlight.at(plan, age));
            return ship[1] - 9.6 - plan.anchorY;
        }

        final double u = Math.max(0.0, Math.min(1.0, (age - AsteroidPullerTiming.RELEASE) / brake));
        // The easing 1 − (4u³ − 3u⁴) has zero slope at both ends and starts from releaseLift, so
        // the descent joins the carried phase without a jump. At u = 0.5 the lance is at 0.6875 of
        // its hover height.
        return mouthHover * (1.0 - u * u * u * (4.0 - 3.0 * u));
    }

    static double releaseLift(final CarrierFlight.Plan plan) {
        final double[] ship = CarrierFlight.hardPoint(plan, CarrierFlight.at(plan, AsteroidPullerTiming.RELEASE));

        return ship[1] - 9.6 - plan.anchorY;
    }

    /**
     * Rate at which lift falls: hover × 12u²(1 − u) / 70, the negated derivative of lift's easing,
     * peaking at u = 2/3 at about hover × 1.78 / 70.
     */
    static double fallSpeed(final CarrierFlight.Plan plan, final double age) {
        if (age < AsteroidPullerTiming.RELEASE || age > AsteroidPullerTiming.LAND) return 0.0;

        final double mouthHover = releaseLift(plan);
        final double brake = 70.0;
        final double u = (age - AsteroidPullerTiming.RELEASE) / brake;

        return mouthHover * 12.0 * u * u * (1.0 - u) / brake;
    }

    private static double[] aim(final CarrierFlight.Plan plan, final double age, final GravitonLanceModel.Pose p) {
        // Stays straight ahead until age 192.
        if (age < 192.0) return new double[]{0.0, 0.0};

        final double[] target;
        // Before CHARGE the target is the rock, sampled no earlier than APPEAR. From CHARGE to
        // LOCK it slides over 26 from the rock toward the intercept point. After LOCK it follows
        // the rock and freezes at SEVER.
        if (age < AsteroidPullerTiming.CHARGE) {
            target = AsteroidTrajectory.position(Math.max(age, AsteroidPullerTiming.APPEAR));
        } else if (age < AsteroidPullerTiming.LOCK) {
            final double[] now = AsteroidTrajectory.position(age);
            final double[] lead = AsteroidTrajectory.interceptPoint();
            final double k = smooth((age - AsteroidPullerTiming.CHARGE) / 26.0);
            target = new double[]{now[0] + (lead[0] - now[0]) * k, now[1] + (lead[1] - now[1]) * k, now[2] + (lead[2] - now[2]) * k};
        } else {
            target = AsteroidTrajectory.position(Math.min(age, AsteroidPullerTiming.SEVER));
        }

        // Pivot height adds lift, squat and fixed mount offsets to the anchor height.
        final double pivotY = p.y + p.lift + 2.2 + p.squat + 5.8;

        final double dx = target[0] - p.x;
        final double dy = target[1] - pivotY;
        final double dz = target[2] - p.z;

        final double yawTarget = Math.atan2(-dz, dx);
        final double pitchTarget = Math.atan2(dy, Math.hypot(dx, dz));

        final double latch = smooth((age - 196.0) / 36.0);
        // Wraps the yaw into the range -π to π before scaling by latch, which grows from 0 to 1
        // between ages 196 and 232.
        final double yawDelta = Math.atan2(Math.sin(yawTarget), Math.cos(yawTarget));
        // Tips the pitch down by up to 0.14 rad over 10 after SEVER.
        final double safetyLift = 0.14 * smooth((age - AsteroidPullerTiming.SEVER) / 10.0);

        return new double[]{yawDelta * latch, pitchTarget * latch - safetyLift};
    }

    static double coil(final double age) {
        final double racking = 0.05 * Math.max(0.0, age - 200.0);
        final double x = (age - AsteroidPullerTiming.CHARGE) / 40.0;
        // For x between 0 and 1, the curve x³ − x⁴/2 reaches 0.5 with slope 1. It then continues
        // linearly, so at x = 1 the coil is 15 plus racking, which grows by 0.05 per unit of age
        // after 200.
        final double u = x <= 0.0 ? 0.0 : x < 1.0 ? x * x * x - x * x * x * x / 2.0 : 0.5 + (x - 1.0);

        return racking + 30.0 * u;
    }

    static double smooth(final double t) {
        final double u = Math.max(0.0, Math.min(1.0, t));

        return u * u * (3.0 - 2.0 * u);
    }
}
