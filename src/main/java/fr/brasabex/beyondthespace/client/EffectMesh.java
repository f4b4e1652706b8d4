/*
 * Emits position/color effect shapes through the shared Tessellator buffer: each shape method
 * opens its own batch, feeds vertices through vertex and draws at once, so shapes are never merged
 * into one draw. Circle points come from cosine and sine tables filled once in the static block,
 * each with one extra entry that lands back on the first point so loops close the shape without
 * wrapping indices. vertex turns a packed 0xRRGGBB into channel floats through COLOR_CHANNELS.
 * glowRing, arc and billboard fade alpha outward from a bright core, and billboard reads the
 * current modelview matrix to face the camera.
 */
package fr.brasabex.beyondthespace.client;

import java.nio.FloatBuffer;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Immediate-mode position/color geometry builder for effects: lines, rings, glows,
 * billboards and crystals.
 */
final class EffectMesh
{
    private EffectMesh() {}

    /**
     * Channel lookup of i / 255, so 255 maps to 1.0 and 128 to about 0.502; vertex indexes it with
     * each masked 8-bit channel.
     */
    private static final float[] COLOR_CHANNELS = new float[256];
    /**
     * 96 segments plus an entry at 2π; ring reads all 97 to close its strip.
     */
    private static final double[] RING_COS = new double[97];
    private static final double[] RING_SIN = new double[97];
    /**
     * Same layout for column: 48 segments, 49 entries.
     */
    private static final double[] COLUMN_COS = new double[49];
    private static final double[] COLUMN_SIN = new double[49];
    /**
     * 128 steps of π/64 covering the full circle; billboard samples every fourth entry for 32
     * slices.
     */
    private static final double[] GLOW_RING_COS = new double[129];
    private static final double[] GLOW_RING_SIN = new double[129];
    /**
     * Eight 45-degree steps for the crystal's sides, the ninth entry closing the loop.
     */
    private static final double[] CRYSTAL_COS = new double[9];
    private static final double[] CRYSTAL_SIN = new double[9];
    /**
     * Band edges in units of width around the radius, paired by index with GLOW_OPACITY: seven
     * edges make six bands, with opacity peaking at offset 0. With radius 3 and width 0.5 the
     * edges fall at 1, 2, 2.75, 3, 3.25, 4 and 5.
     */
    private static final double[] GLOW_OFFSETS = { -4.0D, -2.0D, -0.5D, 0.0D,
                                                   0.5D,  2.0D,  4.0D };
    private static final float[] GLOW_OPACITY = { 0.0F, 0.08F, 0.4F, 1.0F,
                                                  0.4F, 0.08F, 0.0F };
    /**
     * Scratch matrix buffer reused by each billboard call and cleared before each read.
     */
    private static final FloatBuffer VIEW = BufferUtils.createFloatBuffer(16);

    static
    {
        for (int i = 0; i < COLOR_CHANNELS.length; i++) COLOR_CHANNELS[i] = i / 255.0F;
        for (int i = 0; i < RING_COS.length; i++)
        {
            final double a = Math.PI * 2.0D * i / 96.0D;
            RING_COS[i] = Math.cos(a);
            RING_SIN[i] = Math.sin(a);
        }
        for (int i = 0; i < COLUMN_COS.length; i++)
        {
            final double a = Math.PI * 2.0D * i / 48.0D;
            COLUMN_COS[i] = Math.cos(a);
            COLUMN_SIN[i] = Math.sin(a);
        }
        for (int i = 0; i < GLOW_RING_COS.length; i++)
        {
            final double a = Math.PI * i / 64.0D;
            GLOW_RING_COS[i] = Math.cos(a);
            GLOW_RING_SIN[i] = Math.sin(a);
        }
        for (int i = 0; i < CRYSTAL_COS.length; i++)
        {
            final double a = Math.PI * i / 4.0D;
            CRYSTAL_COS[i] = Math.cos(a);
            CRYSTAL_SIN[i] = Math.sin(a);
        }
    }

    /**
     * Only the low 24 bits of rgb are used; alpha is passed through as given.
     */
    static void vertex(BufferBuilder b, double x, double y, double z, int rgb, float a)
    {
        b.func_181662_b(x, y, z).func_181666_a(COLOR_CHANNELS[(rgb >> 16) & 255], COLOR_CHANNELS[(rgb >> 8) & 255],
            COLOR_CHANNELS[rgb & 255], a).func_181675_d();
    }

    /**
     * Opens and draws a whole batch for a single segment, so many lines mean many draws.
     */
    static void line(double x1, double y1, double z1, double x2, double y2, double z2,
        int rgb, float a)
    {
        final BufferBuilder t = Tessellator.func_178181_a().func_178180_c();
        t.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        vertex(t, x1, y1, z1, rgb, a);
        vertex(t, x2, y2, z2, rgb, a);
        Tessellator.func_178181_a().func_78381_a();
    }

