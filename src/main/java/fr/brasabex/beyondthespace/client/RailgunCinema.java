/*
 * Draws screen-space effects over the world during a railgun launch, all keyed to the ticks since
 * the launch's start tick. func_73866_w_ creates the CinematicCamera, func_73876_c either ends the
 * sequence or advances the soundtrack each tick, and func_146281_b stops the soundtrack and closes
 * the camera. Each frame, func_73863_a sets GL state for untextured additive drawing and calls
 * overlay, then restores that state. overlay picks its effects from the current RailgunCameraPath
 * shot and from RailgunVisualTiming levels, projecting mirror positions through the camera. The
 * static beam helpers draw world-space beams and are not called by overlay.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.LaunchTimeline;
import fr.brasabex.beyondthespace.api.SpaceServices;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.UUID;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** In-world cinematic sequence: camera + audio orchestration and procedural VFX. */
final class RailgunCinema extends GuiScreen {
    private final LaunchState launch;
    private final CinematicSoundtrack soundtrack = new CinematicSoundtrack();
    private CinematicCamera camera;
    private double renderedAge;
    /**
     * One scratch buffer shared by every beam call, cleared before each read of the modelview
     * matrix.
     */
    private static final FloatBuffer BEAM_VIEW = BufferUtils.createFloatBuffer(16);
    /**
     * Parallel to BEAM_ALPHA: positions across the beam in units of radius. The outer ±6 are fully
     * transparent and the inner ±0.22 core is at full alpha, and each offset's magnitude also
     * picks the core, shoulder or edge colour.
     */
    private static final double[] BEAM_OFFSETS = { -6, -3, -1, -0.36, -0.22, 0.22, 0.36, 1, 3, 6 };
    private static final float[] BEAM_ALPHA = { 0, .045f, .25f, .7f, 1, 1, .7f, .25f, .045f, 0 };
    /**
     * 65 entries cover 0 to 2π inclusive in 64 steps, so index i + 1 closes the loop when i is 63.
     */
    private static final double[] GLOW_COS = new double[65];
    private static final double[] GLOW_SIN = new double[65];
    private static final int GREEN = 0x4DFFA0;

    static {
        for (int i = 0; i < GLOW_COS.length; i++) {
            double a = i * Math.PI / 32.0;
            GLOW_COS[i] = Math.cos(a);
            GLOW_SIN[i] = Math.sin(a);
        }
    }

    RailgunCinema(LaunchState launch) { this.launch = launch; }

    boolean matches(UUID id) { return launch.getLaunchId().equals(id); }

