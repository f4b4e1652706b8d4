// Stand-in of the host (LWJGL 2): OpenGL 1.3, texture units over StandinGL.
package org.lwjgl.opengl;

public final class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0;
    public static final int GL_TEXTURE1 = 0x84C1;
    public static final int GL_ACTIVE_TEXTURE = 0x84E0;
    public static final int GL_MAX_TEXTURE_UNITS = 0x84E2;
    public static final int GL_TEXTURE_CUBE_MAP = 0x8513;
    public static final int GL_COMBINE = 0x8570;
    public static final int GL_COMBINE_RGB = 0x8571;
    public static final int GL_COMBINE_ALPHA = 0x8572;
    public static final int GL_RGB_SCALE = 0x8573;
    public static final int GL_PRIMARY_COLOR = 0x8577;
    public static final int GL_SOURCE0_RGB = 0x8580;
    public static final int GL_SOURCE1_RGB = 0x8581;
    public static final int GL_SOURCE0_ALPHA = 0x8588;
    public static final int GL_SOURCE1_ALPHA = 0x8589;
    public static final int GL_OPERAND0_RGB = 0x8590;
    public static final int GL_OPERAND1_RGB = 0x8591;
    public static final int GL_OPERAND0_ALPHA = 0x8598;
    public static final int GL_OPERAND1_ALPHA = 0x8599;

    private GL13() {
    }

    public static void glActiveTexture(int texture) {
        // Only eight units exist; GL_TEXTURE0 + 8 or beyond records an error and keeps the active
        // unit.
        StandinGL.activeTexture(texture);
    }
}