    /** A flat annulus around the local Y axis; thickness is added radially outward. */
    static void ring(double cx, double cy, double cz, double radius, double thickness,
        int rgb, float a)
    {
        final BufferBuilder t = Tessellator.func_178181_a().func_178180_c();
        t.func_181668_a(GL11.GL_QUAD_STRIP, DefaultVertexFormats.field_181706_f);
        // 97 pairs of inner and outer vertices at height cy; the last pair repeats the first point
        // and closes the strip.
        for (int i = 0; i <= 96; i++)
        {
            final double co = RING_COS[i], si = RING_SIN[i];
            vertex(t, cx + co * radius, cy, cz + si * radius, rgb, a);
            vertex(t, cx + co * (radius + thickness), cy, cz + si * (radius + thickness), rgb, a);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /** A vertical faceted cylinder. */
    static void column(double cx, double cz, double yA, double yB, double radius,
        int rgb, float a)
    {
        final BufferBuilder t = Tessellator.func_178181_a().func_178180_c();
        t.func_181668_a(GL11.GL_QUAD_STRIP, DefaultVertexFormats.field_181706_f);
        // Each step adds a bottom and a top vertex at the same x and z, giving 48 side faces with
        // open ends.
        for (int i = 0; i <= 48; i++)
        {
            final double x = cx + COLUMN_COS[i] * radius;
            final double z = cz + COLUMN_SIN[i] * radius;
            vertex(t, x, yA, z, rgb, a);
            vertex(t, x, yB, z, rgb, a);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Full glow ring made of banded quads whose opacity peaks at the radius, with a
     * near-white core band.
     */
    static void glowRing(double cx, double cy, double cz, double radius, double width,
        int rgb, float a)
    {
        final BufferBuilder t = Tessellator.func_178181_a().func_178180_c();
        t.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        // Six bands of 128 quads each. Band 2 ends and band 3 starts at the radius, and both put
        // the near-white core color on that edge, so the core line is white from both sides while
        // all other edges use rgb.
        for (int band = 0; band < GLOW_OFFSETS.length - 1; band++)
        {
            // Radii clamp at 0 when a band would cross the center: radius 1 and width 0.5 give
            // max(0, 1 - 2) = 0 for the innermost edge.
            final double r0 = Math.max(0.0D, radius + GLOW_OFFSETS[band] * width);
            final double r1 = Math.max(0.0D, radius + GLOW_OFFSETS[band + 1] * width);
            final int c0 = band == 3 ? 0xFFF3F8 : rgb;
            final int c1 = band == 2 ? 0xFFF3F8 : rgb;
            final float a0Alpha = a * GLOW_OPACITY[band];
            final float a1Alpha = a * GLOW_OPACITY[band + 1];
            for (int i = 0; i < 128; i++)
            {
                final double co = GLOW_RING_COS[i], si = GLOW_RING_SIN[i];
                final double co1 = GLOW_RING_COS[i + 1], si1 = GLOW_RING_SIN[i + 1];
                vertex(t, cx + co * r0, cy, cz + si * r0, c0, a0Alpha);
                vertex(t, cx + co1 * r0, cy, cz + si1 * r0, c0, a0Alpha);
                vertex(t, cx + co1 * r1, cy, cz + si1 * r1, c1, a1Alpha);
                vertex(t, cx + co * r1, cy, cz + si * r1, c1, a1Alpha);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /** Arc variant of {@link #glowRing}, drawn from angle a0 to angle a1. */
    static void arc(double cx, double cy, double cz, double radius, double width,
        double a0, double a1, int rgb, float a)
    {
        // Unlike glowRing, zero alpha or an empty or reversed span draws nothing.
        if (a <= 0.0F || a1 <= a0) return;
        // About one segment per π/64 of span, at least 2: a span of π/2 gives 32 and a span of
        // 0.01 gives 2. The angles are arbitrary, so cos and sin are computed per vertex instead
        // of read from a table.
        final int segments = Math.max(2, (int) Math.ceil((a1 - a0) / (Math.PI / 64.0D)));
        final BufferBuilder t = Tessellator.func_178181_a().func_178180_c();
        t.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int band = 0; band < GLOW_OFFSETS.length - 1; band++)
        {
            final double r0 = Math.max(0.0D, radius + GLOW_OFFSETS[band] * width);
            final double r1 = Math.max(0.0D, radius + GLOW_OFFSETS[band + 1] * width);
            final int c0 = band == 3 ? 0xFFF3F8 : rgb;
            final int c1 = band == 2 ? 0xFFF3F8 : rgb;
            final float a0Alpha = a * GLOW_OPACITY[band];
            final float a1Alpha = a * GLOW_OPACITY[band + 1];
            for (int i = 0; i < segments; i++)
            {
                final double u0 = a0 + (a1 - a0) * i / segments;
                final double u1 = a0 + (a1 - a0) * (i + 1) / segments;
                final double c00 = Math.cos(u0), s00 = Math.sin(u0);
                final double c01 = Math.cos(u1), s01 = Math.sin(u1);
                vertex(t, cx + c00 * r0, cy, cz + s00 * r0, c0, a0Alpha);
                vertex(t, cx + c01 * r0, cy, cz + s01 * r0, c0, a0Alpha);
                vertex(t, cx + c01 * r1, cy, cz + s01 * r1, c1, a1Alpha);
                vertex(t, cx + c00 * r1, cy, cz + s00 * r1, c1, a1Alpha);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /** Camera-facing glow disc with a bright core, centered in world coordinates. */
    static void billboard(double cx, double cy, double cz, double radius, int rgb, float a)
    {
        if (a <= 0.0F || radius <= 0.0D) return;
        VIEW.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, VIEW);
        // In the column-major modelview matrix, elements 0, 4, 8 form its first row and 1, 5, 9
        // its second: the camera's right and up directions in model space. Normalizing removes any
        // scale, and a degenerate matrix draws nothing.
        double rx = VIEW.get(0), ry = VIEW.get(4), rz = VIEW.get(8);
        double ux = VIEW.get(1), uy = VIEW.get(5), uz = VIEW.get(9);
        double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (rl < 1.0e-6D || ul < 1.0e-6D) return;
        rx /= rl; ry /= rl; rz /= rl; ux /= ul; uy /= ul; uz /= ul;

        final BufferBuilder t = Tessellator.func_178181_a().func_178180_c();
        t.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        // The core spans 0.28 of the radius, 0.56 for radius 2, at three quarters of the alpha,
        // while the outer rim fades to alpha 0.
        final double coreRadius = radius * 0.28D;
        final float coreA = a * 0.75F;
        // Each of the 32 slices adds one core triangle from the white center plus two triangles
        // forming the quad from the core edge to the faded rim.
        for (int i = 0; i < 32; i++)
        {
            final double c = GLOW_RING_COS[i * 4], s = GLOW_RING_SIN[i * 4];
            final double c2 = GLOW_RING_COS[(i + 1) * 4],
                         s2 = GLOW_RING_SIN[(i + 1) * 4];
            final double wx = rx * c + ux * s, wy = ry * c + uy * s, wz = rz * c + uz * s;
            final double wx2 = rx * c2 + ux * s2, wy2 = ry * c2 + uy * s2,
                         wz2 = rz * c2 + uz * s2;
            vertex(t, cx, cy, cz, 0xFFFFFF, a);
            vertex(t, cx + wx * coreRadius, cy + wy * coreRadius, cz + wz * coreRadius,
                0xFFE6EE, coreA);
            vertex(t, cx + wx2 * coreRadius, cy + wy2 * coreRadius, cz + wz2 * coreRadius,
                0xFFE6EE, coreA);
            vertex(t, cx + wx * coreRadius, cy + wy * coreRadius, cz + wz * coreRadius,
                0xFFE6EE, coreA);
            vertex(t, cx + wx * radius, cy + wy * radius, cz + wz * radius, rgb, 0.0F);
            vertex(t, cx + wx2 * radius, cy + wy2 * radius, cz + wz2 * radius, rgb, 0.0F);
            vertex(t, cx + wx * coreRadius, cy + wy * coreRadius, cz + wz * coreRadius,
                0xFFE6EE, coreA);
            vertex(t, cx + wx2 * radius, cy + wy2 * radius, cz + wz2 * radius, rgb, 0.0F);
            vertex(t, cx + wx2 * coreRadius, cy + wy2 * coreRadius, cz + wz2 * coreRadius,
                0xFFE6EE, coreA);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /** Eight-sided faceted crystal standing on its lower tip. */
    static void crystal(double cx, double cy, double cz, double radius, double height,
        int rgb, float a)
    {
        final BufferBuilder t = Tessellator.func_178181_a().func_178180_c();
        t.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        // Each of the eight sides has an upper triangle to the apex at cy + height and a lower one
        // to the tip at cy, meeting at the girdle at 0.45 of the height, 0.9 for height 2. The
        // lower triangle lists its girdle points in reverse order so both triangles of a side wind
        // the same way, and the 0.75 and 0.55 alpha edges shade each facet.
        for (int i = 0; i < 8; i++)
        {
            final double c0 = CRYSTAL_COS[i], s0 = CRYSTAL_SIN[i];
            final double c1 = CRYSTAL_COS[i + 1], s1 = CRYSTAL_SIN[i + 1];
            vertex(t, cx, cy + height, cz, 0xFFFFFF, a);
            vertex(t, cx + c0 * radius, cy + height * 0.45D, cz + s0 * radius, rgb, a * 0.75F);
            vertex(t, cx + c1 * radius, cy + height * 0.45D, cz + s1 * radius, rgb, a * 0.55F);
            vertex(t, cx, cy, cz, rgb, a * 0.5F);
            vertex(t, cx + c1 * radius, cy + height * 0.45D, cz + s1 * radius, rgb, a * 0.55F);
            vertex(t, cx + c0 * radius, cy + height * 0.45D, cz + s0 * radius, rgb, a * 0.75F);
        }
        Tessellator.func_178181_a().func_78381_a();
    }
}
