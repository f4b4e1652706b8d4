/*
 * Stretches the renderer's far-plane distance and the loaded projection matrix for one frame while
 * any tracked launch is a carrier-family or supernova attack, then puts the field back at the end
 * of that frame. camera runs on each camera setup and records the original distance the first time
 * it extends it. frame runs at the end of each render tick and restores that value, so the widened
 * distance never outlasts the frame.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackFamily;
import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Étend temporairement la distance de tracé pendant les lancements lointains, hors cinématiques. */
final class MoonAttractProjection {
    /**
     * The renderer's far-plane field, found under either of its two names.
     */
    private static final Field FAR = ReflectionHelper.findField(EntityRenderer.class,
            "farPlaneDistance", "field_78530_s");
    private final LocalClientBridge bridge;
    private final FloatBuffer projection = BufferUtils.createFloatBuffer(16);
    /**
     * Far-plane value from before the first extension in the current frame; null means there is
     * nothing to restore. Keeping only the first value stops a second camera setup in the same
     * frame from saving the already-extended distance.
     */
    private Float previousFar;

    MoonAttractProjection(LocalClientBridge bridge) { this.bridge = bridge; }

    @SubscribeEvent
    public void camera(EntityViewRenderEvent.CameraSetup event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71462_r instanceof AsteroidPullerCinema
                || mc.field_71462_r instanceof RailgunCinema
                || mc.field_71462_r instanceof SupernovaCinema
                || mc.field_71462_r instanceof GravityInversionCinema) return;
        boolean carrier = false;
        boolean distant = false;
        // carrier becomes true if any launch is a carrier-family attack; distant becomes true if
        // any launch is a carrier or a supernova.
        for (LaunchState state : bridge.launches.values()) {
            carrier |= state.getAttack().getFamily() == AttackFamily.CARRIER;
            distant |= carrier || state.getAttack() == AttackId.SUPERNOVA;
        }
        if (!distant) return;
        try {
            float current = FAR.getFloat(mc.field_71460_t);
            if (previousFar == null) previousFar = current;
            // The distance only ever grows: a current 256 becomes 2048 with a carrier or 1450 with
            // a supernova alone, while a current 3000 stays 3000.
            float extended = Math.max(current, carrier ? 2048.0F : 1450.0F);
            FAR.setFloat(mc.field_71460_t, extended);
            GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
            // Recovers the near plane from the column-major perspective matrix, since m14 / (m10 -
            // 1) cancels to n. Only the two depth terms are rewritten, with twice the extended
            // distance as the far plane, so field of view and aspect are left unchanged.
            float near = projection.get(14) / (projection.get(10) - 1.0F);
            float far = extended * 2.0F;
            projection.put(10, -(far + near) / (far - near));
            projection.put(14, -2.0F * far * near / (far - near));
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadMatrix(projection);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot set lunar projection", exception);
        }
    }

    @SubscribeEvent
    public void frame(TickEvent.RenderTickEvent event) {
        // Restores only in the END phase, and only when camera changed the field during this
        // frame.
        if (event.phase != TickEvent.Phase.END || previousFar == null) return;
        try {
            FAR.setFloat(Minecraft.func_71410_x().field_71460_t, previousFar);
            previousFar = null;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot restore lunar projection", exception);
        }
    }
}
