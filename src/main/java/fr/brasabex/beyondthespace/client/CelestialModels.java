/*
 * Draws the cinematic Earth as lit, textured spheres: an opaque or faded surface, a slightly
 * larger cloud layer, then five additively blended atmosphere shells. The unit-sphere grids are
 * built once in static fields and only scaled by radius at draw time. earth snapshots and
 * overrides GL state through State before drawing and restores it in a finally block, so the
 * caller's matrices, texture binding, active unit and attributes come back afterwards. Shading is
 * computed per vertex on the CPU from the current modelview matrix, so the transform in place at
 * call time changes the lighting. prepareEarth can be called earlier to bind both textures ahead
 * of the first draw.
 */
package fr.brasabex.beyondthespace.client;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

/** Smooth solid sphere models for the cinematic Earth. */
@SideOnly(Side.CLIENT)
public final class CelestialModels {
    private static final ResourceLocation EARTH =
        texture("earth");
    private static final ResourceLocation CLOUDS =
        texture("earth_clouds");

    /**
     * Shared grid for the surface and clouds: 128 slices by 64 stacks gives 129 × 65 = 8385
     * points, each holding a unit position x, y, z followed by texture u, v.
     */
    private static final double[][] SPHERE =
        sphereGrid(128, 64);
    /**
     * Coarser grid for the atmosphere shells, with 65 × 33 = 2145 points, since those shells carry
     * no texture detail.
     */
    private static final double[][] ATMOSPHERE =
        sphereGrid(64, 32);

    private CelestialModels() {}

