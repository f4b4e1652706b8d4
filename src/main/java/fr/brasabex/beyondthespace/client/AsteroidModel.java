/*
 * Builds a lumpy, cratered asteroid mesh once when the class loads, then draws it with OpenGL
 * through Minecraft's tessellator. The static initializer calls build, which fills the vertex,
 * normal, albedo and index tables and stores the largest vertex radius. rotation, lowestOffset,
 * extent and draw all use the same spin about SPIN_AXIS, so the shape the queries measure is the
 * shape that gets drawn. draw runs either a colour pass (texture times per-vertex lighting) or an
 * emission pass (only heated triangles on the face pointing along the direction of travel). Both
 * prepareTextures and draw record GL state first and restore it in a finally block.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AsteroidPullerTiming;
import fr.brasabex.beyondthespace.api.AsteroidTrajectory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

final class AsteroidModel {
    /**
     * Unit axis used both by the matrix in rotation and by glRotated in draw, so the queries match
     * the drawn pose.
     */
    static final double[] SPIN_AXIS = normalize(0.32, 1.00, 0.18);
    private static final double SPIN_OFFSET = 1.1;
    /**
     * World-space unit light direction; draw rotates it into model space instead of rotating every
     * normal.
     */
    static final double[] SUN = normalize(0.30, 0.50, 0.81);

    /**
     * The grid is (LON+1)*(LAT+1) = 145*73 = 10585 vertices. The extra column repeats the
     * azimuth-0 column so texture u can run past the seam without wrapping back.
     */
    private static final int LON = 144;
    private static final int LAT = 72;
    /**
     * Ellipsoid semi-axis ratios; build multiplies them by a base radius of 80.
     */
    private static final double AXIS_X = 1.32;
    private static final double AXIS_Y = 0.86;
    private static final double AXIS_Z = 1.00;
    private static final double TAU = Math.PI * 2.0;
    private static final ResourceLocation REGOLITH =
        new ResourceLocation("beyondthespace", "textures/cinema/moon_regolith.png");
    private static final double[][] VERTICES = new double[(LON + 1) * (LAT + 1)][3];
    private static final double[][] NORMALS = new double[VERTICES.length][3];
    private static final int[] ALBEDO = new int[VERTICES.length];
    /**
     * Each quad gives two triangles, but the top row skips its first and the bottom row its
     * second, so each column has 2*(LAT-1) triangles. That gives 144*71*6 = 61344 indices.
     */
    private static final int[] INDICES = new int[LON * (LAT - 1) * 6];
    /**
     * Largest distance of any vertex from the origin, returned by build.
     */
    static final double MAX_RADIUS;

    static { MAX_RADIUS = build(); }

    private AsteroidModel() {}
    /**
     * Calling this forces the static initializer, and so build, to run if it has not run yet.
     */
    static void prepare() {}
    /**
     * Records the active texture unit and the unit-0 binding before the loop, and hands both back
     * to GlStateManager in finally, so the texture calls leave the caller's bindings as they were.
     */
    static void prepareTextures() {
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
        int textureUnit0Binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try { for (ResourceLocation texture : new ResourceLocation[]{REGOLITH, MoonAttractVfx.GLOW, MoonAttractVfx.SMOKE, MoonAttractVfx.FIRE})
                Minecraft.func_71410_x().func_110434_K().func_110577_a(texture); }
        finally { GlStateManager.func_179144_i(textureUnit0Binding); GlStateManager.func_179138_g(activeTexture); }
    }

    /** Spin angle from the trajectory, shifted by a fixed offset. */
    static double angle(double age) { return AsteroidTrajectory.spin(age) + SPIN_OFFSET; }

    /**
     * Axis-angle (Rodrigues) matrix, stored row-major as 3x3. Row 1 (r[3..5]) gives a point's
     * world y, which lowestOffset and the sky term in draw rely on.
     */
    static double[] rotation(double age) {
        double angle = angle(age), cos = Math.cos(angle), sin = Math.sin(angle), t = 1 - cos;
        double x = SPIN_AXIS[0], y = SPIN_AXIS[1], z = SPIN_AXIS[2];
        return new double[]{
            t * x * x + cos, t * x * y - sin * z, t * x * z + sin * y,
            t * x * y + sin * z, t * y * y + cos, t * y * z - sin * x,
            t * x * z - sin * y, t * y * z + sin * x, t * z * z + cos};
    }

    /**
     * Lowest world y of the rotated mesh. Because low starts at 0, the result is never positive; a
     * lowest vertex at y = -70 returns -70.
     */
    static double lowestOffset(double age) {
        double[] r = rotation(age);
        double low = 0;
        for (double[] v : VERTICES) low = Math.min(low, r[3] * v[0] + r[4] * v[1] + r[5] * v[2]);
        return low;
    }

    /** Maximum extent of the rotated vertices along the given direction. */
    static double extent(double age, double screenX, double screenY, double screenZ) {
        double[] r = rotation(age);
        // Starting at 0 keeps the result non-negative. The direction is not normalised, so the
        // result scales with its length.
        double best = 0;
        for (double[] v : VERTICES) {
            double x = r[0] * v[0] + r[1] * v[1] + r[2] * v[2];
            double y = r[3] * v[0] + r[4] * v[1] + r[5] * v[2];
            double z = r[6] * v[0] + r[7] * v[1] + r[8] * v[2];
            best = Math.max(best, x * screenX + y * screenY + z * screenZ);
        }
        return best;
    }

    /**
     * heat scales the glow; scale is applied uniformly after the spin. Emission with heat at or
     * below .02 would emit nothing, so it returns before touching GL.
     */
    static void draw(double age, double heat, double scale, boolean emission) {
        if (emission && heat <= .02) return;
        // Velocity is sampled no later than IMPACT, so after impact the glowing face stays fixed
        // on the impact-time heading.
        double[] r = rotation(age), v = AsteroidTrajectory.velocity(Math.min(age, AsteroidPullerTiming.IMPACT));
        double speed = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A near-zero speed would divide by almost nothing, so the heading falls back to straight
        // down.
        double[] heading = speed < 1.0E-6 ? new double[]{0, -1, 0}
            : new double[]{v[0] / speed, v[1] / speed, v[2] / speed};
        // Multiplying by the transpose, the inverse of the rotation, brings the sun and heading
        // into model space. This lets the unrotated NORMALS be compared directly while GL applies
        // the spin.
        double sunX = r[0] * SUN[0] + r[3] * SUN[1] + r[6] * SUN[2];
        double sunY = r[1] * SUN[0] + r[4] * SUN[1] + r[7] * SUN[2];
        double sunZ = r[2] * SUN[0] + r[5] * SUN[1] + r[8] * SUN[2];
        double leadX = r[0] * heading[0] + r[3] * heading[1] + r[6] * heading[2];
        double leadY = r[1] * heading[0] + r[4] * heading[1] + r[7] * heading[2];
        double leadZ = r[2] * heading[0] + r[5] * heading[1] + r[8] * heading[2];

        // The attribute stacks, the matrix push and the recorded texture state are all undone in
        // finally, in reverse order, even if drawing throws.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS); GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
        int textureUnit0Binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glPushMatrix();
        try {
            // Same angle and axis as rotation(), so the drawn pose matches what lowestOffset and
            // extent report.
            GL11.glRotated(Math.toDegrees(angle(age)), SPIN_AXIS[0], SPIN_AXIS[1], SPIN_AXIS[2]);
            if (scale != 1) GL11.glScaled(scale, scale, scale);
            GravitonLanceModel.state(emission);
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            int[] colors = new int[VERTICES.length]; float[] glow = new float[VERTICES.length];
            for (int index = 0; index < VERTICES.length; index++) {
                double[] n = NORMALS[index];
                // Only normals facing more than .10 along the heading glow, ramping to full at 1.
                // A dot of .55 gives smooth(.5) = .5.
                double exposure = smooth((n[0] * leadX + n[1] * leadY + n[2] * leadZ - .10) / .90);
                glow[index] = (float) (heat * exposure);
                // The emission pass needs only glow, so lighting and colours are skipped.
                if (emission) continue;

                double sun = Math.max(0, n[0] * sunX + n[1] * sunY + n[2] * sunZ);
                // sky is the world-up part of the normal; up maps it from -1..1 to 0..1, and
                // reflected lights faces pointing down.
                double sky = r[3] * n[0] + r[4] * n[1] + r[5] * n[2];
                double up = sky * .5 + .5, reflected = Math.max(0, -sky);
                // A normal facing both sun and sky fully gets .20 + 1.05 + .16 = 1.41.
                double lighting = .20 + sun * 1.05 + up * .16 + reflected * .34;
                int color = RigMesh.shade(ALBEDO[index], lighting);
                // Faces with sun below .35 blend toward a warm tone if they face down, or a cool
                // tone otherwise. The blend reaches .40 at sun = 0.
                if (sun < .35) color = RigMesh.mix(color, RigMesh.shade(reflected > .30 ? 0x8C8274 : 0x7C8FB0,
                    lighting), .40 * (1 - sun / .35));
                // Glow above .70 blends toward near-white, below toward orange, with weight up to
                // .85.
                if (glow[index] > 0) color = RigMesh.mix(color, glow[index] > .70 ? 0xFFE7C2 : 0xFF8A3C, glow[index] * .85);
                colors[index] = color;
            }

            if (emission) {
                buffer.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
                for (int i = 0; i < INDICES.length; i += 3) {
                    // Triangles whose three glows sum below .06 are left out of the emission
                    // shell.
                    int a = INDICES[i]; if (glow[a] + glow[INDICES[i + 1]] + glow[INDICES[i + 2]] < .06) continue;
                    for (int j = 0; j < 3; j++) { int idx = INDICES[i + j]; double[] p = VERTICES[idx];
                        float g = glow[idx];
                        // Scaling by 1.004 places the shell slightly outside the colour-pass
                        // surface.
                        EffectMesh.vertex(buffer, p[0] * 1.004, p[1] * 1.004, p[2] * 1.004,
                            g > .60 ? 0xFFF0D8 : 0xFF7A30, g * .75F); }
                }
            } else {
                // u spans 0..2 across the columns, so S repeats; v runs pole to pole in 0..1, so T
                // clamps. Modulate multiplies the texel by the vertex colour.
                Minecraft.func_71410_x().func_110434_K().func_110577_a(REGOLITH);
                GL11.glEnable(GL11.GL_TEXTURE_2D); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                GL11.glEnable(GL11.GL_CULL_FACE); buffer.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181709_i);
                for (int index : INDICES) {
                    double[] p = VERTICES[index]; int color = colors[index];
                    // u = column/LON*2 and v = row/LAT. Index 146 is column 1, row 1, giving u =
                    // 2/144 and v = 1/72.
                    buffer.func_181662_b(p[0], p[1], p[2]).func_187315_a((index % (LON + 1)) / (double) LON * 2.0, (index / (LON + 1)) / (double) LAT)
                        .func_181666_a((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F,
                            (color & 255) / 255F, 1).func_181675_d();
                }
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            GL11.glPopMatrix(); GlStateManager.func_179144_i(textureUnit0Binding); GlStateManager.func_179138_g(activeTexture);
            // Sets the active unit directly in GL after the pops, matching the value recorded
            // before the push.
            GL11.glPopClientAttrib(); GL11.glPopAttrib(); GL13.glActiveTexture(activeTexture);
            GlStateManager.func_179117_G();
        }
    }

    /**
     * Lays out feature tables from deterministic hashes, displaces each grid direction on the
     * ellipsoid, and cuts it with planes. It then builds indices, accumulates and normalises
     * normals, and returns the maximum radius.
     */
    private static double build() {
        double[][] craters = new double[42][5];
        for (int i = 0; i < craters.length; i++) {
            // z values are spaced evenly from near 1 to near -1; a fixed angular step plus jitter
            // spreads the 42 crater centres around the sphere.
            double z = 1 - 2 * (i + .5) / craters.length, angle = i * 2.399963229728653 + (hash(i * 13 + 2) - .5) * .9;
            double ring = Math.sqrt(1 - z * z), size = Math.pow(hash(i * 7 + 3), 2.2);
            // Each entry holds direction, angular radius .06 to .40 and depth .03 to .10. The
            // power of 2.2 on the hash favours small craters.
            craters[i] = new double[]{ring * Math.cos(angle), z, ring * Math.sin(angle), .060 + .340 * size, .030 + .070 * size};
        }
        double[][] boulders = new double[8][5];
        for (int i = 0; i < boulders.length; i++) {
            double[] n = normalize(hash(i * 5 + 11) - .5, hash(i * 5 + 12) - .5, hash(i * 5 + 13) - .5);
            // Each entry holds direction, angular width .55 to 1.05 and height (hash-.42)*.26,
            // which is -.109 to .151, so most are bumps.
            boulders[i] = new double[]{n[0], n[1], n[2], .55 + .50 * hash(i * 5 + 14), (hash(i * 5 + 15) - .42) * .26};
        }
        double[][] voids = new double[4][4];
        for (int i = 0; i < voids.length; i++) {
            double[] n = normalize(hash(i * 9 + 31) - .5, (hash(i * 9 + 32) - .5) * 1.4, hash(i * 9 + 33) - .5);
            // Each entry holds a plane normal, with y stretched 1.4 before normalising, and a
            // plane distance of .80 to .88 of the ellipsoid radius in that direction.
            voids[i] = new double[]{n[0], n[1], n[2], (.80 + .08 * hash(i * 9 + 34)) * ellipsoid(n)};
        }
        boolean[] cloven = new boolean[VERTICES.length]; double[] crater = new double[VERTICES.length];
        for (int y = 0; y <= LAT; y++) {
            double polar = Math.PI * y / LAT, uy = Math.cos(polar), ring = Math.sin(polar);
            for (int x = 0; x <= LON; x++) {
                // x % LON gives the last column the same azimuth as the first, so the seam
                // vertices coincide.
                double azimuth = TAU * (x % LON) / LON, ux = ring * Math.cos(azimuth), uz = ring * Math.sin(azimuth);
                double raggedness = fbm(ux * 1.70, uy * 1.70, uz * 1.70, 3) * .170
                    + fbm(ux * 4.60 + 7, uy * 4.60, uz * 4.60, 3) * .055
                    + fbm(ux * 12.0 + 3, uy * 12.0 + 9, uz * 12.0, 2) * .016;
                for (double[] boulder : boulders) {
                    double d = Math.acos(clamp(ux * boulder[0] + uy * boulder[1] + uz * boulder[2], -1, 1)) / boulder[3];
                    raggedness += boulder[4] * Math.exp(-(d * d));
                }
                double crateredness = 0;
                for (double[] pit : craters) {
                    double distance = Math.acos(clamp(ux * pit[0] + uy * pit[1] + uz * pit[2], -1, 1)) / pit[3];
                    // Pits add nothing beyond 1.45 radii. Inside, a smoothstep bowl sinks the
                    // surface and a Gaussian rim at distance 1 raises it; at the centre the result
                    // is about -depth.
                    if (distance >= 1.45) continue;
                    double bowl = 1 - smooth(distance);
                    crateredness += pit[4] * (-bowl + .35 * Math.exp(-Math.pow((distance - 1) / .16, 2)));
                }
                double radius = 80 * ellipsoid(new double[]{ux, uy, uz}) * (1 + raggedness + crateredness);
                int index = y * (LON + 1) + x;
                for (double[] blade : voids) {
                    double through = ux * blade[0] + uy * blade[1] + uz * blade[2];
                    // A ray along u meets the plane at 80*d/through; taking the smaller radius
                    // flattens the surface there. Directions with through at or below .05 are
                    // skipped, avoiding huge or negative cuts.
                    if (through > .05) { double cut = 80 * blade[3] / through;
                        if (cut < radius) { radius = cut; cloven[index] = true; } }
                }
                double[] p = VERTICES[index]; p[0] = ux * radius; p[1] = uy * radius; p[2] = uz * radius;
                crater[index] = crateredness;
                double mineral = fbm(ux * 3.0 + 21, uy * 3.0, uz * 3.0 + 5, 3);
                int albedo = RigMesh.mix(0x938878, 0x645B52, smooth(mineral * 2.4 + .5));
                // Pits darken and rims brighten. Crateredness -.05 gives a darkening weight of .7,
                // and +.02 a brightening weight of .8.
                if (crateredness < -.01) albedo = RigMesh.mix(albedo, 0x4A443E, Math.min(1, -crateredness * 14));
                if (crateredness > .004) albedo = RigMesh.mix(albedo, 0xA39A8E, Math.min(1, crateredness * 40));
                if (cloven[index]) albedo = RigMesh.mix(albedo, 0x958B7F, .55);
                ALBEDO[index] = albedo;
            }
        }
        // At the pole rows every vertex coincides (ring is 0), so the triangle that would be
        // degenerate there is skipped.
        int fill = 0;
        for (int y = 0; y < LAT; y++) for (int x = 0; x < LON; x++) {
            int a = y * (LON + 1) + x, b = (y + 1) * (LON + 1) + x;
            if (y != 0) { INDICES[fill++] = a; INDICES[fill++] = a + 1; INDICES[fill++] = b; }
            if (y != LAT - 1) { INDICES[fill++] = a + 1; INDICES[fill++] = b + 1; INDICES[fill++] = b; }
        }
        // Unnormalised cross products, weighted by triangle area, are summed into each corner's
        // normal.
        for (int i = 0; i < INDICES.length; i += 3) {
            double[] a = VERTICES[INDICES[i]], b = VERTICES[INDICES[i + 1]], c = VERTICES[INDICES[i + 2]];
            double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            for (int j = 0; j < 3; j++) { double[] n = NORMALS[INDICES[i + j]]; n[0] += nx; n[1] += ny; n[2] += nz; }
        }
        // The duplicated seam columns pool their sums and share the result, so the seam gets no
        // lighting crease.
        for (int y = 0; y <= LAT; y++) { int left = y * (LON + 1), right = left + LON;
            for (int axis = 0; axis < 3; axis++) { NORMALS[left][axis] += NORMALS[right][axis]; NORMALS[right][axis] = NORMALS[left][axis]; } }
        double radius = 0;
        for (int index = 0; index < VERTICES.length; index++) {
            double[] n = NORMALS[index], p = VERTICES[index];
            double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            // Pole rows and degenerate normals use the radial direction; the
            // rest are normalised and flipped to point outward.
            if (index < LON + 1 || index >= VERTICES.length - LON - 1 || len < 1.0E-9) {
                len = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
                n[0] = p[0] / len; n[1] = p[1] / len; n[2] = p[2] / len;
            } else {
                if (n[0] * p[0] + n[1] * p[1] + n[2] * p[2] < 0) len = -len;
                n[0] /= len; n[1] /= len; n[2] /= len;
            }
            // Vertex positions are final here, so this running maximum becomes MAX_RADIUS.
            radius = Math.max(radius, Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]));
        }
        return radius;
    }

    /**
     * Distance to the ellipsoid surface along unit u. For u = (1,0,0) this gives AXIS_X = 1.32.
     */
    private static double ellipsoid(double[] u) {
        double x = u[0] / AXIS_X, y = u[1] / AXIS_Y, z = u[2] / AXIS_Z;
        return 1 / Math.sqrt(x * x + y * y + z * z);
    }
    /**
     * Each octave maps noise to -1..1, multiplies the coordinates by 2.03 and halves the
     * amplitude. Dividing by the total amplitude keeps the result within -1..1.
     */
    private static double fbm(double x, double y, double z, int octaves) {
        double value = 0, amplitude = 1, total = 0;
        for (int i = 0; i < octaves; i++) { value += amplitude * (noise(x, y, z) * 2 - 1); total += amplitude;
            x *= 2.03; y *= 2.03; z *= 2.03; amplitude *= .5; }
        return value / total;
    }
    /**
     * Trilinear blend of the eight surrounding lattice values using faded weights; the result
     * stays in 0..1.
     */
    private static double noise(double x, double y, double z) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = fade(x - x0), fy = fade(y - y0), fz = fade(z - z0), value = 0;
        for (int z1 = 0; z1 < 2; z1++) for (int y1 = 0; y1 < 2; y1++) for (int x1 = 0; x1 < 2; x1++) {
            double w = (x1 == 0 ? 1 - fx : fx) * (y1 == 0 ? 1 - fy : fy) * (z1 == 0 ? 1 - fz : fz);
            value += w * lattice(x0 + x1, y0 + y1, z0 + z1);
        }
        return value;
    }
    private static double lattice(int x, int y, int z) {
        // Mixes the integer coordinates into a long and keeps the low 24 bits, giving a value in
        // [0,1).
        long h = x * 2376512323L ^ y * 3625334849L ^ z * 3407524639L;
        h = (h ^ (h >>> 13)) * 1540483477L; h ^= h >>> 15; return (h & 0xFFFFFF) / 16777216.0;
    }
    /**
     * Repeatable value in [0,1) from the fractional part of a scaled sine.
     */
    private static double hash(int value) { double h = Math.sin(value * 91.7 + 47.3) * 43758.5453; return h - Math.floor(h); }
    /**
     * 6t^5 - 15t^4 + 10t^3: equals 0 at t = 0 and 1 at t = 1, with flat slopes at both ends.
     */
    private static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }
    /**
     * Clamps to 0..1, then applies a cubic ease; .25 gives .15625 and .5 gives .5.
     */
    static double smooth(double value) { value = clamp(value, 0, 1); return value * value * (3 - 2 * value); }
    private static double clamp(double value, double low, double high) { return Math.max(low, Math.min(high, value)); }
    /**
     * A zero-length input gives NaN components.
     */
    private static double[] normalize(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z); return new double[]{x / length, y / length, z / length}; }

}
