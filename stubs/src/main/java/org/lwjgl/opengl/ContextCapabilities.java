// Stand-in of the host (LWJGL 2): the capabilities of the stand-in's GL 3.0 context.
package org.lwjgl.opengl;

public final class ContextCapabilities {
    public boolean OpenGL14 = true;
    public boolean OpenGL20 = true;
    public boolean OpenGL21 = true;
    public boolean OpenGL30 = true;
    public boolean GL_ARB_framebuffer_object = true;
    public boolean GL_ARB_pixel_buffer_object = true;

    ContextCapabilities() {
    }
}
