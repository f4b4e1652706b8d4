/*
 * Shakes the local player's view for every Gravity Inversion launch in the current dimension,
 * keeping the strongest launch's shake. Strength is intensity(age) times a falloff on horizontal
 * distance from the target block's centre. The shake is applied as sine wobbles on roll, pitch and
 * yaw, and intensity is a static curve of age alone.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.GravityInversionRules;
import fr.brasabex.beyondthespace.api.LaunchState;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Camera shake for players near a Gravity Inversion, fading out with
 * horizontal distance from the target.
 */
final class GravityInversionWitness {

    private final LocalClientBridge bridge;

    GravityInversionWitness(LocalClientBridge bridge) {
        this.bridge = bridge;
    }

    @SubscribeEvent
    public void camera(EntityViewRenderEvent.CameraSetup event) {
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        // Applies only while the player is the view entity, so other views stay still.
        if (mc.field_71441_e == null || mc.field_71439_g == null || view != mc.field_71439_g
                || bridge.launches.isEmpty()) {
            return;
        }
        double partial = event.getRenderPartialTicks();
        double shake = 0.0;
        for (LaunchState state : bridge.launches.values()) {
            if (state.getAttack() != AttackId.GRAVITY_INVERSION
                    || state.getDimension() != mc.field_71441_e.field_73011_w.getDimension()) {
                continue;
            }
            double age = mc.field_71441_e.func_82737_E() - state.getStartTick() + partial;
            // Uses X and Z only, measured to the target block's centre; height is ignored.
            double distance = Math.hypot(view.field_70165_t - (state.getTarget().getX() + 0.5),
                    view.field_70161_v - (state.getTarget().getZ() + 0.5));
            // The eased argument is 0 at 180 blocks and 1 at 630 blocks.
            double falloff = 1.0 - GravityInversionRules.smooth((distance - 180.0) / 450.0);
            shake = Math.max(shake, falloff * intensity(age));
        }
        if (shake <= 0.001) {
            return;
        }
        // The wobble phase uses absolute world time rather than age, so overlapping launches share
        // one motion.
        double t = mc.field_71441_e.func_82737_E() + partial;
        // Different frequencies and phases per axis keep roll, pitch and yaw out of step with each
        // other.
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 1.9) * 2.5 * shake));
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 2.7 + 1.0) * 1.6 * shake));
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 2.3 + 2.0) * 1.2 * shake));
    }

    static double intensity(double age) {
        if (age < 8 || age >= GravityInversionRules.END) {
            return 0.0;
        }
        if (age >= GravityInversionRules.IMPACT) {
            // 1.4 at impact, halving about every 8.7 ticks.
            return 1.4 * Math.exp(-(age - GravityInversionRules.IMPACT) * 0.08);
        }
        // Steady shake during the plunge (306-316), none just before it (300-306).
        if (age >= GravityInversionRules.SLAM) {
            return 0.35;
        }
        if (age >= GravityInversionRules.COLLAPSE) {
            return 0.0;
        }
        // A decaying jolt on each flip, never below 0.2.
        int k = GravityInversionRules.flip(age);
        if (k >= 0) {
            return Math.max(0.20, Math.exp(-(age - GravityInversionRules.ROTATION - k * GravityInversionRules.FLIP) * 0.25));
        }
        // Before ASCENSION the shake eases in from age 8 over 40 ticks, scaled by 0.12. After
        // ASCENSION, when no flip is under way, it holds a steady 0.18.
        return age < GravityInversionRules.ASCENSION ? 0.12 * GravityInversionRules.smooth((age - 8.0) / 40.0) : 0.18;
    }
}
