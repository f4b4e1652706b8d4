// Stand-in of the host (LWJGL 2): the OpenGL state behind GL11..GL30, and the launcher's frame counters.
package org.lwjgl.opengl;

import java.nio.Buffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nothing is drawn. Names are handed out, shaders and framebuffers are accepted, and the state the
 * mod reads back is kept: matrix stacks with their maths, capabilities, bindings, viewport, colour
 * mask, fog mode. Stack overflows and underflows are ignored as GL does, and counted.
 */
public final class StandinGL {
    /**
     * Eight texture units, each with its own 2D binding, texture matrix stack and texture enables;
     * GL_MAX_TEXTURE_UNITS reports this fixed count rather than a driver's.
     */
    static final int UNITS = 8;
    static final int GL_FRAMEBUFFER = 0x8D40;
    private static final int GL_TEXTURE_MATRIX = 0x0BA8;
    private static final int GL_VIEWPORT_BIT = 0x800;
    private static final int GL_TRANSFORM_BIT = 0x1000;
    private static final int GL_FOG_BIT = 0x80;
    private static final int ATTRIB_DEPTH = 16;
    /**
     * Uniform names come from this pattern, not a compiler: "uniform vec2 a, b[4];" captures "a,
     * b[4]", which link splits and strips to a and b.
     */
    private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+\\w+\\s+([^;]+);");

    /** The pushable part of the state (glPushAttrib). */
    static final class State {
        Set<Integer> caps = new HashSet<>();
        int unit;
        int[] texture2D = new int[UNITS];
        int[] viewport = new int[4];
        boolean[] colorMask = {true, true, true, true};
        int fogMode = GL11.GL_EXP;
        int matrixMode = GL11.GL_MODELVIEW;

        State copy() {
            State copy = new State();
            copy.caps = new HashSet<>(caps);
            copy.unit = unit;
            copy.texture2D = texture2D.clone();
            copy.viewport = viewport.clone();
            copy.colorMask = colorMask.clone();
            copy.fogMode = fogMode;
            copy.matrixMode = matrixMode;
            return copy;
        }
    }

    static final class MatrixStack {
        final String name;
        final double[][] entries;
        int depth = 1;
        int frameDepth = 1;

        MatrixStack(String name, int max) {
            this.name = name;
            entries = new double[max][];
            entries[0] = identity();
        }

        double[] top() {
            return entries[depth - 1];
        }
    }

    static final class Program {
        final List<Integer> shaders = new ArrayList<>();
        final List<String> uniforms = new ArrayList<>();
        boolean linked;
    }

    static final class Shader {
        String source;
        boolean compiled;
    }

    static State state = new State();
    private static final Deque<State> attribs = new ArrayDeque<>();
    private static final Deque<Integer> masks = new ArrayDeque<>();
    private static int attribFrameDepth;
    private static int clientAttribs;
    private static int clientAttribFrameDepth;
    /**
     * Depths are fixed: 32 modelview entries, 4 projection and 4 per texture unit, where GL only
     * sets minimums of 32, 2 and 2.
     */
    static final MatrixStack modelview = new MatrixStack("modelview", 32);
    static final MatrixStack projection = new MatrixStack("projection", 4);
    static final MatrixStack[] textureMatrix = new MatrixStack[UNITS];
    static final Set<Integer> textures = new HashSet<>();
    static final Map<Integer, Map<Integer, int[]>> framebuffers = new HashMap<>();
    static final Set<Integer> renderbuffers = new HashSet<>();
    static final Map<Integer, Program> programs = new HashMap<>();
    static final Map<Integer, Shader> shaders = new HashMap<>();
    static final Map<Integer, Integer> bufferBindings = new HashMap<>();
    private static int nextTexture = 1, nextFramebuffer = 1, nextRenderbuffer = 1, nextProgram = 1;
    static int program;
    static int drawFramebuffer;
    static int readFramebuffer;
    private static int beginMode = -1;
    private static int beginVertices;

    private static final List<Integer> draws = new ArrayList<>();
    private static long vertices;
    private static final List<String> errors = new ArrayList<>();