    /** Ticks since the launch started, never negative. */
    double age(float partialTicks) {
        // Example: world time 1050, start tick 1000 and partial 0.5 give 50.5; times before the
        // start clamp to 0.
        return Math.max(0.0F, field_146297_k.field_71441_e.func_82737_E() - launch.getStartTick() + partialTicks);
    }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        // Built once, and only while field_71439_g is present; later calls keep the existing
        // camera.
        if (camera == null && field_146297_k.field_71439_g != null) camera = new CinematicCamera(this, launch);
    }

    @Override public void func_146281_b() {
        soundtrack.stop();
        // Nulling the field lets a later func_73866_w_ build a fresh camera.
        if (camera != null) { camera.close(); camera = null; }
    }

    @Override public void func_73876_c() {
        // Passes null to func_147108_a when field_71441_e is gone, when its dimension differs from
        // the launch's, or when the age reaches the attack's total ticks; otherwise the soundtrack
        // advances at the whole-tick age.
        if (field_146297_k.field_71441_e == null
                || field_146297_k.field_71441_e.field_73011_w.getDimension() != launch.getDimension()
                || age(0) >= LaunchTimeline.totalTicks(launch.getAttack())) {
            field_146297_k.func_147108_a(null);
        } else {
            soundtrack.update(launch, age(0));
        }
    }

    /**
     * Every other key is ignored, and the superclass handler is not called.
     */
    @Override protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Both the skip key and Escape end the presentation.
        if (keyCode == ClientControls.SKIP.func_151463_i() || keyCode == 1)
            SpaceServices.client().stopPresentation();
    }

    @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        if (field_146297_k.field_71441_e == null) return;
        // renderedAge keeps the last drawn frame's age, partial tick included.
        double age = age(partialTicks); renderedAge = age;
        // All attribute bits are pushed and the active texture unit saved, so the finally block
        // restores GL state even if overlay throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        try {
            // Untextured drawing: texturing is off on both the lightmap unit and the main unit.
            GL13.glActiveTexture(GL13.GL_TEXTURE1); GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glDisable(GL11.GL_DEPTH_TEST); GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_ALPHA_TEST); GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glShadeModel(GL11.GL_SMOOTH); GL11.glEnable(GL11.GL_BLEND);
            // Additive blending makes the overlays brighten the scene; letterbox and vignette
            // switch to normal alpha blending and then back to this.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            overlay(age);
        } finally {
            GL11.glPopAttrib();
            GL13.glActiveTexture(active);
        }
    }

    private void overlay(double age) {
        RailgunCameraPath.Shot shot = RailgunCameraPath.shot(age);
        if (shot == RailgunCameraPath.Shot.SKY || shot == RailgunCameraPath.Shot.MIRRORS) {
            // Flashes are summed before the visibility check, so off-screen mirrors still feed the
            // MIRRORS wash.
            double flashes = 0;
            for (int i = 0; i < RailgunVisualTiming.MIRRORS; i++) {
                double glare = RailgunVisualTiming.glare(i, age);
                double flash = RailgunVisualTiming.lockFlash(i, age);
                flashes += flash;
                // Mirror glint is anchored in the mirror's own world position.
                double a = RailgunVisualTiming.mirrorAngle(i);
                // With no camera, or when the projection returns null, the glint is skipped.
                double[] point = camera == null ? null : camera.project(
                        Math.cos(a) * RailgunVisualTiming.RADIUS, RailgunVisualTiming.MIRROR_HEIGHT, Math.sin(a) * RailgunVisualTiming.RADIUS, field_146294_l, field_146295_m);
                if (point == null || glare + flash <= 0.01) continue;
                // Sized by screen height: at a height of 480, glare 0.5 and flash 0 give 480 *
                // 0.04 = 19.2 px, at alpha 0.4.
                double r = field_146295_m * (0.020 + glare * 0.040 + flash * 0.090);
                star(point[0], point[1], r, (float) Math.min(1, glare * 0.8 + flash));
            }
            if (shot == RailgunCameraPath.Shot.MIRRORS) {
                // The 0.30 cap is reached once the flashes sum to about 1.36.
                wash(0xE9FFF2, (float) Math.min(0.30, flashes * 0.22));
                vignette(0.6F);
            }
        }
        if (shot == RailgunCameraPath.Shot.WIDE || shot == RailgunCameraPath.Shot.WALL) {
            // focus sets the WALL glow and the vignette strength: 0.15 at zero, 0.45 at one.
            double focus = RailgunVisualTiming.intensity(age);
            wash(0xE6FFF0, (float) (RailgunVisualTiming.contact(age) * 0.45));
            if (shot == RailgunCameraPath.Shot.WALL) {
                // Soft green glow rising from below the bottom edge of the screen.
                glow(field_146294_l * 0.5, field_146295_m * 1.10, field_146295_m * 0.9, GREEN, (float) (0.14 * focus));
            }
            vignette((float) (0.15 + 0.30 * focus));
        }
        // Runs in every shot and after the other effects, so the bars cover them.
        letterbox(age);
    }

    /** Six-ray star with a soft glow at its centre. */
    private void star(double x, double y, double r, float alpha) {
        glow(x, y, r, GREEN, alpha * 0.6F);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < 6; i++) {
            // Rays start at 30° and step by 60°, alternating long (2.6r) and short (1.7r). Each is
            // a triangle with a 3.2 px base across the ray at the centre, white at alpha, tapering
            // to a transparent green tip.
            double a = i * Math.PI / 3.0 + Math.PI / 6.0, c = Math.cos(a), s = Math.sin(a);
            double spike = r * (i % 2 == 0 ? 2.6 : 1.7);
            EffectMesh.vertex(b, x - s * 1.6, y + c * 1.6, 0, 0xFFFFFF, alpha);
            EffectMesh.vertex(b, x + c * spike, y + s * spike, 0, GREEN, 0);
            EffectMesh.vertex(b, x + s * 1.6, y - c * 1.6, 0, 0xFFFFFF, alpha);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /** Beam with the default shoulder and core colours. */
    static void beam(double x0, double y0, double z0, double x1, double y1, double z1,
                     double radius, int color, float alpha) {
        beam(x0, y0, z0, x1, y1, z1, radius, color, 0xFFB9D1, 0xFFF6FA, alpha);
    }

    /** Camera-facing beam strip between two points, with a bright core column. */
    static void beam(double x0, double y0, double z0, double x1, double y1, double z1,
                     double radius, int color, int shoulder, int core, float alpha) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0, length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero length would also divide by zero in the next steps.
        if (length <= 0 || alpha <= 0) return;
        GL11.glPushMatrix(); GL11.glTranslated(x0, y0, z0);
        double dot = dy / length; // (0,1,0) dot axis
        // Turns local +Y onto the beam axis: acos(dy / length) about (dz, 0, -dx), the cross
        // product of +Y with the axis. Near parallel that cross product vanishes, so the code
        // either skips the rotation or turns 180° about X for downward beams.
        if (Math.abs(dot) < 0.99999)
            GL11.glRotated(Math.toDegrees(Math.acos(dot)), dz, 0, -dx);
        else if (dy < 0) GL11.glRotated(180, 1, 0, 0);
        BEAM_VIEW.clear(); GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, BEAM_VIEW);
        // In the column-major matrix, entries 2 and 10 give eye depth for local X and Z, so
        // (m[10], -m[2]) has no depth and the strip turns across the view around its axis. When
        // looking straight down the beam this vector vanishes, and entries 0 and 8 give the local
        // direction with the most eye X.
        double sx = BEAM_VIEW.get(10), sz = -BEAM_VIEW.get(2), sl = Math.hypot(sx, sz);
        if (sl < 0.0001) { sx = BEAM_VIEW.get(0); sz = BEAM_VIEW.get(8); sl = Math.hypot(sx, sz); }
        sx /= sl; sz /= sl;
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUAD_STRIP, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < BEAM_OFFSETS.length; i++) {
            // Example: radius 2 spans ±12, with a core band of ±0.44 and a shoulder out to ±0.72.
            int rgb = Math.abs(BEAM_OFFSETS[i]) <= 0.22 ? core
                    : Math.abs(BEAM_OFFSETS[i]) <= 0.36 ? shoulder : color;
            double offset = radius * BEAM_OFFSETS[i];
            // Each offset adds a bottom and a top vertex, and the quad strip joins neighbouring
            // offsets.
            EffectMesh.vertex(b, sx * offset, 0, sz * offset, rgb, alpha * BEAM_ALPHA[i]);
            EffectMesh.vertex(b, sx * offset, length, sz * offset, rgb, alpha * BEAM_ALPHA[i]);
        }
        Tessellator.func_178181_a().func_78381_a();
        // Adds a column of radius 0.22 * radius in the core colour at 80% alpha over the strip.
        EffectMesh.column(0, 0, 0, length, radius * 0.22, core, alpha * 0.8F);
        GL11.glPopMatrix();
    }

    /** Black letterbox bars that fade in at the start and out at the end. */
    private void letterbox(double age) {
        // Fades in over the first 8 ticks and out from 288 to 300: at age 4, smooth(0.5) = 0.5, so
        // a height of 480 gives 20.4 px bars.
        double amount = RailgunCameraPath.smooth(age / 8.0)
                * (1.0 - RailgunCameraPath.smooth((age - 288.0) / 12.0));
        double bar = field_146295_m * 0.085 * amount;
        // Bars under half a pixel are skipped.
        if (bar < 0.5) return;
        // Opaque black needs normal blending; under additive blending black would add nothing.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int side = 0; side < 2; side++) {
            double y0 = side == 0 ? 0 : field_146295_m - bar, y1 = side == 0 ? bar : field_146295_m;
            EffectMesh.vertex(b, 0, y0, 0, 0, 1); EffectMesh.vertex(b, 0, y1, 0, 0, 1);
            EffectMesh.vertex(b, field_146294_l, y1, 0, 0, 1); EffectMesh.vertex(b, field_146294_l, y0, 0, 0, 1);
        }
        Tessellator.func_178181_a().func_78381_a();
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
    }

    /** Screen-space radial vignette. */
    private void vignette(float strength) {
        if (strength <= 0) return;
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        double cx = field_146294_l * 0.5, cy = field_146295_m * 0.5, inner = field_146295_m * 0.42;
        double outer = Math.hypot(field_146294_l, field_146295_m) * 0.62;
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < 64; i++) {
            // Scaling x by width over height stretches the ring into an ellipse matching the
            // screen's aspect.
            double ax = GLOW_COS[i] * field_146294_l / field_146295_m, ay = GLOW_SIN[i];
            double bx = GLOW_COS[i + 1] * field_146294_l / field_146295_m, by = GLOW_SIN[i + 1];
            EffectMesh.vertex(b, cx + ax * inner, cy + ay * inner, 0, 0, 0);
            // Each of the 64 segments is two triangles, transparent at 0.42 of the height and
            // reaching strength at 0.62 of the screen diagonal.
            EffectMesh.vertex(b, cx + ax * outer, cy + ay * outer, 0, 0x10503, strength);
            EffectMesh.vertex(b, cx + bx * outer, cy + by * outer, 0, 0x10503, strength);
            EffectMesh.vertex(b, cx + ax * inner, cy + ay * inner, 0, 0, 0);
            EffectMesh.vertex(b, cx + bx * outer, cy + by * outer, 0, 0x10503, strength);
            EffectMesh.vertex(b, cx + bx * inner, cy + by * inner, 0, 0, 0);
        }
        Tessellator.func_178181_a().func_78381_a();
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
    }

    /** Full-screen colour wash with alpha (impact flash, mirror lock flashes). */
    private void wash(int color, float alpha) {
        // Uses whatever blend mode is current, additive when called from overlay, so the wash
        // brightens.
        if (alpha <= 0) return;
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        EffectMesh.vertex(b, 0, 0, 0, color, alpha); EffectMesh.vertex(b, field_146294_l, 0, 0, color, alpha);
        EffectMesh.vertex(b, field_146294_l, field_146295_m, 0, color, alpha); EffectMesh.vertex(b, 0, field_146295_m, 0, color, alpha);
        Tessellator.func_178181_a().func_78381_a();
    }

    /** Triangle fan fading from `color` at the centre to transparent at radius r. */
    private static void glow(double x, double y, double r, int color, float alpha) {
        if (alpha <= 0) return;
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        // A fan built from 64 separate triangles, opaque at alpha in the centre and transparent at
        // the rim.
        for (int i = 0; i < 64; i++) {
            EffectMesh.vertex(b, x, y, 0, color, alpha);
            EffectMesh.vertex(b, x + GLOW_COS[i] * r, y + GLOW_SIN[i] * r, 0, color, 0);
            EffectMesh.vertex(b, x + GLOW_COS[i + 1] * r, y + GLOW_SIN[i + 1] * r, 0, color, 0);
        }
        Tessellator.func_178181_a().func_78381_a();
    }
}
