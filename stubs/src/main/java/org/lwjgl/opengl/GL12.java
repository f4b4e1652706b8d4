// Stand-in of the host (LWJGL 2): OpenGL 1.2 constants.
package org.lwjgl.opengl;

public final class GL12 {
    public static final int GL_TEXTURE_3D = 0x806F;
    public static final int GL_CLAMP_TO_EDGE = 0x812F;

    private GL12() {
    }
}