    /** Binds the planet textures once so they are loaded before the model is drawn. */
    static void prepareEarth() {
        // Texture unit 0 is made active and its binding is saved before binding, and the finally
        // block puts both back, so preloading leaves the caller's texture state as it found it.
        int activeTexture =
            GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
        int previous =
            GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            bind(EARTH, true);
            bind(CLOUDS, true);
        } finally {
            GlStateManager.func_179144_i(previous);
            GlStateManager.func_179138_g(activeTexture);
        }
    }

    public static void earth(
        double radius, double age
    ) {
        earth(radius, age, 1.0F);
    }

    public static void earth(
        double radius, double age, float opacity
    ) {
        // A non-positive radius returns before State is created, so nothing is pushed and no GL
        // state changes.
        if (radius <= 0.0D) return;
        // Constructing State pushes attributes and both matrix stacks, so restore must run on
        // every path, including exceptions, or the stacks stay one level too deep.
        State state = new State();
        try {
            // The spin grows with age; for example, age 1000 gives -88 + 45 = -43 degrees about
            // the vertical axis.
            GL11.glRotated(-88.0D + age * 0.045D,
                0.0D, 1.0D, 0.0D);
            bind(EARTH, true);
            // Blending is only turned on when the surface is faded; at full opacity it draws
            // opaque and keeps writing depth.
            if (opacity < 1.0F) translucent(false);
            sphere(SPHERE, 128, 64, radius, 1.0D,
                opacity, false);
            // From here on depth writes are off. This second rotation stacks on the first, so the
            // clouds drift against the surface by age × 0.013 degrees.
            translucent(false);
            GL11.glRotated(age * 0.013D,
                0.0D, 1.0D, 0.0D);
            bind(CLOUDS, true);
            // The clouds sit 0.6% outside the surface rather than on it, and their alpha is 0.93
            // of the requested opacity.
            sphere(SPHERE, 128, 64, radius * 1.006D,
                1.0D, 0.93F * opacity, false);
            // The shells draw with vertex colour only and use additive blending, so overlapping
            // shells brighten rather than hide each other.
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            translucent(true);
            // The scales run from 1.01 to 1.05, and the alpha falls from 0.105 through 0.088,
            // 0.071 and 0.054 to 0.037, each times opacity.
            for (int shell = 0; shell < 5; shell++) {
                double scale =
                    1.01D + shell * 0.01D;
                sphere(ATMOSPHERE, 64, 32,
                    radius * scale, 1.0D,
                    (0.105F - shell * 0.017F)
                        * opacity, true);
            }
        } finally {
            state.restore();
        }
    }

    private static ResourceLocation texture(
        String name
    ) {
        return new ResourceLocation(
            "beyondthespace",
            "textures/cinema/" + name + ".png");
    }

    private static void bind(
        ResourceLocation texture, boolean wrap
    ) {
        // Filtering and wrap modes are set after the bind because glTexParameteri acts on
        // whichever 2D texture is currently bound.
        Minecraft.func_71410_x().func_110434_K()
            .func_110577_a(texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_MIN_FILTER,
            GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_MAG_FILTER,
            GL11.GL_LINEAR);
        // S repeats so the longitude seam can wrap, while T clamps so the poles do not sample the
        // opposite edge.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_WRAP_S,
            wrap
                ? GL11.GL_REPEAT
                : GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_WRAP_T,
            GL12.GL_CLAMP_TO_EDGE);
    }

    private static void translucent(
        boolean emissive
    ) {
        GL11.glEnable(GL11.GL_BLEND);
        // When emissive, the blend adds source colour scaled by its alpha. Otherwise it does
        // ordinary alpha blending. Depth writes are switched off in both cases.
        GL11.glBlendFunc(
            GL11.GL_SRC_ALPHA,
            emissive
                ? GL11.GL_ONE
                : GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDepthMask(false);
    }

    /**
     * Points are stored row by row with slices + 1 columns per row. The extra column repeats the
     * seam with u = 1 instead of 0, so the texture does not jump back. Row 0 is the north pole
     * (latitude π/2, v = 0) and row stacks is the south pole.
     */
    private static double[][] sphereGrid(
        int slices, int stacks
    ) {
        double[][] grid =
            new double[(slices + 1)
                * (stacks + 1)][5];
        for (int row = 0; row <= stacks; row++) {
            double v = row / (double) stacks;
            double latitude =
                Math.PI * (0.5D - v);
            for (int column = 0;
                column <= slices; column++) {
                double u =
                    column / (double) slices;
                // u = 0.5 gives longitude 0, which with latitude 0 puts the point at (0, 0, 1).
                double longitude =
                    2.0D * Math.PI * (u - 0.5D);
                double[] point =
                    grid[row * (slices + 1)
                        + column];
                // sin and cos of latitude and longitude combine to unit length, so each point is
                // also its own outward normal.
                point[0] =
                    Math.sin(longitude)
                        * Math.cos(latitude);
                point[1] = Math.sin(latitude);
                point[2] =
                    Math.cos(longitude)
                        * Math.cos(latitude);
                point[3] = u;
                point[4] = v;
            }
        }
        return grid;
    }

    private static void sphere(
        double[][] grid,
        int slices,
        int stacks,
        double radius,
        double flatten,
        float opacity,
        boolean atmosphere
    ) {
        FloatBuffer matrix =
            BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX,
            matrix);
        // OpenGL stores matrices column-major, so the element in row r, column c is at index c × 4
        // + r; a01, for example, reads index 4.
        double a00 = matrix.get(0);
        double a01 = matrix.get(4);
        double a02 = matrix.get(8);
        double a10 = matrix.get(1);
        double a11 = matrix.get(5);
        double a12 = matrix.get(9);
        double a20 = matrix.get(2);
        double a21 = matrix.get(6);
        double a22 = matrix.get(10);
        // Inverse of the modelview's 3x3 part, used transposed to transform normals into eye space.
        double determinant = a00
            * (a11 * a22 - a12 * a21)
            - a01 * (a10 * a22
                - a12 * a20)
            + a02 * (a10 * a21
                - a11 * a20);
        // Each entry is a cofactor of the 3x3 part divided by the determinant.
        double i00 =
            (a11 * a22 - a12 * a21)
                / determinant;
        double i01 =
            (a02 * a21 - a01 * a22)
                / determinant;
        double i02 =
            (a01 * a12 - a02 * a11)
                / determinant;
        double i10 =
            (a12 * a20 - a10 * a22)
                / determinant;
        double i11 =
            (a00 * a22 - a02 * a20)
                / determinant;
        double i12 =
            (a02 * a10 - a00 * a12)
                / determinant;
        double i20 =
            (a10 * a21 - a11 * a20)
                / determinant;
        double i21 =
            (a01 * a20 - a00 * a21)
                / determinant;
        double i22 =
            (a00 * a11 - a01 * a10)
                / determinant;
        float[] colors =
            new float[grid.length * 4];
        for (int index = 0;
            index < grid.length; index++) {
            double[] point = grid[index];
            // The sphere normal is the point itself. Its y is divided by flatten because a
            // vertically scaled surface has normals scaled inversely. Renormalising is needed
            // because the inverse can change the length.
            double x = i00 * point[0]
                + i10 * point[1] / flatten
                + i20 * point[2];
            double y = i01 * point[0]
                + i11 * point[1] / flatten
                + i21 * point[2];
            double z = i02 * point[0]
                + i12 * point[1] / flatten
                + i22 * point[2];
            double length = Math.sqrt(
                x * x + y * y + z * z);
            x /= length;
            y /= length;
            z /= length;
            // Brightness is 0.19 ambient plus 0.81 times the facing toward a fixed eye-space
            // direction of roughly unit length. For example, the normal (0, 0, 1) gets 0.19 + 0.81
            // × 0.738 ≈ 0.788, and normals facing away stay at 0.19.
            float light = (float) (0.19D
                + 0.81D * Math.max(0.0D,
                    -0.43D * x
                        + 0.52D * y
                        + 0.738D * z));
            int color = index * 4;
            colors[color + 2] = light;
            colors[color + 1] = light;
            colors[color] = light;
            colors[color + 3] = opacity;
            // Shells replace the lit grey with a fixed blue and fade their alpha by (1 - |cos|)^3
            // of the angle between normal and view ray. A vertex facing the camera vanishes, one
            // seen edge-on keeps full alpha, and |cos| = 0.5 keeps 0.125.
            if (atmosphere) {
                double ox =
                    point[0] * radius;
                double oy = point[1]
                    * radius * flatten;
                double oz =
                    point[2] * radius;
                // The vertex is taken into eye space with the full modelview, translation
                // included, so the view ray runs from the eye to that vertex.
                double viewX = matrix.get(0) * ox
                    + matrix.get(4) * oy
                    + matrix.get(8) * oz
                    + matrix.get(12);
                double viewY = matrix.get(1) * ox
                    + matrix.get(5) * oy
                    + matrix.get(9) * oz
                    + matrix.get(13);
                double viewZ = matrix.get(2) * ox
                    + matrix.get(6) * oy
                    + matrix.get(10) * oz
                    + matrix.get(14);
                double viewLength =
                    Math.sqrt(viewX * viewX
                        + viewY * viewY
                        + viewZ * viewZ);
                // The 1e-8 floor keeps the division finite when a vertex lies at the eye position.
                double horizon = Math.abs(
                    (x * viewX
                        + y * viewY
                        + z * viewZ)
                        / Math.max(1.0e-8D,
                        viewLength));
                colors[color] = 0.240F;
                colors[color + 1] = 0.600F;
                colors[color + 2] = 1.000F;
                colors[color + 3] *=
                    (float) Math.pow(
                        Math.max(0.0D,
                            1.0D - horizon),
                        3.0D);
            }
        }
        BufferBuilder builder =
            Tessellator.func_178181_a()
                .func_178180_c();
        builder.func_181668_a(
            GL11.GL_TRIANGLES,
            DefaultVertexFormats.field_181709_i);
        // Each grid cell becomes two triangles, (a, d, a+1) and (a+1, d, d+1), where d is the
        // point directly below a. The first is skipped on the top row and the second on the bottom
        // row because their pole points coincide and the triangles would be degenerate. That gives
        // 128 × 64 × 2 - 256 = 16128 triangles for the surface grid.
        for (int row = 0; row < stacks; row++) {
            for (int column = 0;
                column < slices; column++) {
                int a =
                    row * (slices + 1) + column;
                int d = a + slices + 1;
                if (row > 0) {
                    sphereVertex(builder,
                        grid[a], colors,
                        a * 4, radius, flatten);
                    sphereVertex(builder,
                        grid[d], colors,
                        d * 4, radius, flatten);
                    sphereVertex(builder,
                        grid[a + 1], colors,
                        (a + 1) * 4, radius,
                        flatten);
                }
                if (row < stacks - 1) {
                    sphereVertex(builder,
                        grid[a + 1], colors,
                        (a + 1) * 4, radius,
                        flatten);
                    sphereVertex(builder,
                        grid[d], colors,
                        d * 4, radius, flatten);
                    sphereVertex(builder,
                        grid[d + 1], colors,
                        (d + 1) * 4, radius,
                        flatten);
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Emits one vertex: grid position scaled by radius, y also scaled by flatten, with the four
     * colour floats starting at the offset color.
     */
    private static void sphereVertex(
        BufferBuilder builder,
        double[] point,
        float[] colors,
        int color,
        double radius,
        double flatten
    ) {
        builder.func_181662_b(
            point[0] * radius,
            point[1] * radius * flatten,
            point[2] * radius)
            .func_187315_a(point[3], point[4])
            .func_181666_a(colors[color],
                colors[color + 1],
                colors[color + 2],
                colors[color + 3])
            .func_181675_d();
    }

    /**
     * Field initialisers run before the constructor body, so the active unit and matrix mode are
     * read before anything is changed. The texture matrix is reset to identity so the grid's u and
     * v reach the textures untransformed. Unit 1 is disabled so only unit 0 textures the sphere.
     */
    private static final class State {
        private final int activeTexture =
            GL11.glGetInteger(
                GL13.GL_ACTIVE_TEXTURE);
        private final int matrixMode =
            GL11.glGetInteger(
                GL11.GL_MATRIX_MODE);
        private final int binding;

        private State() {
            GL11.glPushAttrib(
                GL11.GL_ALL_ATTRIB_BITS);
            GL11.glPushClientAttrib(
                GL11.GL_CLIENT_PIXEL_STORE_BIT
                    | GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
            GL11.glMatrixMode(
                GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            GlStateManager.func_179138_g(
                GL13.GL_TEXTURE0);
            binding = GL11.glGetInteger(
                GL11.GL_TEXTURE_BINDING_2D);
            GL11.glMatrixMode(
                GL11.GL_TEXTURE);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            GL11.glMatrixMode(
                GL11.GL_MODELVIEW);
            GL13.glActiveTexture(
                GL13.GL_TEXTURE1);
            GL11.glDisable(
                GL11.GL_TEXTURE_2D);
            GL13.glActiveTexture(
                GL13.GL_TEXTURE0);
            GL11.glEnable(
                GL11.GL_TEXTURE_2D);
            GL11.glTexEnvi(
                GL11.GL_TEXTURE_ENV,
                GL11.GL_TEXTURE_ENV_MODE,
                GL11.GL_MODULATE);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glCullFace(GL11.GL_BACK);
            GL11.glFrontFace(
                GL11.GL_CCW);
            GL11.glShadeModel(
                GL11.GL_SMOOTH);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthMask(true);
        }

        /**
         * Pops happen in reverse order of the pushes. The texture matrix is popped while unit 0 is
         * still active, because each unit has its own texture matrix stack and the push was made
         * on unit 0. Only after that is the saved unit made active again.
         */
        private void restore() {
            GlStateManager.func_179144_i(
                binding);
            GL11.glMatrixMode(
                GL11.GL_TEXTURE);
            GL11.glPopMatrix();
            GlStateManager.func_179138_g(
                activeTexture);
            GL11.glMatrixMode(
                GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(matrixMode);
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            GlStateManager.func_179117_G();
        }
    }
}
