// Stand-in of the host (LWJGL 2): OpenGL 2.1 constants.
package org.lwjgl.opengl;

public final class GL21 {
    public static final int GL_PIXEL_UNPACK_BUFFER = 0x88EC;
    public static final int GL_PIXEL_UNPACK_BUFFER_BINDING = 0x88EF;

    private GL21() {
    }
}