    static {
        for (int unit = 0; unit < UNITS; unit++)
            textureMatrix[unit] = new MatrixStack("texture " + unit, 4);
    }

    private StandinGL() {
    }

    // ---- frame counters for the launcher ----

    /** Starts a frame: counters go to zero and the stack depths at its start are noted. */
    public static void beginFrame() {
        // Only the counters and frame-start depths reset; matrices, attribute stacks, bindings and
        // objects carry over between frames.
        draws.clear();
        vertices = 0;
        errors.clear();
        for (MatrixStack stack : stacks()) stack.frameDepth = stack.depth;
        attribFrameDepth = attribs.size();
        clientAttribFrameDepth = clientAttribs;
    }

    /** The vertex count of each draw since beginFrame, in order. */
    public static List<Integer> draws() {
        return new ArrayList<>(draws);
    }

    public static long vertices() {
        return vertices;
    }

    /** Stack overflows, underflows and other GL errors raised since beginFrame. */
    public static List<String> errors() {
        return new ArrayList<>(errors);
    }

    /**
     * The stacks not back at their base depth (1 for matrices, 0 for attributes), as "modelview 3
     * (1 at frame start)", and a matrix mode other than modelview.
     */
    public static List<String> unbalancedStacks() {
        List<String> out = new ArrayList<>();
        // Depths are compared with their base, not the frame-start value, so a stack left deep
        // earlier is listed every frame; the frame-start figure shows whether this frame added to
        // it.
        for (MatrixStack stack : stacks())
            if (stack.depth != 1) out.add(stack.name + " " + stack.depth + " (" + stack.frameDepth + " at frame start)");
        if (!attribs.isEmpty()) out.add("attrib " + attribs.size() + " (" + attribFrameDepth + " at frame start)");
        if (clientAttribs != 0)
            out.add("client attrib " + clientAttribs + " (" + clientAttribFrameDepth + " at frame start)");
        if (state.matrixMode != GL11.GL_MODELVIEW) out.add("matrix mode 0x" + Integer.toHexString(state.matrixMode));
        return out;
    }

    /** Counts one draw of the given number of vertices (the Tessellator and glBegin/glEnd). */
    public static void countDraw(int count) {
        draws.add(count);
        vertices += count;
    }

    private static List<MatrixStack> stacks() {
        List<MatrixStack> all = new ArrayList<>(Arrays.asList(modelview, projection));
        all.addAll(Arrays.asList(textureMatrix));
        return all;
    }

    public static void error(String message) {
        errors.add(message);
    }

    // ---- matrices ----

    static double[] identity() {
        double[] m = new double[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    static MatrixStack current() {
        switch (state.matrixMode) {
            case GL11.GL_PROJECTION:
                return projection;
            case GL11.GL_TEXTURE:
                return textureMatrix[state.unit];
            default:
                return modelview;
        }
    }

    public static void matrixMode(int mode) {
        if (mode != GL11.GL_MODELVIEW && mode != GL11.GL_PROJECTION && mode != GL11.GL_TEXTURE) {
            error("glMatrixMode: invalid mode 0x" + Integer.toHexString(mode));
            return;
        }
        state.matrixMode = mode;
    }

    public static void pushMatrix() {
        MatrixStack stack = current();
        if (stack.depth == stack.entries.length) {
            error(stack.name + " stack overflow");
            return;
        }
        stack.entries[stack.depth] = stack.top().clone();
        stack.depth++;
    }

    public static void popMatrix() {
        MatrixStack stack = current();
        if (stack.depth == 1) {
            error(stack.name + " stack underflow");
            return;
        }
        stack.entries[--stack.depth] = null;
    }

    public static void loadIdentity() {
        load(identity());
    }

    static void load(double[] m) {
        MatrixStack stack = current();
        stack.entries[stack.depth - 1] = m.clone();
    }

    /** Post-multiplies the current matrix by m (column-major), as glMultMatrix does. */
    public static void multiply(double[] m) {
        MatrixStack stack = current();
        double[] a = stack.top();
        double[] r = new double[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) sum += a[k * 4 + row] * m[col * 4 + k];
                r[col * 4 + row] = sum;
            }
        stack.entries[stack.depth - 1] = r;
    }

    public static void translate(double x, double y, double z) {
        double[] m = identity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        multiply(m);
    }

    public static void scale(double x, double y, double z) {
        double[] m = identity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
        multiply(m);
    }

    /** Rotation by angle degrees about (x, y, z), which is normalised first. */
    public static void rotate(double angle, double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length == 0) return;
        x /= length;
        y /= length;
        z /= length;
        double c = Math.cos(Math.toRadians(angle));
        double s = Math.sin(Math.toRadians(angle));
        double t = 1 - c;
        double[] m = identity();
        m[0] = x * x * t + c;
        m[1] = y * x * t + z * s;
        m[2] = x * z * t - y * s;
        m[4] = x * y * t - z * s;
        m[5] = y * y * t + c;
        m[6] = y * z * t + x * s;
        m[8] = x * z * t + y * s;
        m[9] = y * z * t - x * s;
        m[10] = z * z * t + c;
        multiply(m);
    }

