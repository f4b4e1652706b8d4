package fr.brasabex.beyondthespace.client;

import java.nio.FloatBuffer;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

/**
 * Warps vanilla geometry around an anchor point with a GLSL vertex shader:
 * every vertex is moved in eye space where it is drawn, so the effect adds no
 * geometry and costs one bind per draw pass.
 *
 * <p>Along the axis the distance is remapped by a clamped cubic (continued
 * linearly outside the clamp), the transverse offset is pinched by the inverse
 * square root of that map's slope, the drift term bends points sideways and a
 * time-driven sine adds a swirl around the axis. The clock is folded to
 * 100000 host-side in double precision.
 */
@SideOnly(Side.CLIENT)
final class TidalShader {
    // GLSL 120 still exposes the fixed-function lighting state, so when
    // lighting is enabled the shader rebuilds the warped normal and lights it
    // against the two fixed-function lights itself.
    private static final String VERTEX =
            "#version 120\n"
            + "uniform vec3 anchor; uniform vec3 axis; uniform vec3 drift; uniform mat3 align;\n"
            + "uniform vec4 shape; uniform vec3 thread;\n"
            + "void main() {\n"
            + " vec4 eye = gl_ModelViewMatrix * gl_Vertex;\n"
            + " vec3 d = align * (eye.xyz / eye.w - anchor);\n"
            + " float s = dot(d, axis) / shape.x;\n"
            + " float c = clamp(s, -1.0, 1.3);\n"
            + " float u = (c + 1.0) * 0.5;\n"
            + " float j = 1.0 + shape.y * (0.3 + 0.7 * u * u);\n" // slope of the along-axis map
            + " float f = c + shape.y * (0.3 * c + 0.7 / 12.0 * ((c + 1.0) * (c + 1.0) * (c + 1.0) - 1.0)) + j * (s - c);\n" // cubic inside the clamp, linear with slope j outside
            + " float w = max(thread.x, inversesqrt(j));\n"
            + " vec3 across = d - axis * dot(d, axis);\n"
            + " vec3 p = anchor + axis * (f * shape.x) + across * w + drift * (shape.z * f * abs(f))\n"
            + "  + cross(axis, drift) * (thread.y * sin(f * 2.4 - shape.w * 0.45) * min(1.0, abs(f) * 0.5));\n"
            + " gl_Position = gl_ProjectionMatrix * vec4(p, 1.0);\n"
            + " gl_FogFragCoord = length(p);\n"
            + " gl_TexCoord[0] = gl_TextureMatrix[0] * gl_MultiTexCoord0;\n"
            + " gl_TexCoord[1] = gl_TextureMatrix[1] * gl_MultiTexCoord1;\n" // lightmap coordinates
            + " vec4 color = gl_Color;\n"
            + " vec3 n = align * (gl_NormalMatrix * gl_Normal);\n"
            + " if (thread.z > 0.5 && dot(n, n) > 1e-8) {\n"
            + "  float na = dot(n, axis);\n"
            + "  n = normalize(axis * (na / j) + (n - axis * na) / w);\n"
            + "  vec3 light = gl_LightModel.ambient.rgb + gl_LightSource[0].ambient.rgb + gl_LightSource[1].ambient.rgb\n"
            + "   + gl_LightSource[0].diffuse.rgb * max(dot(n, normalize(gl_LightSource[0].position.xyz)), 0.0)\n"
            + "   + gl_LightSource[1].diffuse.rgb * max(dot(n, normalize(gl_LightSource[1].position.xyz)), 0.0);\n"
            + "  color.rgb = min(gl_FrontMaterial.emission.rgb + color.rgb * light, vec3(1.0)); }\n"
            + " gl_FrontColor = color; gl_BackColor = color; }";
    private static final FloatBuffer rotation = BufferUtils.createFloatBuffer(9);

    private static int program;
    private static int anchor;
    private static int axis;
    private static int drift;
    private static int align;
    private static int shape;
    private static int thread;
    private static long binds;
    private static boolean failed;

    private TidalShader() {}

    static boolean isReady() {
        return !failed && program != 0;
    }

    /** Total number of successful binds. */
    static long getBindCount() {
        return binds;
    }

