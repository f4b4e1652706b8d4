/*
 * Draws the supernova star and its translucent layers through the game's tessellator using
 * immediate-mode OpenGL. Two unit spheres are built once as flat lists of triangle vertices: the
 * dense STAR mesh feeds the textured photosphere, and the lighter SHELL mesh feeds gas, shock and
 * shell. Each entry point takes an age, scales the unit vertices by radii from SupernovaVisuals
 * and SupernovaPhysics, and fades each vertex by how edge-on it sits to the eye direction read
 * from the current modelview matrix. Noise results are cached per age, in the STAR vertex arrays
 * and in the per-layer GAS tables, so repeated calls at the same age skip re-evaluation.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.SupernovaPhysics;
import fr.brasabex.beyondthespace.api.SupernovaTiming;

import java.nio.FloatBuffer;
import java.util.Arrays;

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

final class SupernovaModel {
    private static final ResourceLocation PHOTOSPHERE =
            new ResourceLocation("beyondthespace", "textures/cinema/supernova_convection.png");
    static final ResourceLocation PLASMA =
            new ResourceLocation("beyondthespace", "textures/cinema/supernova_plasma.png");
    /**
     * Each entry is a shared grid vertex {x, y, z, u, v, radial scale, cached age, grid index},
     * repeated once per triangle that uses it. This gives 96 * 48 * 6 = 27648 entries.
     */
    private static final double[][] STAR = sphere(96, 48);
    private static final double[][] SHELL = sphere(64, 32);
    // One slot per grid vertex of SHELL: (64 + 1) * (32 + 1)
    private static final double[][] GAS_AGE = new double[3][2145];
    /**
     * Indexed by layer (0 to 2) and by SHELL's grid index in slot 7, so a vertex shared by six
     * triangles is evaluated only once per age.
     */
    private static final double[][] GAS_DENSITY = new double[3][2145];
    private static final double[][] GAS_SHAPE = new double[3][2145];
    /**
     * Last seed seen by each gas layer. A different seed invalidates that layer's cached ages.
     */
    private static final long[] GAS_SEED = new long[3];
    static {
        // NaN never equals any age, so the first gas call for every vertex always computes density
        // and shape.
        for (double[] row : GAS_AGE) Arrays.fill(row, Double.NaN);
    }

    private SupernovaModel() {}

    /**
     * Each of the five textures goes through the bind call once on unit 0. The finally block
     * restores the previous binding and active unit, so callers see unchanged texture state even
     * if binding throws.
     */
    static void prepareTextures() {
        int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
        int object = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            for (ResourceLocation texture : new ResourceLocation[] {
                    PHOTOSPHERE, PLASMA, MoonAttractVfx.GLOW, MoonAttractVfx.FIRE, MoonAttractVfx.SMOKE }) {
                Minecraft.func_71410_x().func_110434_K().func_110577_a(texture);
            }
        } finally {
            // The binding is restored while unit 0 is still active, before switching back to the
            // saved unit, so it lands on the unit it was read from.
            GlStateManager.func_179144_i(object);
            GlStateManager.func_179138_g(previous);
        }
    }

    /**
     * All geometry is centred on the star at STAR_Y and slowly spun about the vertical axis. A
     * non-positive starAlpha skips drawing entirely, and the finally block always pops the matrix
     * pushed here.
     */
    static void star(long seed, double age, boolean inside, boolean schematic) {
        double radius = SupernovaVisuals.starRadius(age);
        double alpha = SupernovaVisuals.starAlpha(age);
        if (alpha <= 0.0) return;

        double heat = SupernovaVisuals.heat(age);
        // Tint moves from warm to blue-white as age goes from 308 to 320: the smooth argument is 0
        // at age 308 and 1 at age 320.
        int color = SupernovaVisuals.color(0xFFCF91, 0xD8ECFF, SupernovaVisuals.smooth((age - 308.0) / 12.0));
        double cutaway = schematic ? SupernovaVisuals.cutaway(age) : 0.0;

        GL11.glPushMatrix();
        GL11.glTranslated(0.0, SupernovaVisuals.STAR_Y, 0.0);
        GL11.glRotated(age * 0.055, 0.0, 1.0, 0.0);
        try {
            // From outside, the textured photosphere is drawn with two additive glows whose alpha
            // drops by up to 70% as the cutaway opens. From inside, a plain shell 1.2% larger
            // replaces them.
            if (!inside) {
                photosphere(radius, color, (float) alpha, age, cutaway);
                MoonAttractVfx.glow(0.0, 0.0, 0.0, radius * 2.9, color, (float) (alpha * 0.18 * (1.0 - cutaway * 0.7)), true);
                MoonAttractVfx.glow(0.0, 0.0, 0.0, radius * 1.75, color, (float) (alpha * 0.12 * (1.0 - cutaway * 0.7)), true);
            } else {
                shell(radius * 1.012, radius * 1.012, color, age, (float) (alpha * 0.22 * (1.0 - cutaway)), false, false);
            }
            loops(seed, radius, age, color, (float) (alpha * (0.40 + heat * 0.18)));

            // With a cutaway, the interior is drawn after the surface. The core shell and glow are
            // always shown, and once age reaches SHOCK_REVIVAL a patchy interior shock shell is
            // added.
            if (cutaway > 0.0) {
                double core = SupernovaPhysics.coreRadius(age);
                shell(core, core, 0xD4E9FF, age, (float) (cutaway * 0.85), false, false);
                if (!inside) MoonAttractVfx.glow(0.0, 0.0, 0.0, core * 2.2, 0xC5DFFF, (float) (cutaway * 0.50), true);
                if (age >= SupernovaTiming.SHOCK_REVIVAL) {
                    double shock = SupernovaPhysics.interiorShockRadius(age);
                    shell(shock, shock, 0xC1DFFF, age, (float) (cutaway * 0.80), false, true);
                }
            }
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * Every piece of GL state this changes is saved first (active unit, matrix mode, all
     * attributes, vertex-array client state, unit-0 binding, texture matrix) and restored in
     * reverse order in finally.
     */
    private static void photosphere(double radius, int color, float alpha, double age, double cutaway) {
        int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int oldMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
        int object = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // Loading identity on the texture matrix stops any caller transform from shifting the
        // atlas coordinates computed below.
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        try {
            Minecraft.func_71410_x().func_110434_K().func_110577_a(PHOTOSPHERE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            // Combine mode makes the output RGB equal texture colour times vertex colour, and
            // alpha equal texture alpha times vertex alpha.
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL11.GL_MODULATE);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL11.GL_TEXTURE);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL13.GL_PRIMARY_COLOR);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
            // An RGB scale of 2 doubles the modulated colour, so a mid-grey texel times full shade
            // comes out near full brightness.
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_RGB_SCALE, 2);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_MODULATE);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_ALPHA, GL11.GL_TEXTURE);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_ALPHA, GL13.GL_PRIMARY_COLOR);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_ALPHA, GL11.GL_SRC_ALPHA);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_ALPHA, GL11.GL_SRC_ALPHA);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // Depth is written only with no cutaway. Otherwise the see-through surface would hide
            // the core and shock shells drawn after it.
            GL11.glDepthMask(cutaway < 0.001);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glCullFace(GL11.GL_BACK);

            double[] eye = eyeDirection();
            int frame = SupernovaVisuals.convectionFrame(age);
            double blend = SupernovaVisuals.convectionBlend(age);
            // Two passes cross-fade convection frames. Layer 0 draws frame at full alpha, and
            // layer 1 draws the next frame scaled by blend; layer 1 is skipped when blend is not
            // positive.
            for (int layer = 0; layer < 2; layer++) {
                if (layer == 1 && blend <= 0.0) continue;
                // Wrapping modulo CONVECTION_FRAMES makes the frame after the last one the first.
                int tile = (frame + layer) % SupernovaVisuals.CONVECTION_FRAMES;
                BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
                b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181709_i);
                for (double[] v : STAR) {
                    // Slot 6 holds the age at which the displacement in slot 5 was computed.
                    // Because triangles share vertex arrays, each grid vertex is recomputed at
                    // most once per age, usually during layer 0.
                    if (v[6] != age) {
                        v[5] = 1.0 + SupernovaVisuals.surfaceDisplacement(v[0], v[1], v[2], age);
                        v[6] = age;
                    }
                    // Back-facing vertices clamp to 0, which gives the darkest shade of 0.34. For
                    // example, facing 0.25 gives 0.34 + 0.66 * 0.5 = 0.67, and facing 1 gives 1.0.
                    double facing = Math.max(0.0, v[0] * eye[0] + v[1] * eye[1] + v[2] * eye[2]);
                    float shade = (float) (0.34 + 0.66 * Math.sqrt(facing));
                    // The cutaway hides front-facing vertices. The smooth argument is 0 at facing
                    // 0.28 and 1 at facing 0.50, and the alpha factor is 1 minus cutaway times
                    // that smooth value.
                    float depth = (float) (1.0 - cutaway * SupernovaVisuals.smooth((facing - 0.28) / 0.22));
                    // The atlas is 2048 by 1024 texels with 512 by 256 tiles. The half-texel
                    // offset and 511 span keep samples inside one tile: for tile 0, u runs from
                    // 0.5/2048 to 511.5/2048.
                    double u = (tile % SupernovaVisuals.CONVECTION_COLUMNS * 512 + 0.5 + v[3] * 511.0) / 2048.0;
                    double texV = (tile / SupernovaVisuals.CONVECTION_COLUMNS * 256 + 0.5 + v[4] * 255.0) / 1024.0;
                    double r = radius * v[5];
                    b.func_181662_b(v[0] * r, v[1] * r, v[2] * r).func_187315_a(u, texV).func_181666_a(
                            ((color >> 16) & 255) / 255.0F * shade,
                            ((color >> 8) & 255) / 255.0F * shade,
                            (color & 255) / 255.0F * shade,
                            alpha * depth * (float) (layer == 0 ? 1.0 : blend)).func_181675_d();
                }
                Tessellator.func_178181_a().func_78381_a();
            }
        } finally {
            GlStateManager.func_179144_i(object);
            GL11.glMatrixMode(GL11.GL_TEXTURE);
            GL11.glPopMatrix();
            GlStateManager.func_179138_g(previous);
            GL11.glMatrixMode(oldMode);
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            GlStateManager.func_179117_G();
        }
    }

    /**
     * The caller must give a layer from 0 to 2, since the GAS tables have three rows.
     */
    static void gas(long seed, double radius, double age, int color, float alpha, int layer) {
        if (alpha <= 0.0F) return;
        if (GAS_SEED[layer] != seed) {
            Arrays.fill(GAS_AGE[layer], Double.NaN);
            GAS_SEED[layer] = seed;
        }
        double[] eye = eyeDirection();
        // Vertices are pulled in to 94% of the radiation radius, so ejecta never reach past the
        // radiation front.
        double clipRadius = SupernovaPhysics.radiationRadius(age) * 0.94;
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        for (double[] u : SHELL) {
            int index = (int) u[7];
            // Density and shape are computed only when the cached age differs, so several draws at
            // the same age reuse them.
            if (GAS_AGE[layer][index] != age) {
                GAS_DENSITY[layer][index] = SupernovaVisuals.ejectaDensity(u[0], u[1], u[2], age, seed, layer);
                GAS_SHAPE[layer][index] = SupernovaVisuals.ejectaScale(u[0], u[1], u[2], age, seed, layer);
                GAS_AGE[layer][index] = age;
            }
            double density = GAS_DENSITY[layer][index];
            double r = Math.min(radius * GAS_SHAPE[layer][index], clipRadius);
            // The limb factor is 1 edge-on and 0 face-on, so alpha runs from 0.22 to 0.77 times
            // density and the outline brightens.
            double limb = 1.0 - Math.min(1.0, Math.abs(u[0] * eye[0] + u[1] * eye[1] + u[2] * eye[2]));
            // Colour mixes toward pale cream by up to 16% at density 1.
            int packed = SupernovaVisuals.color(color, 0xFFF2D6, density * 0.16);
            EffectMesh.vertex(b, u[0] * r, u[1] * r, u[2] * r, packed,
                    (float) (alpha * density * (0.22 + limb * 0.55)));
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Unlike gas, nothing is cached: density and displacement are recomputed for every triangle
     * vertex on each call.
     */
    static void shock(long seed, double radius, double age, int color, float alpha, int layer) {
        if (alpha <= 0.0F) return;
        double[] eye = eyeDirection();
        double clipRadius = SupernovaPhysics.radiationRadius(age) * 0.985;
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        for (double[] u : SHELL) {
            double density = SupernovaVisuals.ejectaDensity(u[0], u[1], u[2], age, seed, layer);
            // Displacement shifts the radius by up to 42% of the displacement value, so the front
            // is uneven.
            double wave = 1.0 + SupernovaVisuals.ejectaDisplacement(u[0], u[1], u[2], seed, layer) * 0.42;
            double r = radius * wave;
            // From age 320 on, the front is kept inside the radiation radius.
            if (age >= SupernovaTiming.DETONATE) r = Math.min(r, clipRadius);
            // The fourth power makes the front nearly invisible face-on and bright only near the
            // silhouette.
            double rim = Math.pow(1.0 - Math.min(1.0, Math.abs(u[0] * eye[0] + u[1] * eye[1] + u[2] * eye[2])), 4.0);
            EffectMesh.vertex(b, u[0] * r, u[1] * r, u[2] * r, color,
                    (float) (alpha * rim * (0.12 + density * 0.88)));
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * vertical scales y separately from the horizontal radius, allowing flattened shells. A
     * hemisphere keeps only the upper half, and patches adds a moving sine-product texture.
     */
    static void shell(double radius, double vertical, int color, double age, float alpha,
                      boolean hemisphere, boolean patches) {
        if (alpha <= 0.0F || radius <= 0.0) return;
        double[] eye = eyeDirection();
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < SHELL.length; i += 3) {
            // A triangle is dropped if any of its three vertices lies below the equator. The -1e-5
            // tolerance keeps triangles whose corners sit exactly on y = 0.
            if (hemisphere && (SHELL[i][1] < -1.0e-5 || SHELL[i + 1][1] < -1.0e-5 || SHELL[i + 2][1] < -1.0e-5)) continue;
            for (int j = 0; j < 3; j++) {
                double[] u = SHELL[i + j];
                double dot = Math.abs(u[0] * eye[0] + u[1] * eye[1] + u[2] * eye[2]);
                // Alpha factor 0.04 + limb * 0.62 gives 0.04 face-on and 0.66 edge-on.
                double limb = Math.pow(1.0 - Math.min(1.0, dot), 2.5);
                // The product of three sines lies in [-1, 1]. It moves the radius by up to ±4.5%,
                // mixes colour toward cream by 0 to 36%, and scales alpha between 0.5 and 1.0.
                double field = patches
                        ? Math.sin(u[0] * 21.0 + age * 0.023) * Math.sin(u[1] * 17.0 - age * 0.017)
                        * Math.sin(u[2] * 23.0 + age * 0.009) : 0.0;
                double wave = 1.0 + field * 0.045;
                int shellColor = SupernovaVisuals.color(color, 0xFFF7E4, (field + 1.0) * 0.18);
                EffectMesh.vertex(b, u[0] * radius * wave, u[1] * vertical * wave, u[2] * radius * wave,
                        shellColor, (float) (alpha * (0.04 + limb * 0.62) * (patches ? 0.75 + field * 0.25 : 1.0)));
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Eighteen arcs are drawn as 32 quads each, 576 quads in total. Each arc uses three seeded
     * random draws, at indices loop*3 to loop*3+2.
     */
    private static void loops(long seed, double radius, double age, int color, float alpha) {
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int loop = 0; loop < 18; loop++) {
            double longitude = SupernovaVisuals.random(seed, loop * 3) * Math.PI * 2.0;
            // Latitude is limited to [-0.8, 0.8] in y, so no footpoint sits near a pole.
            // ringRadius is the matching horizontal radius that keeps p on the unit sphere.
            double latitude = SupernovaVisuals.random(seed, loop * 3 + 1) * 1.6 - 0.8;
            double ringRadius = Math.sqrt(1.0 - latitude * latitude);
            double px = Math.cos(longitude) * ringRadius;
            double py = latitude;
            double pz = Math.sin(longitude) * ringRadius;
            double tx = -Math.sin(longitude);
            double tz = Math.cos(longitude);
            // n is the northward tangent at p. It is orthogonal to both p and the eastward tangent
            // t, so the arc lies in the p–t plane and n gives it width.
            double nx = -py * Math.cos(longitude);
            double ny = ringRadius;
            double nz = -py * Math.sin(longitude);
            // Height scale oscillates between 0.4 and 1.0, and the 2.4 phase step keeps the loops
            // out of step with each other.
            double life = 0.7 + Math.sin(age * 0.022 + loop * 2.4) * 0.3;
            double arch = radius * (0.15 + SupernovaVisuals.random(seed, loop * 3 + 2) * 0.34);
            for (int segment = 0; segment < 32; segment++) {
                double t0 = segment * Math.PI / 32.0;
                double t1 = (segment + 1) * Math.PI / 32.0;
                // Feet start at 98.5% of the radius, just beneath the surface. The sine rises from
                // 0 to the arch height at mid-span and back, while the cosine side offset sweeps
                // from +0.65 to -0.65 of the arch.
                double height0 = radius * 0.985 + Math.sin(t0) * arch * life;
                double height1 = radius * 0.985 + Math.sin(t1) * arch * life;
                double side0 = Math.cos(t0) * arch * 0.65;
                double side1 = Math.cos(t1) * arch * 0.65;
                double width = radius * 0.009;
                // The 0.35 power of the sine keeps most of the arc bright and fades only near the
                // feet.
                float local = alpha * (float) Math.pow(Math.sin((t0 + t1) * 0.5), 0.35);
                // Quad edges offset by minus n use the star colour, and edges offset by plus n use
                // cream, giving each strand a two-tone cross-section.
                EffectMesh.vertex(b, px * height0 + tx * side0 - nx * width,
                        py * height0 - ny * width, pz * height0 + tz * side0 - nz * width, color, local);
                EffectMesh.vertex(b, px * height0 + tx * side0 + nx * width,
                        py * height0 + ny * width, pz * height0 + tz * side0 + nz * width, 0xFFF6DF, local);
                EffectMesh.vertex(b, px * height1 + tx * side1 + nx * width,
                        py * height1 + ny * width, pz * height1 + tz * side1 + nz * width, 0xFFF6DF, local);
                EffectMesh.vertex(b, px * height1 + tx * side1 - nx * width,
                        py * height1 - ny * width, pz * height1 + tz * side1 - nz * width, color, local);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Returns the unit vector from the current model origin toward the camera, found by applying
     * the inverse of the modelview's rotation part to the negated translation.
     */
    static double[] eyeDirection() {
        FloatBuffer model = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, model);
        // The matrix is column-major. Elements 0–2, 4–6 and 8–10 are the rotation columns and
        // 12–14 the translation, so each line is one component of minus R-transpose times t.
        double x = -(model.get(0) * model.get(12) + model.get(1) * model.get(13) + model.get(2) * model.get(14));
        double y = -(model.get(4) * model.get(12) + model.get(5) * model.get(13) + model.get(6) * model.get(14));
        double z = -(model.get(8) * model.get(12) + model.get(9) * model.get(13) + model.get(10) * model.get(14));
        // The 0.001 floor avoids a division by zero when the eye sits at the origin.
        double length = Math.max(0.001, Math.sqrt(x * x + y * y + z * z));
        return new double[] { x / length, y / length, z / length };
    }

    /**
     * A (longitudes+1) by (latitudes+1) grid duplicates the seam column, so u runs cleanly from 0
     * to 1. Latitude runs pole to pole in y.
     */
    private static double[][] sphere(int longitudes, int latitudes) {
        double[][] grid = new double[(longitudes + 1) * (latitudes + 1)][];
        for (int y = 0; y <= latitudes; y++) {
            for (int x = 0; x <= longitudes; x++) {
                double lat = Math.PI * y / latitudes;
                double lon = Math.PI * 2.0 * x / longitudes;
                // Slot 5 starts at unit scale and slot 6 at NaN, so the age cache in photosphere
                // always misses first. Slot 7 stores the grid index used by the GAS tables.
                grid[y * (longitudes + 1) + x] = new double[] {
                        Math.sin(lat) * Math.cos(lon), Math.cos(lat), Math.sin(lat) * Math.sin(lon),
                        (double) x / longitudes, (double) y / latitudes, 1.0, Double.NaN,
                        y * (longitudes + 1) + x };
            }
        }
        // Two triangles per grid cell, each entry referencing the shared grid array rather than a
        // copy.
        double[][] triangles = new double[longitudes * latitudes * 6][];
        int index = 0;
        for (int y = 0; y < latitudes; y++) {
            for (int x = 0; x < longitudes; x++) {
                int a = y * (longitudes + 1) + x;
                int bIndex = a + longitudes + 1;
                triangles[index++] = grid[a];
                triangles[index++] = grid[a + 1];
                triangles[index++] = grid[bIndex];
                triangles[index++] = grid[a + 1];
                triangles[index++] = grid[bIndex + 1];
                triangles[index++] = grid[bIndex];
            }
        }
        return triangles;
    }
}