    static double[] readMatrix(java.nio.FloatBuffer buffer) {
        checkBuffer(buffer, 16);
        double[] m = new double[16];
        for (int i = 0; i < 16; i++) m[i] = buffer.get(buffer.position() + i);
        return m;
    }

    static double[] queryMatrix(int pname) {
        switch (pname) {
            case GL11.GL_MODELVIEW_MATRIX:
                return modelview.top();
            case GL11.GL_PROJECTION_MATRIX:
                return projection.top();
            case GL_TEXTURE_MATRIX:
                return textureMatrix[state.unit].top();
            default:
                return null;
        }
    }

    /** LWJGL refuses buffers with fewer elements remaining than a call may touch. */
    static void checkBuffer(Buffer buffer, int size) {
        if (buffer.remaining() < size)
            throw new IllegalArgumentException("Number of remaining buffer elements is "
                    + buffer.remaining() + ", must be at least " + size);
    }

    // ---- capabilities and attributes ----

    /** Texture targets are enabled per texture unit; other capabilities once. */
    static int capKey(int cap) {
        boolean texture = cap == GL11.GL_TEXTURE_1D || cap == GL11.GL_TEXTURE_2D || cap == GL12.GL_TEXTURE_3D
                || cap == GL13.GL_TEXTURE_CUBE_MAP;
        return texture ? cap | state.unit << 20 : cap;
    }

    public static void setEnabled(int cap, boolean enabled) {
        if (enabled) state.caps.add(capKey(cap));
        else state.caps.remove(capKey(cap));
    }

    public static boolean isEnabled(int cap) {
        return state.caps.contains(capKey(cap));
    }

    static void pushAttrib(int mask) {
        if (attribs.size() == ATTRIB_DEPTH) {
            error("attrib stack overflow");
            return;
        }
        // The whole state is copied whatever the mask; popAttrib uses the mask to choose what
        // comes back.
        attribs.push(state.copy());
        masks.push(mask);
    }

    static void popAttrib() {
        if (attribs.isEmpty()) {
            error("attrib stack underflow");
            return;
        }
        State saved = attribs.pop();
        int mask = masks.pop();
        // Only these groups are restored; GL_ALL_ATTRIB_BITS brings back all of them, and no other
        // GL state is saved here.
        if ((mask & GL11.GL_ENABLE_BIT) != 0) state.caps = saved.caps;
        if ((mask & GL11.GL_TEXTURE_BIT) != 0) {
            state.unit = saved.unit;
            state.texture2D = saved.texture2D;
        }
        if ((mask & GL_VIEWPORT_BIT) != 0) state.viewport = saved.viewport;
        if ((mask & GL11.GL_COLOR_BUFFER_BIT) != 0) state.colorMask = saved.colorMask;
        if ((mask & GL_FOG_BIT) != 0) state.fogMode = saved.fogMode;
        if ((mask & GL_TRANSFORM_BIT) != 0) state.matrixMode = saved.matrixMode;
    }

    static void pushClientAttrib() {
        if (clientAttribs == ATTRIB_DEPTH) error("client attrib stack overflow");
        else clientAttribs++;
    }

