// Stand-in of the host (LWJGL 2): the capabilities of the stand-in's GL 3.0 context.
package org.lwjgl.opengl;

public final class ContextCapabilities {
    public final boolean OpenGL14 = true;
    public final boolean OpenGL20 = true;
    public final boolean OpenGL21 = true;
    public final boolean OpenGL30 = true;
    public final boolean GL_ARB_framebuffer_object = true;
    public final boolean GL_ARB_pixel_buffer_object = true;

    ContextCapabilities() {
    }
}
