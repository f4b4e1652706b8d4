/*
 * Draws the full-screen 2D overlays of a supernova: an impact frame (blackout, jagged disc,
 * spikes, cut-in wedges and a cracked ring), converging speed lines, a horizontal lens streak and
 * an edge vignette. Each entry point reads its strength for the given age from SupernovaVisuals
 * and returns early when it is zero or less. Drawing runs inside begin and end, which push GL
 * state, set a y-down screen projection and restore it in a finally block. Shape variation comes
 * from SupernovaVisuals.random(seed, key), with separate key ranges per element, so one seed gives
 * the same shapes every frame.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.SupernovaTiming;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

final class SupernovaImpactFrames {
    /**
     * Plain RGB values; callers OR an alpha byte into bits 24 to 31 before drawing rectangles.
     */
    private static final int INK = 0x02040A;
    private static final int PAPER = 0xF5FAFF;

    private SupernovaImpactFrames() {
    }

    static void draw(long seed, double age, int width, int height) {
        double blackout = SupernovaVisuals.impactBlackout(age);
        if (blackout > 0) {
            // A blackout of 1 gives alpha 235. It is drawn with the GUI rectangle helper before
            // begin, so it runs outside the pushed GL state.
            Gui.func_73734_a(0, 0, width, height, ((int) (blackout * 235) << 24) | INK);
        }
        float alpha = (float) SupernovaVisuals.impactFrame(age);
        if (alpha <= 0) return;

        // Swapping ground and ink lets the frame alternate between dark-on-light and
        // light-on-dark.
        boolean negative = SupernovaVisuals.impactNegative(age);
        int ground = negative ? PAPER : INK;
        int ink = negative ? INK : PAPER;
        Gui.func_73734_a(0, 0, width, height, ((int) (alpha * 250) << 24) | ground);
        begin(width, height, false);
        try {
            // t eases the time since DETONATE over 2.6 age units and grows both the disc and the
            // ring.
            double t = SupernovaVisuals.smooth((age - SupernovaTiming.DETONATE) / 2.6);
            // The salt shifts every random key, so negative and positive frames draw different
            // shapes from the same seed.
            int salt = negative ? 0 : 900;
            double cx = width * 0.5;
            double cy = height * 0.5;
            // Example: height 480, negative, t 0 gives radius 33.6; positive with t 1 gives 0.19 *
            // 480 = 91.2.
            double radius = height * (negative ? 0.07 + t * 0.05 : 0.11 + t * 0.08);
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
            // A fan of 96 wedges from the centre, each rim point pushed out by up to 28%. The
            // modulo makes the last wedge reuse the first key, so the outline closes without a
            // seam.
            for (int i = 0; i < 96; i++) {
                double a = Math.PI * 2 * i / 96;
                double next = Math.PI * 2 * (i + 1) / 96;
                double r0 = radius * (1 + SupernovaVisuals.random(seed, 6100 + salt + i) * 0.28);
                double r1 = radius * (1 + SupernovaVisuals.random(seed, 6100 + salt + ((i + 1) % 96)) * 0.28);
                EffectMesh.vertex(b, cx, cy, 0, ink, alpha);
                EffectMesh.vertex(b, cx + Math.cos(a) * r0, cy + Math.sin(a) * r0, 0, ink, alpha);
                EffectMesh.vertex(b, cx + Math.cos(next) * r1, cy + Math.sin(next) * r1, 0, ink, alpha);
            }
            int rays = negative ? 34 : 56;
            for (int i = 0; i < rays; i++) {
                // Rays are evenly spaced with up to 0.09 rad of jitter. Their base sits at 0.9
                // radius, inside the disc, so no gap shows at the root.
                double a = Math.PI * 2 * i / rays + SupernovaVisuals.random(seed, 6300 + salt + i) * 0.09;
                double reach = radius * (negative
                        ? 2.2 + SupernovaVisuals.random(seed, 6500 + salt + i) * 5.5
                        : 1.6 + SupernovaVisuals.random(seed, 6500 + salt + i) * 3.6);
                // halfWidth is an angle in radians, so spikes widen with distance from the centre.
                double halfWidth = (negative ? 0.012 : 0.006) + SupernovaVisuals.random(seed, 6700 + salt + i) * 0.022;
                triangle(b, cx, cy, a - halfWidth, radius * 0.9, a, reach, a + halfWidth, radius * 0.9, ink, alpha * 0.9f);
            }
            if (!negative) crackedRing(b, seed, cx, cy, radius * (2.3 + t * 0.9), radius * 0.05, alpha);
            // The first batch is flushed before the second so the ground-coloured wedges draw on
            // top of the ink disc.
            Tessellator.func_178181_a().func_78381_a();

            b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
            for (int i = 0; i < 15; i++) {
                double a = Math.PI * 2 * i / 15 + SupernovaVisuals.random(seed, 6900 + salt + i) * 0.23;
                double root = radius * (0.38 + SupernovaVisuals.random(seed, 7100 + salt + i) * 0.36);
                // Each wedge has its base outside the disc at 1.3 radius and its tip inside at
                // root, skewed 0.10 rad, cutting a notch into the disc.
                triangle(b, cx, cy, a - 0.035, radius * 1.3, a + 0.10, root, a + 0.045, radius * 1.3, ground, alpha);
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            end();
        }
    }

    private static void crackedRing(BufferBuilder b, long seed, double cx, double cy, double radius, double width, float alpha) {
        for (int i = 0; i < 72; i++) {
            // Segments whose random value falls below 0.28 are skipped, leaving gaps. These keys
            // are not salted, because only the positive frame draws the ring.
            if (SupernovaVisuals.random(seed, 7300 + i) < 0.28) continue;
            double a = Math.PI * 2 * i / 72;
            // Spanning i to i + 0.8 covers 80% of each 5 degree step, so even adjacent segments
            // are split by a thin crack.
            double next = Math.PI * 2 * (i + 0.8) / 72;
            double w = width * (0.4 + SupernovaVisuals.random(seed, 7500 + i) * 1.6);
            // Each segment's radius drifts by up to plus or minus 4%.
            double r = radius * (1 + (SupernovaVisuals.random(seed, 7700 + i) - 0.5) * 0.08);
            quad(b,
                    cx + Math.cos(a) * (r - w), cy + Math.sin(a) * (r - w),
                    cx + Math.cos(a) * (r + w), cy + Math.sin(a) * (r + w),
                    cx + Math.cos(next) * (r + w), cy + Math.sin(next) * (r + w),
                    cx + Math.cos(next) * (r - w), cy + Math.sin(next) * (r - w),
                    PAPER, alpha * 0.85f);
        }
    }

    static void focusLines(long seed, double age, int width, int height) {
        float alpha = (float) SupernovaVisuals.focusLines(age);
        if (alpha <= 0) return;
        boolean gather = age < SupernovaTiming.DETONATE;
        // cel changes every 1.5 age units. Keys use cel * 131 + i, so the whole set of 84 lines
        // re-rolls once per cel, and the ranges of consecutive cels never overlap.
        int cel = (int) Math.floor(age / 1.5);
        int color = gather ? 0xCFE6FF : INK;
        double cx = width * 0.5, cy = height * 0.5;
        // 0.55 of the diagonal lies past the corners, which are 0.5 of the diagonal from the
        // centre.
        double outer = Math.hypot(width, height) * 0.55;
        // While gathering, inhale 0 gives an inner radius of 0.45 height and inhale 1 gives 0.20,
        // so the lines close in as inhale rises.
        double inner = height * (gather ? 0.20 + (1 - SupernovaVisuals.inhale(age)) * 0.25 : 0.30);
        begin(width, height, gather);
        try {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
            for (int i = 0; i < 84; i++) {
                int key = cel * 131 + i;
                double a = SupernovaVisuals.random(seed, 9000 + key) * Math.PI * 2;
                double start = inner * (1 + SupernovaVisuals.random(seed, 9200 + key) * 0.9);
                double half = (gather ? 0.004 : 0.007) + SupernovaVisuals.random(seed, 9400 + key) * 0.012;
                float a0 = alpha * (gather ? 0.55f : 0.62f);
                // The inner tip has alpha 0, so each line fades in toward the screen edge.
                EffectMesh.vertex(b, cx + Math.cos(a) * start, cy + Math.sin(a) * start, 0, color, 0);
                EffectMesh.vertex(b, cx + Math.cos(a - half) * outer, cy + Math.sin(a - half) * outer, 0, color, a0);
                EffectMesh.vertex(b, cx + Math.cos(a + half) * outer, cy + Math.sin(a + half) * outer, 0, color, a0);
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            end();
        }
    }

    static void lensStreak(double age, int width, int height) {
        float alpha = (float) SupernovaVisuals.lensStreak(age);
        if (alpha <= 0) return;
        double cy = height * 0.5;
        begin(width, height, true);
        try {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            // Three bands are layered from wide and faint to narrow and bright.
            band(b, width, cy, height * 0.050, 0x6FB8FF, alpha * 0.45f);
            band(b, width, cy, height * 0.012, 0xDDF1FF, alpha * 0.9f);
            band(b, width, cy, height * 0.003, 0xFFFFFF, alpha);
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            end();
        }
    }

    static void vignette(double age, int width, int height) {
        float alpha = (float) SupernovaVisuals.vignette(age);
        if (alpha <= 0) return;
        double cx = width * 0.5, cy = height * 0.5;
        begin(width, height, false);
        try {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            // The quad strip joins an inner ellipse at alpha 0 to an outer one at full alpha.
            // Looping to i = 64 repeats angle 0 and closes the ring.
            b.func_181668_a(GL11.GL_QUAD_STRIP, DefaultVertexFormats.field_181706_f);
            // A higher inhale shrinks the clear centre by up to 35%.
            double squeeze = 1 - SupernovaVisuals.inhale(age) * 0.35;
            for (int i = 0; i <= 64; i++) {
                double a = Math.PI * 2 * i / 64;
                double c = Math.cos(a), s = Math.sin(a);
                EffectMesh.vertex(b, cx + c * width * 0.36 * squeeze, cy + s * height * 0.34 * squeeze, 0, INK, 0);
                // At 45 degrees the outer point sits 0.537 width from the centre, so the ring
                // reaches past the screen corners.
                EffectMesh.vertex(b, cx + c * width * 0.76, cy + s * height * 0.76, 0, INK, alpha);
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            end();
        }
    }

    /**
     * Each of the 4 segments emits two quads, one above and one below cy. Alpha is carried only on
     * the centre line and scaled by fade, so it is zero at both screen edges and at the band's top
     * and bottom.
     */
    private static void band(BufferBuilder b, int width, double cy, double half, int color, float alpha) {
        double[] xs = {0, width * 0.20, width * 0.50, width * 0.80, width};
        float[] fade = {0, 0.55f, 1, 0.55f, 0};
        for (int i = 0; i < 4; i++) {
            EffectMesh.vertex(b, xs[i], cy - half, 0, color, 0);
            EffectMesh.vertex(b, xs[i], cy, 0, color, alpha * fade[i]);
            EffectMesh.vertex(b, xs[i + 1], cy, 0, color, alpha * fade[i + 1]);
            EffectMesh.vertex(b, xs[i + 1], cy - half, 0, color, 0);
            EffectMesh.vertex(b, xs[i], cy, 0, color, alpha * fade[i]);
            EffectMesh.vertex(b, xs[i], cy + half, 0, color, 0);
            EffectMesh.vertex(b, xs[i + 1], cy + half, 0, color, 0);
            EffectMesh.vertex(b, xs[i + 1], cy, 0, color, alpha * fade[i + 1]);
        }
    }

    /**
     * The attribute push saves the enable flags, blend function, depth mask and shade model for
     * end to restore. glOrtho with top 0 and bottom height gives y-down GUI pixel coordinates.
     * Additive blending adds light instead of covering what is behind.
     */
    private static void begin(int width, int height, boolean additive) {
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glOrtho(0, width, height, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_FOG);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, additive ? GL11.GL_ONE : GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Pops happen in the reverse order of begin's pushes. Popping the attributes also restores the
     * matrix mode that was active before begin.
     */
    private static void end() {
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPopMatrix();
        GL11.glPopClientAttrib();
        GL11.glPopAttrib();
    }

    /**
     * Points are given in polar form (angle, radius) around x, y.
     */
    private static void triangle(BufferBuilder b, double x, double y, double a, double r0, double c, double r1, double d, double r2, int color, float alpha) {
        EffectMesh.vertex(b, x + Math.cos(a) * r0, y + Math.sin(a) * r0, 0, color, alpha);
        EffectMesh.vertex(b, x + Math.cos(c) * r1, y + Math.sin(c) * r1, 0, color, alpha);
        EffectMesh.vertex(b, x + Math.cos(d) * r2, y + Math.sin(d) * r2, 0, color, alpha);
    }

    /**
     * The quad is split into triangles 0-1-2 and 0-2-3 because the batches are built in
     * GL_TRIANGLES mode.
     */
    private static void quad(BufferBuilder b, double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, int color, float alpha) {
        EffectMesh.vertex(b, x0, y0, 0, color, alpha);
        EffectMesh.vertex(b, x1, y1, 0, color, alpha);
        EffectMesh.vertex(b, x2, y2, 0, color, alpha);
        EffectMesh.vertex(b, x0, y0, 0, color, alpha);
        EffectMesh.vertex(b, x2, y2, 0, color, alpha);
        EffectMesh.vertex(b, x3, y3, 0, color, alpha);
    }
}
