/*
 * Builds the carrier's flight plan from a launch's broadside frame and draws that launch's scene:
 * the hull carrying battery and gondola models, hull effects, the transfer beam and shots.
 * Animation time is the launch start tick plus the age, and the gondola is drawn as an interior
 * unless this client is aboard that launch with the optic held.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.BroadsideBatteries;
import fr.brasabex.beyondthespace.api.CarrierGunneryRules;
import fr.brasabex.beyondthespace.api.LaunchState;

final class CarrierGunneryScene {
    private static final int CORE = 0xEAF8FF;
    private static final int PLASMA = 0x7FE6FF;

    private CarrierGunneryScene() {
    }

    /** Flight plan holding the carrier off the broadside frame. */
    static CarrierFlight.Plan plan(LaunchState launch) {
        // The entry point sits 198 blocks behind the frame along its heading vector (cos h, -sin
        // h); at h = 0 that is frame x - 198 at the same z.
        BroadsideBatteries.Frame frame = BroadsideBatteries.frame(launch);
        double hx = Math.cos(frame.heading);
        double hz = -Math.sin(frame.heading);
        double entryOffset = -198.0;
        return new CarrierFlight.Plan(4.0, 16.0, 60.0,
                900.0, 930.0, 960.0, 680.0, 704.0, 738.0,
                frame.x + entryOffset * hx, CarrierGunneryRules.SHIP_Y, frame.z + entryOffset * hz,
                frame.heading, 420.0, 0.0);
    }

    static void draw(LaunchState launch, double age, boolean emission) {
        BroadsideFireControl.Fleet fleet = BroadsideFireControl.fleet(launch);
        double tick = launch.getStartTick() + age;
        // inside needs this client aboard this launch; interior is false only when inside and the
        // optic is held.
        boolean inside = CarrierGunneryClient.owns(launch.getLaunchId());
        boolean interior = !inside || !CarrierGunneryClient.optic();
        DestroyerBatteryModel.Pose[] poses = BroadsideFireControl.poses(fleet, tick);
        float beam = (float) beam(age);

        CarrierFlight.Plan plan = plan(launch);
        // Batteries and gondola are drawn inside the hull callback, using its glow argument.
        CarrierRenderer.drawHull(plan, age, emission, (body, glow) -> {
            DestroyerBatteryModel.draw(poses, glow);
            FireControlGondolaModel.draw(poses, age, glow, interior, inside, beam);
        });
        CarrierRenderer.drawEffects(plan, age, emission);
        transfer(launch, age);
        BroadsideShotVfx.draw(fleet, tick, emission);
    }

    static double beam(double age) {
        // Two windows, each a rise times a fall: boarding's smooth arguments cross 0..1 from
        // BOARD-24 to BOARD-18 and from BOARD+2 to BOARD+8, the return's from RETURN-2 to RETURN+2
        // and from RETURN+18 to RETURN+24; the larger wins.
        double board = smooth((age - CarrierGunneryRules.BOARD + 24.0) / 6.0)
                * (1.0 - smooth((age - CarrierGunneryRules.BOARD - 2.0) / 6.0));
        double back = smooth((age - CarrierGunneryRules.RETURN + 2.0) / 4.0)
                * (1.0 - smooth((age - CarrierGunneryRules.RETURN - 24.0 + 6.0) / 6.0));
        return Math.max(board, back);
    }

    /** Transfer beam between the deployment point and the gondola deck. */
    private static void transfer(LaunchState launch, double age) {
        double strength = beam(age);
        if (strength <= 0.01) return;
        BlockTarget f = launch.getDeployment();
        double x = f.getX() + 0.5;
        double z = f.getZ() + 0.5;
        double bottom = f.getY();
        double top = 237.1;
        // The column runs from the deployment block to a fixed height; rings move upward before
        // age 380 and downward from then on.
        boolean rising = age < 380.0;
        float a = (float) strength;

        EffectMesh.column(x, z, bottom, top, 0.55, CORE, a * 0.45F);
        EffectMesh.column(x, z, bottom, top, 1.5, PLASMA, a * 0.16F);
        EffectMesh.column(x, z, bottom, top, 2.6, PLASMA, a * 0.06F);
        for (int i = 0; i < 10; i++) {
            // Ten rings a tenth of a cycle apart; phase advances 0.05 per tick, one cycle per 20
            // ticks, and alpha follows sin(pi * phase), zero at both ends and full at 0.5.
            double phase = (age * 0.05 + i / 10.0) % 1.0;
            double y = rising ? bottom + (top - bottom) * phase : top - (top - bottom) * phase;
            EffectMesh.glowRing(x, y, z, 2.1, 0.3, PLASMA, a * 0.6F * (float) Math.sin(Math.PI * phase));
        }
        EffectMesh.glowRing(x, bottom + 0.08, z, 3.0 + 0.3 * Math.sin(age * 0.4), 0.6, PLASMA, a * 0.8F);
        MoonAttractVfx.glow(x, bottom + 1.0, z, 6.0, PLASMA, a * 0.5F);
        MoonAttractVfx.glow(x, top, z, 7.0, PLASMA, a * 0.5F);

        // Flash decays with the tick distance to BOARD or RETURN, whichever is nearer: 5 ticks
        // gives exp(-2), about 0.135, and past about 9.8 ticks it falls under 0.02 and is skipped.
        double since = Math.min(Math.abs(age - CarrierGunneryRules.BOARD),
                Math.abs(age - CarrierGunneryRules.RETURN));
        float flash = (float) Math.exp(-since / 2.5);
        if (flash > 0.02F) {
            EffectMesh.billboard(x, bottom + 1.0, z, 9.0, CORE, flash);
            EffectMesh.billboard(x, top, z, 9.0, CORE, flash);
        }
    }

    static double smooth(double value) {
        return CarrierFlight.smooth(value);
    }
}
