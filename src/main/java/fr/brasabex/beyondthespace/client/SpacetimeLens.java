/*
 * Draws a gravitational-lens distortion over the main framebuffer as a single full-screen pass.
 * render copies the bound scene framebuffer's depth and colour into two textures and draws a quad
 * with a shader that bends each pixel's view ray around the hole direction, then restores the GL
 * state it changed. prepare creates the program once and reallocates both textures whenever the
 * framebuffer size changes. warmUp runs prepare early so the first lensed frame does not compile
 * shaders. All state is static and shared: once disable sets failed, both render and warmUp return
 * at once for the rest of the session.
 */
package fr.brasabex.beyondthespace.client;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GLContext;

@SideOnly(Side.CLIENT) final class SpacetimeLens {
    /**
     * Positions pass straight through as clip coordinates, since render loads identity matrices,
     * and texture coordinate 0 becomes uv in the 0 to 1 range.
     */
    private static final String VERTEX =
            "#version 120\n"
            + "varying vec2 uv; void main() { uv = gl_MultiTexCoord0.xy; gl_Position = gl_Vertex; }";

    /**
     * ray and project are inverses built from four projection terms. behind returns 1 for depth at
     * or near 1.0 and for points whose depth, linearised through depthTerms, is at least extra.x.
     * For a standard perspective matrix that value is the eye-space distance. For each pixel, th
     * is its angle from the hole and bend is einstein squared over th. For example, with einstein
     * 0.1 and th 0.05, bend is 0.2 and beta is -0.15, so the pixel samples the mirrored side of
     * the hole. Red and blue are sampled fringe radians apart, and pixels inside the shadow radius
     * are darkened by extra.y.
     */
    private static final String FRAGMENT =
            "#version 120\n"
            + "uniform sampler2D scene; uniform sampler2D depth;\n"
            + "uniform vec4 projection; uniform vec2 depthTerms; uniform vec3 hole;\n"
            + "uniform vec4 lens; uniform vec4 extra; varying vec2 uv;\n"
            + "vec3 ray(vec2 p) { vec2 ndc = p * 2.0 - 1.0;\n"
            + " return normalize(vec3((ndc.x + projection.z) / projection.x, (ndc.y + projection.w) / projection.y, -1.0)); }\n"
            + "vec2 project(vec3 dir) { vec2 t = dir.xy / -dir.z;\n"
            + " return vec2(t.x * projection.x - projection.z, t.y * projection.y - projection.w) * 0.5 + 0.5; }\n"
            + "float behind(vec2 p) { float d = texture2D(depth, p).r; if (d >= 0.999999) return 1.0;\n"
            + " return step(extra.x, depthTerms.y / (d * 2.0 - 1.0 + depthTerms.x)); }\n"
            + "vec3 fetch(vec3 u, float beta, vec3 base) {\n"
            + " vec3 dir = hole * cos(beta) + u * sin(beta);\n"
            + " if (dir.z > -0.02) return base;\n"
            + " vec2 p = project(dir);\n"
            + " float valid = smoothstep(0.0, 0.02, min(min(p.x, p.y), min(1.0 - p.x, 1.0 - p.y)));\n"
            + " if (valid <= 0.0) return base;\n"
            + " return mix(base, texture2D(scene, p).rgb, valid * behind(p)); }\n"
            + "void main() {\n"
            + " vec3 base = texture2D(scene, uv).rgb;\n"
            + " float weight = lens.w * behind(uv);\n"
            + " if (weight <= 0.001) { gl_FragColor = vec4(base, 0.0); return; }\n"
            + " vec3 v = ray(uv); float c = clamp(dot(v, hole), -1.0, 1.0);\n"
            + " float th = max(acos(c), 0.0001), shadow = lens.x, einstein = lens.y;\n"
            + " float reach = 1.0 - smoothstep(min(einstein * 2.5, 1.1), min(einstein * 4.5, 1.6), th);\n"
            + " vec3 perp = v - hole * c; float pl = length(perp);\n"
            + " vec3 u = pl > 0.000001 ? perp / pl : vec3(1.0, 0.0, 0.0);\n"
            + " float twist = reach * lens.z * shadow * shadow / (th * th + shadow * shadow * 0.25);\n"
            + " u = u * cos(twist) + cross(hole, u) * sin(twist);\n"
            + " float bend = reach * einstein * einstein / th;\n"
            + " float wave = th - extra.w;\n"
            + " float beta = clamp(th - bend + extra.z * sin(wave * 45.0) * exp(-wave * wave * 196.0), -3.0, 3.0);\n"
            + " float fringe = 0.025 * bend;\n"
            + " vec3 color = vec3(fetch(u, beta + fringe, base).r, fetch(u, beta, base).g, fetch(u, beta - fringe, base).b);\n"
            + " color *= 1.0 - (1.0 - smoothstep(shadow * 0.94, shadow * 1.06, th)) * extra.y;\n"
            + " gl_FragColor = vec4(mix(base, color, weight), 0.0); }";

