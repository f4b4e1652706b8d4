// Stand-in of the host (LWJGL 2): OpenGL 1.4.
package org.lwjgl.opengl;

public final class GL14 {
    public static final int GL_FUNC_ADD = 0x8006;
    public static final int GL_DEPTH_COMPONENT24 = 0x81A6;
    public static final int GL_TEXTURE_COMPARE_MODE = 0x884C;

    private GL14() {
    }

    /**
     * The blend equation is discarded.
     */
    public static void glBlendEquation(int mode) {
    }
}