    static boolean isOwnProgram(int name) {
        // Checking for 0 keeps fixed function from being taken for this program while none is
        // compiled.
        return name != 0 && name == program;
    }

    /**
     * Compiles the program ahead of the first bind.
     */
    static void warmUp() {
        // A context without GL 2.0 only skips the warm-up and does not mark the shader as failed.
        if (failed || program != 0 || !GLContext.getCapabilities().OpenGL20) {
            return;
        }
        create();
    }

    /**
     * Installs the warp for the meshes about to draw.
     *
     * @return the previously active program for {@link #unbind(int)},
     *         or -1 if another program was in use or no warp was installed
     */
    static int bind(double[] anchorEye, double[] axisEye, double[] driftEye,
                    double[] alignment, double size, double amount,
                    double bend, double floor, double wobble,
                    double clock) {
        if (failed || !GLContext.getCapabilities().OpenGL20) {
            return -1;
        }
        // A non-zero program here is never replaced. The only value returned besides -1 is
        // therefore 0, and unbind switches back to fixed function.
        int interrupted = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (interrupted != 0) {
            // Another program is already in use; leave it alone.
            return -1;
        }
        if (program == 0 && !create()) {
            return -1;
        }
        GL20.glUseProgram(program);
        GL20.glUniform3f(anchor, (float) anchorEye[0], (float) anchorEye[1], (float) anchorEye[2]);
        GL20.glUniform3f(axis, (float) axisEye[0], (float) axisEye[1], (float) axisEye[2]);
        GL20.glUniform3f(drift, (float) driftEye[0], (float) driftEye[1], (float) driftEye[2]);
        // The shared buffer holds exactly 9 floats for the mat3. More than 9 alignment values
        // overflow it, and fewer upload a short matrix. It is reused on every call, so binds must
        // stay on the GL thread.
        rotation.clear();
        for (double value : alignment) {
            rotation.put((float) value);
        }
        rotation.flip();
        // With transpose false, the 9 alignment values are read column by column.
        GL20.glUniformMatrix3(align, false, rotation);
        GL20.glUniform4f(shape, (float) size, (float) amount, (float) bend,
                (float) (clock % 100000.0));
        GL20.glUniform3f(thread, (float) floor, (float) wobble,
                GL11.glIsEnabled(GL11.GL_LIGHTING) ? 1.0f : 0.0f);
        // Only binds that actually installed the program are counted.
        binds++;
        return interrupted;
    }

    /** Drops the warp, restoring the program that was active before. */
    static void unbind(int interrupted) {
        GL20.glUseProgram(interrupted);
    }

    private static boolean create() {
        int shader = 0;
        int linked = 0;
        boolean ready = false;
        try {
            shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            if (shader == 0) {
                return false;
            }
            GL20.glShaderSource(shader, VERTEX);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                return false;
            }
            linked = GL20.glCreateProgram();
            if (linked == 0) {
                return false;
            }
            GL20.glAttachShader(linked, shader);
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == 0) {
                return false;
            }
            // After linking, the program keeps its executable, so the shader can be detached and
            // deleted in the finally block.
            GL20.glDetachShader(linked, shader);
            anchor = GL20.glGetUniformLocation(linked, "anchor");
            axis = GL20.glGetUniformLocation(linked, "axis");
            drift = GL20.glGetUniformLocation(linked, "drift");
            align = GL20.glGetUniformLocation(linked, "align");
            shape = GL20.glGetUniformLocation(linked, "shape");
            thread = GL20.glGetUniformLocation(linked, "thread");
            // The program is published only after every uniform location is stored. A non-zero
            // program always comes with valid locations.
            program = linked;
            ready = true;
            return true;
        } catch (RuntimeException unsupported) {
            // The driver rejected the GL 2.0 calls.
            return false;
        } finally {
            if (shader != 0) {
                GL20.glDeleteShader(shader);
            }
            if (!ready) {
                // Any failure, including a thrown exception, disables the warp for good. isReady
                // and bind then never try again.
                failed = true;
                if (linked != 0) {
                    GL20.glDeleteProgram(linked);
                }
            }
        }
    }
}
