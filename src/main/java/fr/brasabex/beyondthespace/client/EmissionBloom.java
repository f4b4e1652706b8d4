/*
 * Renders glowing geometry into an offscreen framebuffer that shares the scene's depth
 * renderbuffer, blurs it, and adds the result onto the scene framebuffer. render saves GL state
 * and lets prepare lazily build one shader program and three colour targets sized to the scene. It
 * then draws the caller's emitters into the full-size target and runs the shader three times: a
 * 4x4 downsample into a quarter-size target, a horizontal blur, and a vertical blur back into that
 * same target, before blending it additively. All GL objects live in static fields shared across
 * calls, and a setup failure sets failed, which turns every later render into a no-op.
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
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

@SideOnly(Side.CLIENT)
final class EmissionBloom
{
    /**
     * Passes clip-space positions through unchanged and forwards unit 0's texture coordinates, so
     * quad's corners at plus and minus 1 fill whatever viewport is set.
     */
    private static final String VERTEX =
        "#version 120\n"
      + "varying vec2 uv; void main() { uv = gl_MultiTexCoord0.xy; gl_Position = gl_Vertex; }";

    /**
     * One program serves both stages. With downsample set, each output pixel averages the source
     * texels of its 4x4 block that lie inside sourceSize; for example, with a source width of 1919
     * the last column starts at 1916 and averages only 3 columns. Otherwise it takes five taps
     * along stepSize with symmetric weights that sum to 1 (0.227027027 + 2 x 0.316216216 + 2 x
     * 0.070270270) and scales the result by gain. Both branches write alpha 0.
     */
    private static final String FRAGMENT =
        "#version 120\n"
      + "uniform sampler2D source; uniform vec2 stepSize; uniform float gain; varying vec2 uv;\n"
      + "uniform bool downsample; uniform vec2 sourceSize;\n"
      + "void main() {\n"
      + " if (downsample) {\n"
      + "  vec2 first = floor(gl_FragCoord.xy) * 4.0; vec3 c = vec3(0.0); float count = 0.0;\n"
      + "  for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) {\n"
      + "   vec2 p = first + vec2(float(x), float(y));\n"
      + "   if (p.x < sourceSize.x && p.y < sourceSize.y) {\n"
      + "    c += texture2D(source, (p + vec2(0.5)) / sourceSize).rgb; count += 1.0; } }\n"
      + "  gl_FragColor = vec4(c / count, 0.0); return; }\n"
      + " vec3 c = texture2D(source, uv).rgb * 0.227027027;\n"
      + " c += (texture2D(source, uv + stepSize * 1.384615385).rgb + texture2D(source, uv - stepSize * 1.384615385).rgb) * 0.316216216;\n"
      + " c += (texture2D(source, uv + stepSize * 3.230769231).rgb + texture2D(source, uv - stepSize * 3.230769231).rgb) * 0.070270270;\n"
      + " gl_FragColor = vec4(c * gain, 0.0); }";

    /**
     * Index 0 is the full-size emitter target, and 1 and 2 are the quarter-size blur targets.
     * textures[i] is the colour attachment of buffers[i], and a zero entry means the object is not
     * created or has been deleted.
     */
    private static final int[] buffers = new int[3];
    private static final int[] textures = new int[3];
    /**
     * Scratch buffers for the state queries in render; they are cleared before each query so reads
     * start at index 0.
     */
    private static final IntBuffer viewport = BufferUtils.createIntBuffer(16);
    private static final ByteBuffer colorMask = BufferUtils.createByteBuffer(16);
    /**
     * width and height are the scene size the targets were built for; blurWidth and blurHeight are
     * that size divided by 4, rounded up, and at least 1.
     */
    private static int width, height, blurWidth, blurHeight;
    private static int program, stepUniform, gainUniform, downsampleUniform, sourceSizeUniform;
    /**
     * Incremented only after a composite reaches the scene, so any early return leaves it
     * unchanged.
     */
    private static long completedPasses;
    /**
     * Once set, render returns at once; nothing in this class clears it.
     */
    private static boolean failed;

    private EmissionBloom() { }

    static boolean isReady()
    {
        return !failed && program != 0 && buffers[0] != 0 && buffers[1] != 0 && buffers[2] != 0;
    }

    static long getCompletedPassCount()
    {
        return completedPasses;
    }

    /**
     * Draws emitters with bloom on top of the scene, or does nothing when shaders, framebuffer
     * objects, a usable scene framebuffer or a renderbuffer depth attachment are missing. It must
     * be called while the scene framebuffer is bound for drawing. The Runnable runs with the
     * caller's matrices and fixed-function state, with an LEQUAL depth test and no depth writes,
     * with alpha blending, and with alpha writes masked off.
     */
    static void render(Runnable emitters)
    {
        if (failed || !OpenGlHelper.func_148822_b())
            return;
        ContextCapabilities caps = GLContext.getCapabilities();
        // Needs GL 2.0 for shaders, plus core GL 3.0 or the ARB extension for framebuffer objects,
        // since every framebuffer call goes through ARBFramebufferObject.
        if (!caps.OpenGL20 || !(caps.OpenGL30 || caps.GL_ARB_framebuffer_object))
            return;
        Framebuffer scene = Minecraft.func_71410_x().func_147110_a();
        if (scene == null || !scene.field_147619_e
            || scene.field_147616_f <= 0 || scene.field_147622_a <= 0 || scene.field_147620_b <= 0)
            return;

        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // The scene framebuffer must be the current draw target; that id is where the composite
        // lands and what the finally block rebinds.
        if (draw != scene.field_147616_f)
            return;
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // The program, read binding, active unit, matrix mode, viewport and colour mask are read
        // now. The viewport is reused for the emitter pass, and the mask's RGB flags are reused
        // for the composite.
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        viewport.clear();
        GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
        colorMask.clear();
        GL11.glGetBoolean(GL11.GL_COLOR_WRITEMASK, colorMask);

        // Every push happens before the try, and finally pops them in reverse order, so an early
        // return inside the try still restores state.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_ALL_ATTRIB_BITS);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        try
        {
            // Borrow the scene's depth renderbuffer so emitters are occluded by the world.
            ARBFramebufferObject.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, draw);
            int type = ARBFramebufferObject.glGetFramebufferAttachmentParameteri(
                GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            // A depth attachment that is a texture rather than a renderbuffer skips this frame
            // without setting failed.
            if (type != GL30.GL_RENDERBUFFER)
                return;
            int depth = ARBFramebufferObject.glGetFramebufferAttachmentParameteri(
                GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            if (depth == 0 || !prepare(scene.field_147622_a, scene.field_147620_b, caps))
                return;

            // The scene's depth renderbuffer is attached to target 0 only for this frame, so
            // emitters are depth-tested against the world; finally detaches it again.
            bind(buffers[0]);
            ARBFramebufferObject.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depth);
            if (!complete())
                return;

            GL20.glUseProgram(0);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glShadeModel(GL11.GL_SMOOTH);
            // Each fixed-function unit's texture targets are switched off so leftover bindings do
            // not texture the emitters.
            int units = GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS);
            for (int unit = 0; unit < units; ++unit)
            {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                GL11.glDisable(GL11.GL_TEXTURE_1D);
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL11.glDisable(GL12.GL_TEXTURE_3D);
                GL11.glDisable(GL13.GL_TEXTURE_CUBE_MAP);
            }
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glColorMask(true, true, true, true);
            GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            // Cleared to transparent black with all channels writable, because the previous
            // frame's emitters are still in target 0.
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            // Emitters use the scene's own viewport so their pixels line up with the borrowed
            // depth buffer.
            GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColorMask(true, true, true, false);
            emitters.run();

            // Depth testing and blending are off for the blur passes, so each full-screen quad
            // simply overwrites its target.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            // User clip planes could cut the full-screen quads, so the six planes GL guarantees
            // are disabled.
            for (int plane = 0; plane < 6; ++plane)
                GL11.glDisable(GL11.GL_CLIP_PLANE0 + plane);
            GL11.glColorMask(true, true, true, false);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUseProgram(program);
            // A gain of 1 keeps the downsample and both blur passes at their input brightness.
            GL20.glUniform1f(gainUniform, 1.0F);
            bind(buffers[1]);
            // For example, a 1920x1080 scene gives a 480x270 viewport, while the downsample reads
            // texture 0 at its full 1920x1080 size.
            GL11.glViewport(0, 0, blurWidth, blurHeight);
            GL20.glUniform1i(downsampleUniform, 1);
            GL20.glUniform2f(sourceSizeUniform, width, height);
            quad(textures[0]);
            GL20.glUniform1i(downsampleUniform, 0);
            bind(buffers[2]);
            // stepSize is one texel of the quarter-size target, first horizontal and then
            // vertical. The vertical pass writes back into buffers[1], so textures[1] ends up
            // holding the fully blurred image.
            GL20.glUniform2f(stepUniform, 1.0F / blurWidth, 0.0F);
            quad(textures[1]);
            bind(buffers[1]);
            GL20.glUniform2f(stepUniform, 0.0F, 1.0F / blurHeight);
            quad(textures[2]);
            bind(draw);
            GL11.glViewport(0, 0, scene.field_147621_c, scene.field_147618_d);
            // The composite keeps the caller's RGB write mask but never writes alpha.
            GL11.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0,
                colorMask.get(2) != 0, false);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // ONE/ONE blending adds the blur onto the scene colour. With stepSize 0, all five taps
            // hit the same texel and the weights sum to 1, so each output pixel is that texel
            // times 1.25.
            GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
            GL20.glUniform2f(stepUniform, 0.0F, 0.0F);
            GL20.glUniform1f(gainUniform, 1.25F);
            quad(textures[1]);
            ++completedPasses;
        }
        finally
        {
            // Runs on every exit from the try, including early returns after the depth was
            // attached.
            if (buffers[0] != 0)
            {
                bind(buffers[0]);
                ARBFramebufferObject.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, 0);
            }
            ARBFramebufferObject.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            bind(draw);
            GL20.glUseProgram(oldProgram);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(matrixMode);
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            GL13.glActiveTexture(activeTexture);
        }
    }

    /**
     * Returns true at once when the targets already match w by h. The program is created once and
     * kept across resizes, while textures and framebuffers are deleted and rebuilt on each size
     * change. An incomplete target or any RuntimeException disables the effect and returns false.
     */
    private static boolean prepare(int w, int h, ContextCapabilities caps)
    {
        if (program != 0 && width == w && height == h && buffers[0] != 0)
            return true;
        boolean pbo = caps.OpenGL21 || caps.GL_ARB_pixel_buffer_object;
        // A bound pixel unpack buffer would make glTexImage2D read the null data pointer as an
        // offset into that buffer, so the binding is cleared for allocation and restored in
        // finally.
        int unpack = pbo ? GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) : 0;
        try
        {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            if (pbo)
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            if (program == 0)
            {
                program = createProgram();
                if (program == 0)
                {
                    failed = true;
                    return false;
                }
                stepUniform = GL20.glGetUniformLocation(program, "stepSize");
                gainUniform = GL20.glGetUniformLocation(program, "gain");
                downsampleUniform = GL20.glGetUniformLocation(program, "downsample");
                sourceSizeUniform = GL20.glGetUniformLocation(program, "sourceSize");
                GL20.glUseProgram(program);
                // The sampler is fixed to unit 0, which is why render and quad always work through
                // GL_TEXTURE0.
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "source"), 0);
            }
            if (width == w && height == h && buffers[0] != 0)
                return true;
            deleteTargets();
            width = w;
            height = h;
            // For example, w = 1919 gives (1919 + 3) / 4 = 480, rounding up so the 4x4 blocks
            // cover every source column.
            blurWidth = Math.max(1, (w + 3) / 4);
            blurHeight = Math.max(1, (h + 3) / 4);
            for (int i = 0; i < buffers.length; ++i)
            {
                textures[i] = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i]);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Null data only reserves storage; target 0 gets the full size and the others get
                // the blur size.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                    i == 0 ? w : blurWidth, i == 0 ? h : blurHeight,
                    0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer)null);
                buffers[i] = ARBFramebufferObject.glGenFramebuffers();
                bind(buffers[i]);
                ARBFramebufferObject.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textures[i], 0);
                GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
                if (!complete())
                {
                    // A single incomplete target disables the whole effect, freeing earlier
                    // targets and the program too.
                    disable();
                    return false;
                }
            }
            return true;
        }
        catch (RuntimeException unsupported)
        {
            disable();
            return false;
        }
        finally
        {
            if (pbo)
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
        }
    }

    /**
     * Compiles and links both shaders and returns the program name, or 0 on any failure. The
     * shader objects are deleted in every case; after a successful link they are detached first,
     * and the linked program keeps working without them.
     */
    private static int createProgram()
    {
        int vertex = 0;
        int fragment = 0;
        int linked = 0;
        boolean success = false;
        try
        {
            vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
            fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
            if (vertex == 0 || fragment == 0)
                return 0;
            linked = GL20.glCreateProgram();
            if (linked == 0)
                return 0;
            GL20.glAttachShader(linked, vertex);
            GL20.glAttachShader(linked, fragment);
            GL20.glLinkProgram(linked);
            success = GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) != 0;
            return success ? linked : 0;
        }
        finally
        {
            if (success)
            {
                GL20.glDetachShader(linked, vertex);
                GL20.glDetachShader(linked, fragment);
            }
            if (vertex != 0)
                GL20.glDeleteShader(vertex);
            if (fragment != 0)
                GL20.glDeleteShader(fragment);
            if (!success && linked != 0)
                GL20.glDeleteProgram(linked);
        }
    }

    /**
     * Returns the compiled shader name, or deletes the shader and returns 0 when compilation
     * fails.
     */
    private static int compile(int type, String source)
    {
        int shader = GL20.glCreateShader(type);
        if (shader == 0)
            return 0;
        boolean success = false;
        try
        {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            success = GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != 0;
            return success ? shader : 0;
        }
        finally
        {
            if (!success)
                GL20.glDeleteShader(shader);
        }
    }

    /**
     * Sets failed before freeing targets and the program, so render stops trying from then on.
     */
    private static void disable()
    {
        failed = true;
        deleteTargets();
        if (program != 0)
        {
            GL20.glUseProgram(0);
            GL20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Zeroes each slot after deleting it, so isReady and prepare see the targets as absent.
     */
    private static void deleteTargets()
    {
        for (int i = 0; i < buffers.length; ++i)
        {
            if (buffers[i] != 0)
                ARBFramebufferObject.glDeleteFramebuffers(buffers[i]);
            if (textures[i] != 0)
                GL11.glDeleteTextures(textures[i]);
            buffers[i] = 0;
            textures[i] = 0;
        }
    }

    private static void bind(int framebuffer)
    {
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
    }

    private static boolean complete()
    {
        return ARBFramebufferObject.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
            == GL30.GL_FRAMEBUFFER_COMPLETE;
    }

    /**
     * Spans clip space from -1 to 1 with texture coordinates from 0 to 1; because the vertex
     * shader ignores the matrices, the quad always fills the current viewport.
     */
    private static void quad(int texture)
    {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0.0F, 0.0F); GL11.glVertex2f(-1.0F, -1.0F);
        GL11.glTexCoord2f(1.0F, 0.0F); GL11.glVertex2f(1.0F, -1.0F);
        GL11.glTexCoord2f(1.0F, 1.0F); GL11.glVertex2f(1.0F, 1.0F);
        GL11.glTexCoord2f(0.0F, 1.0F); GL11.glVertex2f(-1.0F, 1.0F);
        GL11.glEnd();
    }
}