    static void popClientAttrib() {
        if (clientAttribs == 0) error("client attrib stack underflow");
        else clientAttribs--;
    }

    public static void setViewport(int x, int y, int width, int height) {
        state.viewport = new int[]{x, y, width, height};
    }

    public static void setFogMode(int mode) {
        state.fogMode = mode;
    }

    // ---- queries ----

    static int getInteger(int pname) {
        switch (pname) {
            case GL11.GL_MATRIX_MODE:
                return state.matrixMode;
            case GL11.GL_MODELVIEW_STACK_DEPTH:
                return modelview.depth;
            case GL11.GL_TEXTURE_BINDING_2D:
                return state.texture2D[state.unit];
            case GL11.GL_FOG_MODE:
                return state.fogMode;
            case GL13.GL_ACTIVE_TEXTURE:
                return GL13.GL_TEXTURE0 + state.unit;
            case GL13.GL_MAX_TEXTURE_UNITS:
                return UNITS;
            case GL20.GL_CURRENT_PROGRAM:
                return program;
            case GL30.GL_DRAW_FRAMEBUFFER_BINDING:
                return drawFramebuffer;
            case GL30.GL_READ_FRAMEBUFFER_BINDING:
                return readFramebuffer;
            case GL21.GL_PIXEL_UNPACK_BUFFER_BINDING:
                return bufferBindings.getOrDefault(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            default:
                throw new IllegalArgumentException("glGetInteger: 0x" + Integer.toHexString(pname)
                        + " is not kept by the GL stand-in");
        }
    }

    // ---- textures ----

    public static int genTexture() {
        int name = nextTexture++;
        textures.add(name);
        return name;
    }

    public static void bindTexture(int texture) {
        if (texture != 0) textures.add(texture);
        state.texture2D[state.unit] = texture;
    }

    public static void deleteTexture(int texture) {
        // Attachments naming the texture stay, so a framebuffer holding it then checks as
        // incomplete; GL would detach it from the bound framebuffer.
        if (texture == 0 || !textures.remove(texture)) return;
        for (int unit = 0; unit < UNITS; unit++)
            if (state.texture2D[unit] == texture) state.texture2D[unit] = 0;
    }

    public static void activeTexture(int texture) {
        int unit = texture - GL13.GL_TEXTURE0;
        if (unit < 0 || unit >= UNITS) {
            error("glActiveTexture: invalid unit 0x" + Integer.toHexString(texture));
            return;
        }
        state.unit = unit;
    }

    // ---- framebuffers ----

    public static int genFramebuffer() {
        int name = nextFramebuffer++;
        framebuffers.put(name, new HashMap<>());
        return name;
    }

    public static int genRenderbuffer() {
        int name = nextRenderbuffer++;
        renderbuffers.add(name);
        return name;
    }

    public static void bindFramebuffer(int target, int framebuffer) {
        if (framebuffer != 0 && !framebuffers.containsKey(framebuffer)) framebuffers.put(framebuffer, new HashMap<>());
        if (target == GL_FRAMEBUFFER || target == GL30.GL_DRAW_FRAMEBUFFER) drawFramebuffer = framebuffer;
        if (target == GL_FRAMEBUFFER || target == GL30.GL_READ_FRAMEBUFFER) readFramebuffer = framebuffer;
    }

    static int bound(int target) {
        return target == GL30.GL_READ_FRAMEBUFFER ? readFramebuffer : drawFramebuffer;
    }

    /** Attaches (type, name) to the framebuffer bound to target; name 0 detaches. */
    public static void attach(int target, int attachment, int type, int name) {
        Map<Integer, int[]> attachments = framebuffers.get(bound(target));
        if (attachments == null) {
            error("attachment to the default framebuffer");
            return;
        }
        if (name == 0) attachments.remove(attachment);
        else attachments.put(attachment, new int[]{type, name});
    }

    static int attachmentParameter(int target, int attachment, int pname) {
        Map<Integer, int[]> attachments = framebuffers.get(bound(target));
        if (attachments == null) {
            error("attachment query on the default framebuffer");
            return 0;
        }
        int[] attached = attachments.get(attachment);
        if (pname == GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) return attached == null ? GL11.GL_NONE : attached[0];
        if (pname == GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) return attached == null ? 0 : attached[1];
        throw new IllegalArgumentException("glGetFramebufferAttachmentParameteri: 0x" + Integer.toHexString(pname)
                + " is not kept by the GL stand-in");
    }

    /** Complete when it is the default framebuffer, or has attachments that all still exist. */
    static int checkFramebuffer(int target) {
        int framebuffer = bound(target);
        // Only that the attachments exist is checked; GL also checks their formats and the draw
        // and read buffers, so a framebuffer GL rejects may read as complete here.
        if (framebuffer == 0) return GL30.GL_FRAMEBUFFER_COMPLETE;
        Map<Integer, int[]> attachments = framebuffers.get(framebuffer);
        if (attachments.isEmpty()) return 0x8CD7; // GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT
        for (int[] attached : attachments.values()) {
            boolean exists = attached[0] == GL30.GL_RENDERBUFFER ? renderbuffers.contains(attached[1])
                    : textures.contains(attached[1]);
            if (!exists) return 0x8CD6; // GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT
        }
        return GL30.GL_FRAMEBUFFER_COMPLETE;
    }

    public static void deleteFramebuffer(int framebuffer) {
        if (framebuffer == 0 || framebuffers.remove(framebuffer) == null) return;
        if (drawFramebuffer == framebuffer) drawFramebuffer = 0;
        if (readFramebuffer == framebuffer) readFramebuffer = 0;
    }

    // ---- shaders and programs ----

    static int createShader(int type) {
        if (type != GL20.GL_VERTEX_SHADER && type != GL20.GL_FRAGMENT_SHADER) {
            error("glCreateShader: invalid type 0x" + Integer.toHexString(type));
            return 0;
        }
        int name = nextProgram++;
        shaders.put(name, new Shader());
        return name;
    }

    static Shader shader(int name, String call) {
        Shader shader = shaders.get(name);
        if (shader == null) error(call + ": no shader " + name);
        return shader;
    }

    static Program program(int name, String call) {
        Program program = programs.get(name);
        if (program == null) error(call + ": no program " + name);
        return program;
    }

    static int createProgram() {
        int name = nextProgram++;
        programs.put(name, new Program());
        return name;
    }

    /** Linked when it has shaders and every one compiled; the uniforms are those they declare. */
    static void link(Program program) {
        program.uniforms.clear();
        // Locations are the order of first declaration across the attached shaders, from 0; every
        // declared uniform gets one, where a GL compiler may drop unused ones and return -1.
        program.linked = !program.shaders.isEmpty();
        for (int name : program.shaders) {
            Shader shader = shaders.get(name);
            if (shader == null || !shader.compiled) {
                program.linked = false;
                continue;
            }
            Matcher matcher = UNIFORM.matcher(shader.source);
            while (matcher.find())
                for (String declared : matcher.group(1).split(",")) {
                    String uniform = declared.replaceAll("\\[.*", "").trim();
                    if (!program.uniforms.contains(uniform)) program.uniforms.add(uniform);
                }
        }
    }

    static void useProgram(int name) {
        if (name != 0) {
            Program used = program(name, "glUseProgram");
            if (used == null) return;
            if (!used.linked) {
                error("glUseProgram: program " + name + " is not linked");
                return;
            }
        }
        program = name;
    }

    static void uniform(int location) {
        if (location != -1 && program == 0) error("glUniform with no program in use");
    }

    // ---- immediate mode ----

    static void begin(int mode) {
        // A nested glBegin records an error yet restarts with the new mode and a zero count; GL
        // would ignore the inner call.
        if (beginMode >= 0) error("glBegin inside glBegin");
        beginMode = mode;
        beginVertices = 0;
    }

    static void vertex() {
        if (beginMode < 0) error("glVertex outside glBegin");
        else beginVertices++;
    }

    static void end() {
        if (beginMode < 0) {
            error("glEnd without glBegin");
            return;
        }
        // Each glBegin/glEnd pair adds one entry to draws(), even with zero vertices.
        countDraw(beginVertices);
        beginMode = -1;
    }
}
