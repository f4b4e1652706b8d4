/*
 * Draws the untextured 2D overlays of the gravity-inversion cinematic: a vignette, speed lines,
 * and either slash streaks or a crater-and-shockwave impact frame. Each public method fades by a
 * value from GravityInversionVisuals, builds one batch of coloured triangles (a quad strip for the
 * vignette), and draws it. Each batch is wrapped in begin and end, which save and restore GL
 * state. Shapes come from a seeded random keyed by index and by age bucket, so the same seed and
 * age always yield the same picture. The art redraws only when the bucket changes.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.GravityInversionRules;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

final class GravityInversionImpactFrames {
    /**
     * Swapped as fill and stroke colours when an impact frame is negative.
     */
    private static final int INK = 0x07020b, PAPER = 0xfff4fc;
    private GravityInversionImpactFrames() {}

    static void draw(long seed, double age, int width, int height, double centreX, double centreY) {
        // Skipped entirely when the impact-frame alpha is zero or less.
        float a = (float) GravityInversionVisuals.impactFrame(age); if (a <= 0.0F) return;
        boolean negative = GravityInversionVisuals.impactNegative(age); int paper = negative ? PAPER : INK, ink = negative ? INK : PAPER;
        // The full-screen backdrop reaches at most 250 alpha, so a trace of the scene still shows
        // through.
        Gui.func_73734_a(0, 0, width, height, (int)(a * 250.0F) << 24 | paper);
        // The finally block restores GL state even if vertex building throws.
        begin(width, height); try {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c(); b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
            // The crater art replaces the slash streaks once age reaches IMPACT.
            if (age >= GravityInversionRules.IMPACT) collapse(b, seed, age, width, height, centreX, centreY, ink, paper, negative, a); else slash(b, seed, age, width, height, ink, a);
            Tessellator.func_178181_a().func_78381_a();
        } finally { end(); }
    }

    private static void collapse(BufferBuilder b, long seed, double age, int width, int height, double centreX, double centreY, int ink, int paper, boolean negative, float a) {
        // The key jumps by 997 every 1.5 age units, so crater edge and rays re-roll in steps. grow
        // rises from 0 to 1 over the first 6 units after IMPACT.
        int key = (int)((age - GravityInversionRules.IMPACT) / 1.5) * 997; double grow = Math.min(1.0, (age - GravityInversionRules.IMPACT) / 6.0);
        // Fills the screen from a slightly tilted line through centreY down to the bottom edge as
        // ground.
        quad(b, 0, centreY + height * 0.02, width, centreY - height * 0.01, width, height, 0, height, ink, a);
        // Example: height 480 gives a radius of 38.4 at grow 0 and 86.4 at grow 1.
        double radius = height * (0.08 + 0.10 * grow); int sectors = 64;
        // Jagged half-disc of the crater
        for (int i = 0; i < sectors; i++) { double start = Math.PI + Math.PI * i / sectors, end = Math.PI + Math.PI * (i + 1) / sectors;
            // Each sector's end radius uses the same key as the next sector's start radius, so
            // neighbouring wedges meet without gaps.
            double r0 = radius * (1.0 + random(seed, 100 + key + i) * 0.5), r1 = radius * (1.0 + random(seed, 100 + key + (i + 1) % sectors) * 0.5);
            // Angles from π to 2π have negative sines, so the dome rises above centreY; the 1.8
            // factor widens it horizontally.
            vertex(b, centreX, centreY, ink, a); vertex(b, centreX + Math.cos(start) * r0 * 1.8, centreY + Math.sin(start) * r0, ink, a); vertex(b, centreX + Math.cos(end) * r1 * 1.8, centreY + Math.sin(end) * r1, ink, a);
        }
        // Rays are jittered within their own slice of the upper half-circle. Negative frames use
        // fewer but longer rays.
        int rays = negative ? 30 : 44; for (int i = 0; i < rays; i++) { double angle = Math.PI + Math.PI * (i + random(seed, 300 + key + i)) / rays;
            double length = radius * (2.0 + random(seed, 500 + key + i) * (negative ? 6.0 : 4.5)), half = 0.008 + random(seed, 700 + key + i) * 0.020;
            // Each ray is a thin triangle: its base straddles 0.9 × radius, and its tip lies at
            // length along the ray angle.
            triangle(b, centreX, centreY, angle - half, radius * 0.9, angle, length, angle + half, radius * 0.9, ink, a * 0.9F); }
        // On both sides, nine paper-coloured spikes, 3 pixels tall at the base, point outward
        // along the ground line.
        for (int side = -1; side <= 1; side += 2) for (int i = 0; i < 9; i++) { double x = centreX + side * radius * (0.6 + i * 0.5), reach = x + side * width * (0.04 + random(seed, 900 + key + i) * 0.08), y = centreY + height * (0.005 + random(seed, 1100 + key + i + side) * 0.03); vertex(b, x, y - 1.5, paper, a); vertex(b, reach, y, paper, a); vertex(b, x, y + 1.5, paper, a); }
        // Falling debris with trails
        for (int i = 0; i < 9; i++) { double x = width * (0.08 + 0.84 * random(seed, 1300 + i)), y = centreY - height * (0.12 + 0.50 * random(seed, 1500 + i)) * (1.0 - 0.5 * grow), size = height * (0.025 + 0.05 * random(seed, 1700 + i)), rotate = (random(seed, 1900 + i) - 0.5) * 0.6, ux = Math.cos(rotate) * size, uy = Math.sin(rotate) * size; vertex(b, x - ux, y - uy, ink, a); vertex(b, x + ux, y + uy, ink, a); vertex(b, x - uy * 1.6, y + ux * 1.6, ink, a); vertex(b, x - size * 0.12, y - size * 0.2, ink, a * 0.8F); vertex(b, x + size * 0.12, y - size * 0.2, ink, a * 0.8F); vertex(b, x, y - size * (3.0 + 4.0 * random(seed, 2100 + i)), ink, 0.0F); }
    }

    private static void slash(BufferBuilder b, long seed, double age, int width, int height, int ink, float a) {
        // flip is clamped to at least 0 before keying. Between SLAM and IMPACT the streaks point
        // straight down (π/2 in screen coordinates). Otherwise the direction follows the flip's
        // gravity, with the horizontal sign alternating per flip.
        int flip = Math.max(0, GravityInversionRules.flip(age)); double angle = age >= GravityInversionRules.SLAM && age < GravityInversionRules.IMPACT ? Math.PI / 2.0 : Math.atan2(-GravityInversionRules.gravity(seed, flip)[1], (flip % 2 == 0 ? 1 : -1) * 0.8);
        double dx = Math.cos(angle), dy = Math.sin(angle), px = -dy, py = dx, span = Math.hypot(width, height);
        // Keys offset by flip × 61, so each flip gets a fresh set of 40 streaks.
        for (int i = 0; i < 40; i++) { double side = (random(seed, 2300 + flip * 61 + i) - 0.5) * span, position = (random(seed, 2500 + flip * 61 + i) - 0.5) * span * 0.6, length = span * (0.20 + 0.50 * random(seed, 2700 + flip * 61 + i)), width0 = 1.0 + random(seed, 2900 + flip * 61 + i) * 6.0;
            // Each streak has a base 2 × width0 wide across the direction and a transparent tip at
            // length along it.
            double cx = width * 0.5 + px * side + dx * position, cy = height * 0.5 + py * side + dy * position; vertex(b, cx - px * width0, cy - py * width0, ink, a); vertex(b, cx + px * width0, cy + py * width0, ink, a); vertex(b, cx + dx * length, cy + dy * length, ink, 0.0F); }
    }

    static void speedLines(long seed, double age, int width, int height) {
        // The key changes every 1.5 age units, moving all 70 lines at once.
        float a = (float) GravityInversionVisuals.speedLines(age); if (a <= 0.0F) return; boolean drop = age >= GravityInversionRules.SLAM; int key = (int)Math.floor(age / 1.5), color = drop ? 0xfff4fc : 0xffc8f2;
        // Additive blending is set after begin, so the popped attributes restore the usual blend
        // mode afterwards.
        begin(width, height); GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE); try { BufferBuilder b = Tessellator.func_178181_a().func_178180_c(); b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
            for (int i = 0; i < 70; i++) { int id = key * 131 + i; double x = random(seed, 4000 + id) * width, y = random(seed, 4200 + id) * height, length = height * (0.15 + 0.35 * random(seed, 4400 + id)), half = 0.6 + random(seed, 4600 + id) * 1.8;
                // The direction is the gravity vector flattened to 2D: horizontal size from x and
                // z, sign flipped on odd flips, vertical from -g[1], then scaled to unit length.
                double dx, dy; if (drop) { dx = 0.0; dy = 1.0; } else { double[] g = GravityInversionRules.gravity(seed, GravityInversionRules.flip(age)); double len = Math.hypot(g[0], g[2]); dx = len * (GravityInversionRules.flip(age) % 2 == 0 ? 1 : -1); dy = -g[1]; double norm = Math.hypot(dx, dy); dx /= norm; dy /= norm; }
                vertex(b, x - dy * half, y + dx * half, color, a * 0.5F); vertex(b, x + dy * half, y - dx * half, color, a * 0.5F); vertex(b, x + dx * length, y + dy * length, color, 0.0F); }
            Tessellator.func_178181_a().func_78381_a(); } finally { end(); }
    }

    static void vignette(double age, int width, int height) {
        // The outer-rim alpha is 0.35 plus hush.
        float a = (float) (0.35 + GravityInversionVisuals.hush(age)); double cx = width * 0.5, cy = height * 0.5;
        begin(width, height); try { BufferBuilder b = Tessellator.func_178181_a().func_178180_c(); b.func_181668_a(GL11.GL_QUAD_STRIP, DefaultVertexFormats.field_181706_f);
            // At hush 1 the stretch is 0.4, shrinking the clear centre.
            double stretch = 1.0 - GravityInversionVisuals.hush(age) * 0.6;
            // Index 64 repeats angle 0 to close the ring. Inner vertices at about 40% and 38% of
            // the screen are transparent, and outer ones at 78% carry the alpha, so darkness ramps
            // outward.
            for (int i = 0; i <= 64; i++) { double angle = Math.PI * 2.0 * i / 64.0, cosA = Math.cos(angle), sinA = Math.sin(angle); vertex(b, cx + cosA * width * 0.40 * stretch, cy + sinA * height * 0.38 * stretch, GravityInversionVisuals.VOID, 0.0F); vertex(b, cx + cosA * width * 0.78, cy + sinA * height * 0.78, GravityInversionVisuals.VOID, a); }
            Tessellator.func_178181_a().func_78381_a(); } finally { end(); }
    }

    // Saves all GL state and sets up an untextured screen-space projection for the overlays.
    private static void begin(int width, int height) { GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS); GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT); GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glPushMatrix(); GL11.glLoadIdentity(); GL11.glOrtho(0, width, height, 0, -1, 1); GL11.glMatrixMode(GL11.GL_MODELVIEW); GL11.glPushMatrix(); GL11.glLoadIdentity(); GL11.glDisable(GL11.GL_TEXTURE_2D); GL11.glDisable(GL11.GL_LIGHTING); GL11.glDisable(GL11.GL_FOG); GL11.glDisable(GL11.GL_DEPTH_TEST); GL11.glDisable(GL11.GL_ALPHA_TEST); GL11.glDisable(GL11.GL_CULL_FACE); GL11.glDepthMask(false); GL11.glEnable(GL11.GL_BLEND); GL11.glShadeModel(GL11.GL_SMOOTH); GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA); }
    /**
     * Pops in reverse of begin, so it must be paired with exactly one begin call.
     */
    private static void end() { GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glPopMatrix(); GL11.glMatrixMode(GL11.GL_MODELVIEW); GL11.glPopMatrix(); GL11.glPopClientAttrib(); GL11.glPopAttrib(); }
    private static void vertex(BufferBuilder b, double x, double y, int color, float a) { EffectMesh.vertex(b, x, y, 0.0, color, a); }
    private static void triangle(BufferBuilder b, double cx, double cy, double a0, double r0, double a1, double r1, double a2, double r2, int color, float a) { vertex(b, cx + Math.cos(a0) * r0, cy + Math.sin(a0) * r0, color, a); vertex(b, cx + Math.cos(a1) * r1, cy + Math.sin(a1) * r1, color, a); vertex(b, cx + Math.cos(a2) * r2, cy + Math.sin(a2) * r2, color, a); }
    /**
     * The batch is GL_TRIANGLES, so a quad is emitted as triangles 0-1-2 and 0-2-3.
     */
    private static void quad(BufferBuilder b, double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, int color, float a) { vertex(b, x0, y0, color, a); vertex(b, x1, y1, color, a); vertex(b, x2, y2, color, a); vertex(b, x0, y0, color, a); vertex(b, x2, y2, color, a); vertex(b, x3, y3, color, a); }
    /**
     * Deterministic for a given seed and key, which keeps frames stable from one render to the
     * next.
     */
    private static double random(long seed, int key) { return GravityInversionRules.unit(seed, key); }
}
