// Stand-in of the host (LWJGL 2): OpenGL 1.1 over the state kept by StandinGL; nothing is drawn.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class GL11 {
    public static final int GL_POINTS = 0;
    public static final int GL_LINES = 1;
    public static final int GL_LINE_LOOP = 2;
    public static final int GL_LINE_STRIP = 3;
    public static final int GL_TRIANGLES = 4;
    public static final int GL_TRIANGLE_FAN = 6;
    public static final int GL_QUADS = 7;
    public static final int GL_QUAD_STRIP = 8;
    public static final int GL_NONE = 0;
    public static final int GL_ONE = 1;
    public static final int GL_SRC_COLOR = 0x300;
    public static final int GL_SRC_ALPHA = 0x302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x303;
    public static final int GL_LEQUAL = 0x203;
    public static final int GL_GREATER = 0x204;
    public static final int GL_BACK = 0x405;
    public static final int GL_FRONT_AND_BACK = 0x408;
    public static final int GL_EXP = 0x800;
    public static final int GL_EXP2 = 0x801;
    public static final int GL_CCW = 0x901;
    public static final int GL_POINT_SMOOTH = 0xB10;
    public static final int GL_CULL_FACE = 0xB44;
    public static final int GL_LIGHTING = 0xB50;
    public static final int GL_FOG = 0xB60;
    public static final int GL_FOG_MODE = 0xB65;
    public static final int GL_DEPTH_TEST = 0xB71;
    public static final int GL_STENCIL_TEST = 0xB90;
    public static final int GL_MATRIX_MODE = 0xBA0;
    public static final int GL_VIEWPORT = 0xBA2;
    public static final int GL_MODELVIEW_STACK_DEPTH = 0xBA3;
    public static final int GL_MODELVIEW_MATRIX = 0xBA6;
    public static final int GL_PROJECTION_MATRIX = 0xBA7;
    public static final int GL_ALPHA_TEST = 0xBC0;
    public static final int GL_BLEND = 0xBE2;
    public static final int GL_COLOR_LOGIC_OP = 0xBF2;
    public static final int GL_SCISSOR_TEST = 0xC11;
    public static final int GL_COLOR_WRITEMASK = 0xC23;
    public static final int GL_TEXTURE_1D = 0xDE0;
    public static final int GL_TEXTURE_2D = 0xDE1;
    public static final int GL_UNSIGNED_BYTE = 0x1401;
    public static final int GL_UNSIGNED_INT = 0x1405;
    public static final int GL_MODELVIEW = 0x1700;
    public static final int GL_PROJECTION = 0x1701;
    public static final int GL_TEXTURE = 0x1702;
    public static final int GL_DEPTH_COMPONENT = 0x1902;
    public static final int GL_RGBA = 0x1908;
    public static final int GL_FILL = 0x1B02;
    public static final int GL_FLAT = 0x1D00;
    public static final int GL_SMOOTH = 0x1D01;
    public static final int GL_MODULATE = 0x2100;
    public static final int GL_TEXTURE_ENV_MODE = 0x2200;
    public static final int GL_TEXTURE_ENV = 0x2300;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_LINEAR = 0x2601;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_TEXTURE_WRAP_S = 0x2802;
    public static final int GL_TEXTURE_WRAP_T = 0x2803;
    public static final int GL_REPEAT = 0x2901;
    public static final int GL_CLIP_PLANE0 = 0x3000;
    public static final int GL_TEXTURE_BINDING_2D = 0x8069;
    public static final int GL_RGBA8 = 0x8058;
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_ENABLE_BIT = 0x2000;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_TEXTURE_BIT = 0x40000;
    public static final int GL_ALL_ATTRIB_BITS = 0xFFFFF;
    public static final int GL_CLIENT_PIXEL_STORE_BIT = 0x1;
    public static final int GL_CLIENT_VERTEX_ARRAY_BIT = 0x2;
    public static final int GL_CLIENT_ALL_ATTRIB_BITS = 0xFFFFFFFF;

    private GL11() {
    }

    public static void glEnable(int cap) {
        StandinGL.setEnabled(cap, true);
    }

    public static void glDisable(int cap) {
        StandinGL.setEnabled(cap, false);
    }

    public static boolean glIsEnabled(int cap) {
        return StandinGL.isEnabled(cap);
    }

    public static void glMatrixMode(int mode) {
        StandinGL.matrixMode(mode);
    }

    public static void glPushMatrix() {
        StandinGL.pushMatrix();
    }

    public static void glPopMatrix() {
        StandinGL.popMatrix();
    }

    public static void glLoadIdentity() {
        StandinGL.loadIdentity();
    }

    public static void glLoadMatrix(FloatBuffer m) {
        StandinGL.load(StandinGL.readMatrix(m));
    }

    public static void glMultMatrix(FloatBuffer m) {
        StandinGL.multiply(StandinGL.readMatrix(m));
    }

    public static void glTranslated(double x, double y, double z) {
        StandinGL.translate(x, y, z);
    }

    public static void glRotated(double angle, double x, double y, double z) {
        StandinGL.rotate(angle, x, y, z);
    }

    public static void glScaled(double x, double y, double z) {
        StandinGL.scale(x, y, z);
    }

    public static void glOrtho(double left, double right, double bottom, double top, double zNear, double zFar) {
        double[] m = StandinGL.identity();
        m[0] = 2 / (right - left);
        m[5] = 2 / (top - bottom);
        m[10] = -2 / (zFar - zNear);
        m[12] = -(right + left) / (right - left);
        m[13] = -(top + bottom) / (top - bottom);
        m[14] = -(zFar + zNear) / (zFar - zNear);
        StandinGL.multiply(m);
    }

    /** Writes the matrix column-major at the buffer's position, which does not move. */
    public static void glGetFloat(int pname, FloatBuffer params) {
        StandinGL.checkBuffer(params, 16);
        double[] m = StandinGL.queryMatrix(pname);
        // Only the three matrix names are kept; any other pname throws IllegalArgumentException,
        // where GL would raise GL_INVALID_ENUM.
        if (m == null)
            throw new IllegalArgumentException("glGetFloat: 0x" + Integer.toHexString(pname)
                    + " is not kept by the GL stand-in");
        for (int i = 0; i < 16; i++) params.put(params.position() + i, (float) m[i]);
    }

    public static int glGetInteger(int pname) {
        // Names that getInteger does not keep throw likewise, instead of raising a GL error.
        return StandinGL.getInteger(pname);
    }

    public static void glGetInteger(int pname, IntBuffer params) {
        StandinGL.checkBuffer(params, 16);
        if (pname == GL_VIEWPORT) {
            for (int i = 0; i < 4; i++) params.put(params.position() + i, StandinGL.state.viewport[i]);
        } else {
            params.put(params.position(), StandinGL.getInteger(pname));
        }
    }

    public static void glGetBoolean(int pname, ByteBuffer params) {
        StandinGL.checkBuffer(params, 16);
        // Only the colour mask is answered; other names throw.
        if (pname != GL_COLOR_WRITEMASK)
            throw new IllegalArgumentException("glGetBoolean: 0x" + Integer.toHexString(pname)
                    + " is not kept by the GL stand-in");
        for (int i = 0; i < 4; i++) params.put(params.position() + i, (byte) (StandinGL.state.colorMask[i] ? 1 : 0));
    }

    public static void glPushAttrib(int mask) {
        StandinGL.pushAttrib(mask);
    }

    public static void glPopAttrib() {
        StandinGL.popAttrib();
    }

    public static void glPushClientAttrib(int mask) {
        // The mask is ignored; only a depth count is kept, and no client state is saved or
        // restored.
        StandinGL.pushClientAttrib();
    }

    public static void glPopClientAttrib() {
        StandinGL.popClientAttrib();
    }

    public static void glViewport(int x, int y, int width, int height) {
        StandinGL.setViewport(x, y, width, height);
    }

    public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        StandinGL.state.colorMask = new boolean[]{red, green, blue, alpha};
    }

    public static int glGenTextures() {
        return StandinGL.genTexture();
    }

    public static void glBindTexture(int target, int texture) {
        // Only 2D bindings are kept; binding any other target does nothing here.
        if (target == GL_TEXTURE_2D) StandinGL.bindTexture(texture);
    }

    public static void glDeleteTextures(int texture) {
        StandinGL.deleteTexture(texture);
    }

    public static void glBegin(int mode) {
        StandinGL.begin(mode);
    }

    public static void glVertex2f(float x, float y) {
        // Coordinates are dropped; the call only adds to the count that glEnd records as one draw.
        StandinGL.vertex();
    }

    public static void glEnd() {
        StandinGL.end();
    }

    public static void glClipPlane(int plane, DoubleBuffer equation) {
        // Only the buffer size is checked; the plane equation is not stored.
        StandinGL.checkBuffer(equation, 4);
    }

    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                    int format, int type, ByteBuffer pixels) {
        // Only checks that the active unit has a 2D texture bound, recording an error string if
        // not; size, format and pixels are not read or kept.
        if (StandinGL.state.texture2D[StandinGL.state.unit] == 0) StandinGL.error("glTexImage2D with no texture bound");
    }

    // State that is never read back: accepted and dropped.

    public static void glTexCoord2f(float s, float t) {
    }

    public static void glAlphaFunc(int func, float ref) {
    }

    public static void glBlendFunc(int sfactor, int dfactor) {
    }

    public static void glClear(int mask) {
    }

    public static void glClearColor(float red, float green, float blue, float alpha) {
    }

    public static void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y,
                                           int width, int height) {
    }

    public static void glCullFace(int mode) {
    }

    public static void glDepthFunc(int func) {
    }

    public static void glDepthMask(boolean flag) {
    }

    public static void glDepthRange(double zNear, double zFar) {
    }

    public static void glDrawBuffer(int mode) {
    }

    public static void glFrontFace(int mode) {
    }

    public static void glLineWidth(float width) {
    }

    public static void glPointSize(float size) {
    }

    public static void glPolygonMode(int face, int mode) {
    }

    public static void glShadeModel(int mode) {
    }

    public static void glTexEnvi(int target, int pname, int param) {
    }

    public static void glTexParameteri(int target, int pname, int param) {
    }
}
