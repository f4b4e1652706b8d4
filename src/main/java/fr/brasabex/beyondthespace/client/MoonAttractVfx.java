/*
 * Draws camera-facing textured quads for the moon-attraction effects, using one of three textures.
 * A caller builds a Sprites batch, which snapshots the current modelview matrix when it is
 * constructed, adds particles in world coordinates, then calls draw once. draw sorts the batch
 * when needed, saves GL state, sends every quad in one tessellator pass and restores the state in
 * a finally block. glow is a shortcut that does all of this for a single additive sprite.
 */
package fr.brasabex.beyondthespace.client;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

final class MoonAttractVfx {
    static final ResourceLocation SMOKE = texture("smoke");
    static final ResourceLocation FIRE = texture("fire");
    static final ResourceLocation GLOW = texture("glow");

    private MoonAttractVfx() {}

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("beyondthespace",
                "textures/cinema/moon_" + name + ".png");
    }

    static void glow(double x, double y, double z, double radius,
                     int color, float alpha) {
        glow(x, y, z, radius, color, alpha, false);
    }

    static void glow(double x, double y, double z, double radius,
                     int color, float alpha, boolean scaledView) {
        if (alpha <= 0.0F) return;
        Sprites sprites = new Sprites(GLOW, true, scaledView);
        sprites.add(x, y, z, radius, radius, 0.0, color, alpha, 0);
        sprites.draw();
    }

    static final class Sprites {
        /**
         * Sorts by stored view-space depth in ascending order; with the camera looking down
         * negative z, the farthest particles come first, which gives back-to-front order for alpha
         * blending.
         */
        private static final Comparator<double[]> DEPTH_ORDER =
                Comparator.comparingDouble(p -> p[9]);
        private final ResourceLocation texture;
        private final boolean additive;
        private final List<double[]> particles = new ArrayList<>();
        private final FloatBuffer matrix =
                BufferUtils.createFloatBuffer(16);

        Sprites(ResourceLocation texture, boolean additive) {
            this(texture, additive, false);
        }

        Sprites(ResourceLocation texture, boolean additive,
                boolean scaledView) {
            this.texture = texture;
            this.additive = additive;
            // The modelview is read here rather than in draw, so every added particle is
            // billboarded and depth-sorted against the view that was current at construction.
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrix);
            // Rows 0 and 1 of the upper 3x3 block (element row + 4 * column in column-major order)
            // are the view's right and up axes in world space. Dividing them by their length
            // removes any scale, so radii stay in world units, and the 1.0E-6 floor avoids
            // dividing by zero.
            if (scaledView) {
                for (int row = 0; row < 2; row++) {
                    double length = Math.sqrt(
                            matrix.get(row) * matrix.get(row)
                            + matrix.get(row + 4) * matrix.get(row + 4)
                            + matrix.get(row + 8) * matrix.get(row + 8));
                    for (int column = 0; column < 3; column++) {
                        int index = row + column * 4;
                        matrix.put(index, (float) (matrix.get(index)
                                / Math.max(1.0E-6, length)));
                    }
                }
            }
        }

        void add(double x, double y, double z, double rx, double ry,
                 double rotation, int color, float alpha, int tile) {
            // Particles with no opacity or a non-positive radius are dropped, and depth is the
            // view-space z of the point. Record layout: position 0-2, radii 3-4, rotation 5,
            // packed RGB 6, alpha capped at 1 in 7, tile 0-3 in 8, depth in 9.
            if (alpha <= 0.0F || rx <= 0.0 || ry <= 0.0) return;
            double depth = matrix.get(2) * x + matrix.get(6) * y
                    + matrix.get(10) * z + matrix.get(14);
            particles.add(new double[]{x, y, z, rx, ry, rotation, color,
                    Math.min(1.0F, alpha), tile & 3, depth});
        }

        void draw() {
            if (particles.isEmpty()) return;
            // Additive blending gives the same result in any order, so only alpha-blended batches
            // are sorted.
            if (!additive) particles.sort(DEPTH_ORDER);
            // The active unit, the matrix mode and unit 0's texture binding are read here and set
            // back explicitly in finally, alongside the attribute stack pushes.
            int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
            GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
            int binding =
                    GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            // The texture matrix is pushed and reset to identity so a leftover transform cannot
            // shift the quadrant coordinates.
            GL11.glMatrixMode(GL11.GL_TEXTURE);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            try {
                Minecraft.func_71410_x().func_110434_K()
                        .func_110577_a(texture);
                // Linear filtering with edge clamping applies to the bound texture, and unit 1 is
                // switched off so only unit 0 modulates the vertex colour.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL13.glActiveTexture(GL13.GL_TEXTURE1);
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                GL11.glTexEnvi(GL11.GL_TEXTURE_ENV,
                        GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                GL11.glDisable(GL11.GL_LIGHTING);
                GL11.glDisable(GL11.GL_FOG);
                GL11.glDisable(GL11.GL_ALPHA_TEST);
                GL11.glDisable(GL11.GL_CULL_FACE);
                // The depth test stays on so nearer geometry hides sprites, but depth writes are
                // off so overlapping sprites never cut each other out.
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthMask(false);
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA,
                        additive ? GL11.GL_ONE
                                : GL11.GL_ONE_MINUS_SRC_ALPHA);
                BufferBuilder b = Tessellator.func_178181_a()
                        .func_178180_c();
                b.func_181668_a(GL11.GL_QUADS,
                        DefaultVertexFormats.field_181709_i);
                for (double[] p : particles) {
                    double c = Math.cos(p[5]);
                    double s = Math.sin(p[5]);
                    // u is the camera's right axis and v its up axis, both turned by the rotation
                    // angle and scaled by rx and ry, so each quad faces the view. With rotation 0,
                    // u is row 0 times rx and v is row 1 times ry.
                    double ux = (matrix.get(0) * c
                            + matrix.get(1) * s) * p[3];
                    double uy = (matrix.get(4) * c
                            + matrix.get(5) * s) * p[3];
                    double uz = (matrix.get(8) * c
                            + matrix.get(9) * s) * p[3];
                    double vx = (-matrix.get(0) * s
                            + matrix.get(1) * c) * p[4];
                    double vy = (-matrix.get(4) * s
                            + matrix.get(5) * c) * p[4];
                    double vz = (-matrix.get(8) * s
                            + matrix.get(9) * c) * p[4];
                    // The tile picks a quarter of the texture: tile 0 starts at (0, 0), 1 at (0.5,
                    // 0), 2 at (0, 0.5) and 3 at (0.5, 0.5).
                    double u = (int) p[8] % 2 * 0.5;
                    double v = (int) p[8] / 2 * 0.5;
                    vertex(b, p, -ux + vx, -uy + vy, -uz + vz, u, v);
                    vertex(b, p, -ux - vx, -uy - vy, -uz - vz, u, v + 0.5);
                    vertex(b, p, ux - vx, uy - vy, uz - vz, u + 0.5, v + 0.5);
                    vertex(b, p, ux + vx, uy + vy, uz + vz, u + 0.5, v);
                }
                Tessellator.func_178181_a().func_78381_a();
            } finally {
                // State is restored in reverse order of saving, and this runs even if binding or
                // drawing throws.
                GlStateManager.func_179144_i(binding);
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                GL11.glPopMatrix();
                GlStateManager.func_179138_g(activeTexture);
                GL11.glMatrixMode(matrixMode);
                GL11.glPopClientAttrib();
                GL11.glPopAttrib();
                GlStateManager.func_179117_G();
            }
        }

        private void vertex(BufferBuilder b, double[] p,
                            double dx, double dy, double dz,
                            double u, double v) {
            // The colour was stored as a double and is unpacked as 0xRRGGBB; for 0xFF8000 the
            // channels are 1.0, about 0.502 and 0.
            int rgb = (int) p[6];
            b.func_181662_b(p[0] + dx, p[1] + dy, p[2] + dz).func_187315_a(u, v)
                    .func_181666_a((rgb >> 16 & 255) / 255.0F,
                            (rgb >> 8 & 255) / 255.0F,
                            (rgb & 255) / 255.0F, (float) p[7])
                    .func_181675_d();
        }
    }
}
