/*
 * Loads a quad mesh grouped into 24-vertex parts when the class initializes, then derives a centre
 * for each part and a fixed shade for each quad. render first draws every quad opaquely, dimming
 * facet-tagged colours by glare and applying the per-quad shade. It then switches to additive
 * blending with depth writes off and calls emission. emission adds a travelling glow on the quad
 * that starts at vertex 8 of each facet part and a rotating pulse over lamp parts, both driven by
 * ageTicks and shifted by mirror.
 */
package fr.brasabex.beyondthespace.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** Tourelle de canon de Laplace uniquement composée de quads. */
public final class OrbitalRailgunModel {
    private static final int STRIDE = 5;
    /**
     * Vertex offset, within a part, of the four-vertex quad that lights up on facet parts.
     */
    private static final int DOWN_FACE = 8;
    private static final int FACET = 2;
    private static final int LAMP = 1;
    /**
     * Must stay declared before PART_CENTERS and FACE_SHADE, because their initializers read it in
     * textual order.
     */
    private static final float[] MESH = loadMesh();
    private static final float[][] PART_CENTERS = partCenters();
    private static final float[] FACE_SHADE = faceShades();
    /**
     * The colour that facet quads are mixed from at low glare.
     */
    private static final int UNLIT = 0x23403F;

    private OrbitalRailgunModel() {}