    private static final IntBuffer viewport = BufferUtils.createIntBuffer(16);
    /**
     * Receives the caller's colour write mask so the pass keeps its RGB settings while turning
     * alpha writes off.
     */
    private static final ByteBuffer colorMask = BufferUtils.createByteBuffer(16);

    /**
     * Zero until prepare links the shader. The textures, size and uniform locations below belong
     * to this program.
     */
    private static int program;
    private static int colorTexture;
    private static int depthTexture;
    private static int width;
    private static int height;
    private static int projectionUniform;
    private static int depthTermsUniform;
    private static int holeUniform;
    private static int lensUniform;
    private static int extraUniform;
    /**
     * Counts only passes that reached the draw call. Every early return leaves it unchanged.
     */
    private static long completedPasses;
    /**
     * Latched true by disable and never cleared.
     */
    private static boolean failed;

    private SpacetimeLens() {}

    /**
     * True only after prepare has succeeded and before any disable.
     */
    static boolean isReady() {
        return !failed && program != 0 && colorTexture != 0 && depthTexture != 0;
    }

    static long getCompletedPassCount() {
        return completedPasses;
    }

    /**
     * projection is a 16-element column-major matrix read at indices 0, 5, 8, 9, 10 and 14. hole
     * is a view-space direction, with the camera looking down negative z. strength is capped at 1
     * before it reaches the shader.
     */
    static void render(float[] projection, double[] hole, double shadow, double einstein,
                       double swirl, double strength, double frontDepth, double darkness,
                       double rippleAmplitude, double rippleAngle) {
        if (failed || strength <= 0.001 || einstein <= 0.0 || !OpenGlHelper.func_148822_b()) return;

        ContextCapabilities caps = GLContext.getCapabilities();
        // Needs shaders from GL 2.0, the depth compare-mode constant from GL 1.4, and framebuffer
        // objects from either GL 3.0 or the ARB extension.
        if (!caps.OpenGL20 || !caps.OpenGL14 || (!caps.OpenGL30 && !caps.GL_ARB_framebuffer_object)) return;

        Framebuffer scene = Minecraft.func_71410_x().func_147110_a();
        if (scene == null || !scene.field_147619_e || scene.field_147616_f <= 0
                || scene.field_147621_c <= 0 || scene.field_147618_d <= 0) return;

        int draw = GL11.glGetInteger(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER_BINDING);
        // The copies read from the framebuffer that is currently bound for drawing, and the quad
        // writes back into it. Any other binding would lens the wrong image, so the pass is
        // skipped.
        if (draw != scene.field_147616_f) return;
        int read = GL11.glGetInteger(ARBFramebufferObject.GL_READ_FRAMEBUFFER_BINDING);
        // Framebuffer and program bindings are not saved by the attribute stack, so they are
        // captured here and restored in the finally block.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int previousMatrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        viewport.clear();
        GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
        colorMask.clear();
        GL11.glGetBoolean(GL11.GL_COLOR_WRITEMASK, colorMask);

        // Everything pushed here is popped in the finally block, even when prepare fails and the
        // method returns early.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_ALL_ATTRIB_BITS);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        try {
            int w = scene.field_147621_c, h = scene.field_147618_d;
            // Allocates new textures the first time and after any resize. On failure the lens has
            // already been disabled.
            if (!prepare(w, h, caps)) return;

            // Read from the scene framebuffer so both copies below take its depth and colour.
            ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_READ_FRAMEBUFFER, draw);
            // Depth goes to unit 1 and colour to unit 0, matching the sampler units set in
            // prepare. Sampling these copies avoids reading from the framebuffer being drawn into.
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);

            // Turns off every test and mode that could clip, blend or reject fragments of the
            // full-screen quad.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
            for (int plane = 0; plane < 6; plane++) GL11.glDisable(GL11.GL_CLIP_PLANE0 + plane);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glViewport(0, 0, w, h);
            // Alpha writes are masked because the shader always outputs alpha 0.
            GL11.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0, colorMask.get(2) != 0, false);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            // Identity matrices make the quad's vertex coordinates map directly onto the viewport
            // corners.
            GL11.glLoadIdentity();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();

            GL20.glUseProgram(program);
            // The x and y scale terms and the z column offsets used by ray and project, then the
            // two terms that linearise depth.
            GL20.glUniform4f(projectionUniform, projection[0], projection[5], projection[8], projection[9]);
            GL20.glUniform2f(depthTermsUniform, projection[10], projection[14]);
            GL20.glUniform3f(holeUniform, (float) hole[0], (float) hole[1], (float) hole[2]);
            GL20.glUniform4f(lensUniform, (float) shadow, (float) einstein, (float) swirl,
                    (float) Math.min(1.0, strength));
            GL20.glUniform4f(extraUniform, (float) frontDepth, (float) darkness,
                    (float) rippleAmplitude, (float) rippleAngle);

            // Texture coordinate (0, 0) sits at clip-space (-1, -1), so uv matches the layout of
            // the copied textures.
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0.0F, 0.0F); GL11.glVertex2f(-1.0F, -1.0F);
            GL11.glTexCoord2f(1.0F, 0.0F); GL11.glVertex2f(1.0F, -1.0F);
            GL11.glTexCoord2f(1.0F, 1.0F); GL11.glVertex2f(1.0F, 1.0F);
            GL11.glTexCoord2f(0.0F, 1.0F); GL11.glVertex2f(-1.0F, 1.0F);
            GL11.glEnd();
            completedPasses++;
        } finally {
            // Restores the read binding changed before the copies, then the program, the matrices
            // and the attributes.
            ARBFramebufferObject.glBindFramebuffer(ARBFramebufferObject.GL_READ_FRAMEBUFFER, read);
            GL20.glUseProgram(previousProgram);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(previousMatrixMode);
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            GL13.glActiveTexture(previousActiveTexture);
        }
    }

    /**
     * Needs the framebuffer size but not a bound scene. It does nothing once the program exists,
     * so later resizes are handled by render. Only texture state is pushed because prepare changes
     * only bindings, texture parameters and the current program.
     */
    static void warmUp() {
        if (failed || program != 0 || !OpenGlHelper.func_148822_b()) return;
        ContextCapabilities caps = GLContext.getCapabilities();
        if (!caps.OpenGL20 || !caps.OpenGL14 || (!caps.OpenGL30 && !caps.GL_ARB_framebuffer_object)) return;
        Framebuffer scene = Minecraft.func_71410_x().func_147110_a();
        if (scene == null || scene.field_147621_c <= 0 || scene.field_147618_d <= 0) return;
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_TEXTURE_BIT);
        try { prepare(scene.field_147621_c, scene.field_147618_d, caps); }
        finally {
            GL20.glUseProgram(previousProgram);
            GL11.glPopAttrib();
            GL13.glActiveTexture(previousActiveTexture);
        }
    }

    /**
     * Returns early while the program exists and the size is unchanged. Otherwise it builds the
     * program at most once and replaces both textures. For example, a resize from 1920 by 1080 to
     * 1280 by 720 keeps the program but reallocates both textures. Any runtime exception disables
     * the lens.
     */
    private static boolean prepare(int w, int h, ContextCapabilities caps) {
        if (program != 0 && width == w && height == h && colorTexture != 0) return true;
        boolean pbo = caps.OpenGL21 || caps.GL_ARB_pixel_buffer_object;
        int previousUnpackBuffer = pbo ? GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) : 0;
        try {
            // With a pixel unpack buffer bound, the null data passed to glTexImage2D would be read
            // as an offset into that buffer instead of leaving the texture unfilled.
            if (pbo) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            if (program == 0) {
                program = createProgram();
                if (program == 0) { disable(); return false; }
                projectionUniform = GL20.glGetUniformLocation(program, "projection");
                depthTermsUniform = GL20.glGetUniformLocation(program, "depthTerms");
                holeUniform = GL20.glGetUniformLocation(program, "hole");
                lensUniform = GL20.glGetUniformLocation(program, "lens");
                extraUniform = GL20.glGetUniformLocation(program, "extra");
                // Sampler uniforms can only be set on the program in use. The callers' finally
                // blocks restore the previous program.
                GL20.glUseProgram(program);
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "scene"), 0);
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "depth"), 1);
            }

            deleteTextures();
            width = w; height = h;
            // texture binds to the active unit, so both allocations happen on unit 0.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            colorTexture = texture(GL11.GL_LINEAR);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
            depthTexture = texture(GL11.GL_NEAREST);
            // Without compare mode off, sampling the depth texture could return comparison results
            // instead of the raw depth values that behind reads.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, w, h, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT, (java.nio.ByteBuffer) null);
            return true;
        } catch (RuntimeException unsupported) {
            disable();
            return false;
        } finally {
            if (pbo) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpackBuffer);
        }
    }

    /**
     * Leaves the new texture bound so the caller's glTexImage2D allocates storage for it. Clamp to
     * edge stops samples at the border from wrapping to the opposite side.
     */
    private static int texture(int filter) {
        int name = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return name;
    }

    /**
     * Returns 0 if compiling, creating or linking fails. Both shaders are deleted in every case;
     * they are detached only after a successful link, and a program that fails to link is deleted.
     */
    private static int createProgram() {
        int vertex = 0, fragment = 0, linked = 0;
        boolean success = false;
        try {
            vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
            fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
            if (vertex == 0 || fragment == 0) return 0;
            linked = GL20.glCreateProgram(); if (linked == 0) return 0;
            GL20.glAttachShader(linked, vertex); GL20.glAttachShader(linked, fragment);
            GL20.glLinkProgram(linked);
            success = GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) != 0;
            return success ? linked : 0;
        } finally {
            if (success) {
                GL20.glDetachShader(linked, vertex); GL20.glDetachShader(linked, fragment);
            }
            if (vertex != 0) GL20.glDeleteShader(vertex);
            if (fragment != 0) GL20.glDeleteShader(fragment);
            if (!success && linked != 0) GL20.glDeleteProgram(linked);
        }
    }

    /**
     * Returns 0 and deletes the shader if compilation fails. The info log is never read.
     */
    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        if (shader == 0) return 0;
        boolean success = false;
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            success = GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != 0;
            return success ? shader : 0;
        } finally {
            if (!success) GL20.glDeleteShader(shader);
        }
    }

    /**
     * After this, isReady returns false and every later render or warmUp call returns at its first
     * check.
     */
    private static void disable() {
        failed = true;
        deleteTextures();
        if (program != 0) { GL20.glUseProgram(0); GL20.glDeleteProgram(program); program = 0; }
    }

    /**
     * Zeroing the names makes isReady and prepare's early return treat the textures as missing.
     */
    private static void deleteTextures() {
        if (colorTexture != 0) GL11.glDeleteTextures(colorTexture);
        if (depthTexture != 0) GL11.glDeleteTextures(depthTexture);
        depthTexture = colorTexture = 0;
    }
}
