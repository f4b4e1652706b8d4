/*
 * Renders a supernova for one launch: optional full-screen tints, then the star and blast at a
 * point pulled toward the viewer, then viewer-centred atmosphere shells and smoke puffs. draw is
 * the entry point. It chooses overlays by which cinema screen is open and finds an eye position,
 * either interpolated from the view entity or recovered from the modelview matrix. It then places
 * the local scene with SupernovaSkyProjection and wraps drawLocal in a matrix push and pop.
 * overlay and drawLocal each save GL attribute state before changing it and restore it afterwards.
 * The static VIEW buffers are shared scratch space reused by every call.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.SupernovaPhysics;
import fr.brasabex.beyondthespace.api.SupernovaTiming;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Local nearby sky for the supernova plus a full viewer atmosphere. */
final class SupernovaScene {
    /**
     * Scratch buffer that receives the 16-float modelview matrix on each draw; VIEW_VALUES holds
     * the array copy handed to SupernovaSkyProjection.eye.
     */
    private static final FloatBuffer VIEW = BufferUtils.createFloatBuffer(16);
    private static final float[] VIEW_VALUES = new float[16];

    private SupernovaScene() {
    }

    static void draw(LaunchState launch, double age, boolean emission) {
        Minecraft mc = Minecraft.func_71410_x();
        // own is true only when the open screen is a SupernovaCinema whose launch id matches this
        // launch.
        boolean own = mc.field_71462_r instanceof SupernovaCinema
                && ((SupernovaCinema) mc.field_71462_r).matches(launch.getLaunchId());
        // Since && binds tighter than ||, the last term is a SupernovaCinema for a different
        // launch; other therefore means some other cinema owns the screen, and it suppresses both
        // overlays and the atmosphere.
        boolean other = mc.field_71462_r instanceof RailgunCinema
                || mc.field_71462_r instanceof AsteroidPullerCinema
                || mc.field_71462_r instanceof SupernovaCinema && !own;
        if (!emission && !other) {
            // The exposure overlay (colour 0) runs for the whole of this launch's own cinema, but
            // for everyone else it starts only at IMPACT.
            if (own || age >= SupernovaTiming.IMPACT) {
                overlay(0, (float) SupernovaVisuals.exposure(age));
            }
            // Viewers outside their own cinema also get a pale flash at 72% of
            // SupernovaVisuals.flash, e.g. a flash of 0.5 gives alpha 0.36.
            if (!own && age >= SupernovaTiming.IMPACT) {
                overlay(0xEDF6FF, (float) (SupernovaVisuals.flash(age) * 0.72));
            }
        }

        BlockTarget t = launch.getTarget();
        Entity view = mc.func_175606_aa();
        // Overlays are already drawn at this point; without a view entity there is no eye
        // position, so the star and atmosphere are skipped.
        if (view == null) {
            return;
        }
        double pt = mc.func_184121_ak();
        // Each eye coordinate is interpolated linearly from the previous to the current field by
        // pt, and func_70047_e is added to Y.
        double eyeX = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double eyeY = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt
                + view.func_70047_e();
        double eyeZ = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;
        // Prefer the eye position recovered from the current modelview matrix when it is invertible.
        VIEW.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, VIEW);
        VIEW.get(VIEW_VALUES);
        // get advances the buffer position to 16; rewind returns it to 0 so the buffer is ready
        // for the next call.
        VIEW.rewind();
        // eye returns null for a singular or non-finite matrix, in which case the interpolated
        // position is kept.
        double[] actualEye = SupernovaSkyProjection.eye(VIEW_VALUES);
        if (actualEye != null) {
            eyeX = actualEye[0];
            eyeY = actualEye[1];
            eyeZ = actualEye[2];
        }
        // The source is the target block's horizontal centre, 1.10 above its Y plus STAR_Y. The
        // radial extent is at least 260, or twice the ejecta radius; an ejecta radius of 200 gives
        // 400.
        SupernovaSkyProjection projection = SupernovaSkyProjection.project(
                t.getX() + 0.5D,
                t.getY() + 1.10D + SupernovaVisuals.STAR_Y,
                t.getZ() + 0.5D,
                eyeX,
                eyeY,
                eyeZ,
                Math.max(260.0D, SupernovaPhysics.ejectaRadius(age) * 2.0D));
        GL11.glPushMatrix();
        GL11.glTranslated(projection.x, projection.y, projection.z);
        GL11.glScaled(projection.scale, projection.scale, projection.scale);
        // After the uniform scale, shifting down by STAR_Y makes content that drawLocal draws at
        // local height STAR_Y land on the projected point.
        GL11.glTranslated(0.0D, -SupernovaVisuals.STAR_Y, 0.0D);
        // The finally block pops the matrix even if drawLocal throws, keeping the stack balanced.
        try {
            drawLocal(launch, age, emission, false);
        } finally {
            GL11.glPopMatrix();
        }
        if (!other) {
            atmosphere(launch, age, emission);
        }
    }

    /**
     * Covers the whole screen with one colour: identity projection and modelview matrices make the
     * quad corners at -1 and 1 the clip-space corners. Alpha at or below zero draws nothing and
     * pushes no state.
     */
    static void overlay(int color, float alpha) {
        if (alpha <= 0.0F) {
            return;
        }
        // The current matrix mode is read first so it can be restored after switching between
        // projection and modelview.
        int oldMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            // With depth test and depth writes off, the quad covers everything and leaves the
            // depth buffer untouched.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_181668_a(GL11.GL_QUADS,
                    DefaultVertexFormats.field_181706_f);
            EffectMesh.vertex(buffer, -1.0D, -1.0D, 0.0D, color, alpha);
            EffectMesh.vertex(buffer, 1.0D, -1.0D, 0.0D, color, alpha);
            EffectMesh.vertex(buffer, 1.0D, 1.0D, 0.0D, color, alpha);
            EffectMesh.vertex(buffer, -1.0D, 1.0D, 0.0D, color, alpha);
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            // Pops run in reverse order of the pushes: modelview (the current mode), then
            // projection, then the saved mode, client attributes and attributes.
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(oldMode);
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
        }
    }

    /**
     * Draws the star model and blast for the launch seed; outside the age range [0, END) it draws
     * nothing. In non-emission mode it sets additive blending, with depth testing but no depth
     * writes, so glow layers brighten without hiding one another. In emission mode it keeps the
     * caller's state.
     */
    static void drawLocal(LaunchState launch, double age, boolean emission, boolean film) {
        if (age < 0.0D || age >= SupernovaTiming.END) {
            return;
        }
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        try {
            if (!emission) {
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL11.glDisable(GL11.GL_LIGHTING);
                GL11.glDisable(GL11.GL_FOG);
                GL11.glDisable(GL11.GL_CULL_FACE);
                GL11.glDisable(GL11.GL_ALPHA_TEST);
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
                GL11.glDepthMask(false);
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            }
            SupernovaModel.star(launch.getSeed(), age, emission, film);
            SupernovaBlast.draw(launch.getSeed(), age, emission, film);
        } finally {
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
        }
    }

    /**
     * Draws two viewer-centred shells, an irradiation tint at radius 650 and a smoke tint at 610,
     * plus 112 smoke puffs outside emission mode. Emission mode cuts shell alpha sharply, from
     * 0.20 to 0.050 and from 0.13 to 0.012.
     */
    private static void atmosphere(LaunchState launch, double age, boolean emission) {
        float irradiation = (float) SupernovaVisuals.irradiation(age);
        float smoke = (float) SupernovaVisuals.atmosphere(age);
        // If neither factor is positive, it returns before touching GL state.
        if (irradiation <= 0.0F && smoke <= 0.0F) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        if (view == null) {
            return;
        }
        double pt = mc.func_184121_ak();
        double x = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double y = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt
                + view.func_70047_e();
        double z = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;
        GL11.glPushMatrix();
        // This uses the interpolated entity eye, not the matrix-recovered one that draw prefers.
        GL11.glTranslated(x, y, z);
        try {
            SupernovaModel.shell(650.0D, 650.0D, 0xD9E9FF, age,
                    irradiation * (emission ? 0.050F : 0.20F), true, false);
            SupernovaModel.shell(610.0D, 610.0D, 0xD6AE80, age,
                    smoke * (emission ? 0.012F : 0.13F), true, true);
            if (!emission && smoke > 0.0F) {
                MoonAttractVfx.Sprites puff = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
                for (int i = 0; i < 112; i++) {
                    double angle = i * 2.3999632297D;
                    // The offsets 1100, 1300 and 1500 give radius, height and size separate random
                    // draws from the same seed, so each puff keeps a fixed layout from frame to
                    // frame.
                    double radius = 28.0D + SupernovaVisuals.random(launch.getSeed(), i + 1100) * 150.0D;
                    double height = 4.0D + SupernovaVisuals.random(launch.getSeed(), i + 1300) * 65.0D;
                    double size = 12.0D + SupernovaVisuals.random(launch.getSeed(), i + 1500) * 18.0D;
                    // Drift is 0.16 along X per unit of age past AFTERMATH, so before AFTERMATH it
                    // is negative.
                    double puffAge = age - SupernovaTiming.AFTERMATH;
                    double drift = puffAge * 0.16;
                    // Puff colour blends between the two tones over ages 500 to 600; at age 550
                    // smooth receives 0.5.
                    int puffColor = SupernovaVisuals.color(0xD8BC92, 0x737B87,
                            SupernovaVisuals.smooth((age - 500.0D) / 100.0D));
                    puff.add(Math.cos(angle) * radius + drift, height, Math.sin(angle) * radius,
                            size, size * 0.66, angle + age * 0.001D,
                            puffColor, smoke * 0.27F, i);
                }
                // All 112 puffs are added first and then drawn in one batch.
                puff.draw();
            }
        } finally {
            GL11.glPopMatrix();
        }
    }
}