    public static void render(double ageTicks, double glare, int mirror) {
        glare = Math.max(0.0, Math.min(1.0, glare));
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthMask(true);
            BufferBuilder b =
                    Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            for (int i = 0; i < MESH.length; i += STRIDE) {
                int color = (int) MESH[i + 3];
                // A facet's colour moves from UNLIT toward its own colour: glare 0 goes 30% of the
                // way and glare 1 gives the full colour.
                if (MESH[i + 4] == FACET)
                    color = mix(UNLIT, color, 0.30 + 0.70 * glare);
                // i / 20 is the quad index, since each quad has four vertices of five floats.
                // Every shade is below 1, so the scaled channels stay within 0-255.
                float shade = FACE_SHADE[i / (STRIDE * 4)];
                color = ((int) (((color >> 16) & 255) * shade) << 16)
                        | ((int) (((color >> 8) & 255) * shade) << 8)
                        | (int) ((color & 255) * shade);
                EffectMesh.vertex(b, MESH[i], MESH[i + 1], MESH[i + 2],
                        color, 1.0F);
            }
            Tessellator.func_178181_a().func_78381_a();
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            GL11.glDepthMask(false);
            emission(ageTicks, glare, mirror);
        } finally {
            GL11.glPopAttrib();
            GL13.glActiveTexture(activeTexture);
        }
    }

    /**
     * Sets no GL state of its own: render turns on additive blending and turns off depth writes
     * before calling it, and any other caller must do the same. A part's kind is read from the tag
     * of its first vertex.
     */
    static void emission(double ageTicks, double glare, int mirror) {
        glare = Math.max(0.0, Math.min(1.0, glare));
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int part = 0; part < PART_CENTERS.length; part++) {
            int base = part * 24 * STRIDE;
            int flag = (int) MESH[base + 4];
            float[] center = PART_CENTERS[part];
            if (flag == FACET && glare > 0.0) {
                double r = Math.hypot(center[0], center[2]);
                // ripple runs from 0 to 1 as a wave that moves outward over time with radial
                // distance in the x-z plane, and mirror shifts its phase. With glare 1 and ripple
                // 1 the alpha is 1 and the colour 0xEAFFF3; with ripple 0 the alpha is 0.55 and
                // the colour 0x58F0A2.
                double ripple = 0.5 + 0.5 * Math.cos(
                        r * 0.42 - ageTicks * 0.35 + mirror * 1.05);
                float alpha = (float) (glare * (0.55 + 0.45 * ripple));
                int color = mix(0x58F0A2, 0xEAFFF3, glare * ripple);
                for (int v = 0; v < 4; v++) {
                    int i = base + (DOWN_FACE + v) * STRIDE;
                    EffectMesh.vertex(b, MESH[i], MESH[i + 1],
                            MESH[i + 2], color, alpha);
                }
            } else if (flag == LAMP) {
                // The fourth power narrows the positive half of the cosine into a short pulse that
                // sweeps around the vertical axis by angle. Alpha ranges from 0.30 to 1.0, and the
                // whole 24-vertex part is drawn again.
                double angle = Math.atan2(center[2], center[0]);
                double pulse = Math.pow(
                        Math.max(0.0, Math.cos(ageTicks * 0.25 - angle + mirror)), 4);
                float alpha = (float) (0.30 + 0.70 * pulse);
                for (int v = 0; v < 24; v++) {
                    int i = base + v * STRIDE;
                    EffectMesh.vertex(b, MESH[i], MESH[i + 1],
                            MESH[i + 2], 0xEFFFF6, alpha);
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    private static int mix(int from, int to, double t) {
        // Blends each channel linearly with t clamped to 0-1, then rounds. For example,
        // mix(0x000000, 0xFFFFFF, 0.5) gives 127.5 per channel, which rounds to 128, so the result
        // is 0x808080.
        t = Math.max(0.0, Math.min(1.0, t));
        int r = (int) Math.round(((from >> 16) & 255)
                + (((to >> 16) & 255) - ((from >> 16) & 255)) * t);
        int g = (int) Math.round(((from >> 8) & 255)
                + (((to >> 8) & 255) - ((from >> 8) & 255)) * t);
        int bl = (int) Math.round((from & 255)
                + ((to & 255) - (from & 255)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    private static float[][] partCenters() {
        // Each centre is the plain average of a part's 24 vertices, counting duplicates.
        float[][] centers = new float[MESH.length / (24 * STRIDE)][3];
        for (int part = 0; part < centers.length; part++) {
            for (int vertex = 0; vertex < 24; vertex++) {
                int index = (part * 24 + vertex) * STRIDE;
                for (int axis = 0; axis < 3; axis++)
                    centers[part][axis] += MESH[index + axis] / 24.0F;
            }
        }
        return centers;
    }

    private static float[] faceShades() {
        float[] shades = new float[MESH.length / (STRIDE * 4)];
        for (int face = 0; face < shades.length; face++) {
            int i = face * 4 * STRIDE;
            // The normal is the cross product of the edges from vertex 0 to vertices 1 and 3. Its
            // absolute cosine against a fixed direction maps to 0.88-1.0, so winding does not
            // matter. A normal along +y gives 0.88 + 0.12 * 0.80 = 0.976, and a degenerate quad
            // gets 1.
            double ax = MESH[i + STRIDE] - MESH[i];
            double ay = MESH[i + STRIDE + 1] - MESH[i + 1];
            double az = MESH[i + STRIDE + 2] - MESH[i + 2];
            double bx = MESH[i + 3 * STRIDE] - MESH[i];
            double by = MESH[i + 3 * STRIDE + 1] - MESH[i + 1];
            double bz = MESH[i + 3 * STRIDE + 2] - MESH[i + 2];
            double nx = ay * bz - az * by;
            double ny = az * bx - ax * bz;
            double nz = ax * by - ay * bx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            shades[face] = length == 0.0 ? 1.0F
                    : (float) (0.88 + 0.12
                    * Math.abs((nx * 0.35 + ny * 0.80 + nz * 0.48) / length));
        }
        return shades;
    }

    private static float[] loadMesh() {
        String path = "/assets/beyondthespace/models/orbital_railgun.mesh";
        InputStream stream =
                OrbitalRailgunModel.class.getResourceAsStream(path);
        // A missing resource fails before the stream is wrapped; any other problem surfaces as an
        // IOException and is wrapped below.
        if (stream == null)
            throw new IllegalStateException("Missing solar mirror mesh: " + path);
        try (DataInputStream input = new DataInputStream(stream)) {
            if (input.readInt() != 0x53524731)
                throw new IOException("Invalid solar mirror mesh header");
            int count = input.readInt();
            // The count must fill whole 24-vertex parts and be at most 100000.
            if (count <= 0 || count > 100_000 || count % 24 != 0)
                throw new IOException("Invalid solar mirror vertex count");
            float[] result = new float[count * STRIDE];
            for (int i = 0; i < result.length; i += STRIDE) {
                result[i] = input.readFloat();
                result[i + 1] = input.readFloat();
                result[i + 2] = input.readFloat();
                result[i + 3] = input.readInt();
                result[i + 4] = input.readUnsignedByte();
            }
            // Any byte after the last vertex causes the file to be rejected.
            if (input.read() != -1)
                throw new IOException("Trailing solar mirror mesh data");
            return result;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load solar mirror mesh",
                    exception);
        }
    }
}
