/*
 * Client-side effects for entities caught in a Gravity Inversion. Each handler walks every launch
 * held by the bridge and asks captured whether the entity is inside that launch's age window,
 * dimension and target region. tick adds yaw to the local player once per client tick, and camera
 * adds roll to the view on each frame. tumble rotates the render of each captured living entity.
 * tumble and untumble must pair up: tumble pushes a matrix only when it also records the entity in
 * turned, and untumble pops only for an entity it removes from that set.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.GravityInversionRules;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

final class GravityInversionRide {

    private final LocalClientBridge bridge;
    /**
     * Identity-based, so membership follows the exact entity object seen in Pre rather than
     * equals. It holds the entities whose matrix push is still waiting for its pop.
     */
    private final Set<EntityLivingBase> turned =
            Collections.newSetFromMap(new IdentityHashMap<EntityLivingBase, Boolean>());

    GravityInversionRide(LocalClientBridge bridge) {
        this.bridge = bridge;
    }

    /** Whether the entity is caught in the fall at this age. */
    static boolean captured(LaunchState state, Entity entity, double age) {
        // The window is ASCENSION inclusive to IMPACT exclusive. Any other attack is never
        // captured.
        if (state.getAttack() != AttackId.GRAVITY_INVERSION || age < GravityInversionRules.ASCENSION || age >= GravityInversionRules.IMPACT) {
            return false;
        }
        // Entities with no world, in a dimension other than the launch's, or for which
        // func_184218_aH returns true are rejected before the region test.
        if (entity.field_70170_p == null
                || entity.field_70170_p.field_73011_w.getDimension() != state.getDimension()
                || entity.func_184218_aH()) {
            return false;
        }
        if (entity instanceof EntityPlayer && ((EntityPlayer) entity).func_175149_v()) {
            return false;
        }
        return GravityInversionRules.contains(
                state.getTarget(), entity.field_70165_t, entity.field_70163_u, entity.field_70161_v);
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs once per tick, in the END phase only. It returns early while there is no world or
        // player, or while func_147113_T holds.
        if (event.phase != TickEvent.Phase.END || mc.field_71441_e == null || mc.field_71439_g == null
                || mc.func_147113_T()) {
            return;
        }
        double spin = 0.0;
        for (LaunchState state : bridge.launches.values()) {
            // Whole ticks here, because yaw is added once per tick rather than once per frame.
            double age = mc.field_71441_e.func_82737_E() - state.getStartTick();
            if (captured(state, mc.field_71439_g, age)) {
                // Overlapping launches do not add up; the largest yaw step wins.
                spin = Math.max(spin, GravityInversionVisuals.rideYaw(age));
            }
        }
        if (spin > 0.0) {
            // The turn is written into the player's yaw field, so it accumulates from tick to
            // tick.
            mc.field_71439_g.field_70177_z += (float) spin;
        }
    }

    @SubscribeEvent
    public void camera(EntityViewRenderEvent.CameraSetup event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_175606_aa() != mc.field_71439_g) {
            return;
        }
        double roll = 0.0;
        for (LaunchState state : bridge.launches.values()) {
            // Adding partial ticks gives each rendered frame a smooth age between ticks.
            double age = mc.field_71441_e.func_82737_E() - state.getStartTick()
                    + event.getRenderPartialTicks();
            if (!captured(state, mc.field_71439_g, age)) {
                continue;
            }
            double bank = GravityInversionVisuals.rideRoll(age);
            // Keeps the bank of largest magnitude along with its sign, so a bank of -20 wins over
            // +10.
            if (Math.abs(bank) > Math.abs(roll)) {
                roll = bank;
            }
        }
        if (roll != 0.0) {
            event.setRoll(event.getRoll() + (float) roll);
        }
    }

    /** Cartwheel any living entity caught in the inverted column. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void tumble(RenderLivingEvent.Pre<?> event) {
        if (bridge.launches.isEmpty()) {
            return;
        }
        EntityLivingBase entity = event.getEntity();
        double spin = 0.0;
        for (LaunchState state : bridge.launches.values()) {
            double age = entity.field_70170_p.func_82737_E() - state.getStartTick()
                    + event.getPartialRenderTick();
            if (!captured(state, entity, age)) {
                continue;
            }
            // Seeded from the entity id, so rate and direction stay the same on every frame. scale
            // runs from 0.7 to 1.3; a unit value of 0.5 gives 1.0.
            long seed = entity.func_145782_y() * -7046029254386353131L;
            double scale = 0.7 + 0.6 * GravityInversionRules.unit(seed, 3);
            // A unit value below 0.5 reverses the spin.
            double direction = GravityInversionRules.unit(seed, 5) < 0.5 ? -1 : 1;
            spin = GravityInversionVisuals.tumble(age, scale * direction);
        }
        // A near-zero angle skips the matrix push and leaves the entity out of turned, so untumble
        // pops nothing for it.
        if (Math.abs(spin) < 0.01) {
            return;
        }
        // A fixed horizontal tumble axis per entity, derived from its id.
        double axisTilt = GravityInversionRules.unit(
                entity.func_145782_y() * 2685821657736338717L, 4) * Math.PI * 2;
        double cx = event.getX();
        double cz = event.getZ();
        double cy = event.getY() + entity.field_70131_O * 0.5;
        // Translate to the entity's mid-height, rotate about the horizontal axis (cos, 0, sin),
        // then translate back. This makes the body turn about its centre rather than its feet.
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(cx, cy, cz);
        GlStateManager.func_179114_b((float) spin, (float) Math.cos(axisTilt), 0f, (float) Math.sin(axisTilt));
        GlStateManager.func_179137_b(-cx, -cy, -cz);
        turned.add(entity);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void untumble(RenderLivingEvent.Post<?> event) {
        // Pops only when tumble pushed for this same entity, which keeps the matrix stack
        // balanced.
        if (turned.remove(event.getEntity())) {
            GlStateManager.func_179121_F();
        }
    }
}
