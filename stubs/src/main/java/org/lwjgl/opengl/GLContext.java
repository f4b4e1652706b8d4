// Stand-in of the host (LWJGL 2): the current context, a GL 3.0 one with framebuffer objects.
package org.lwjgl.opengl;

public final class GLContext {
    private static final ContextCapabilities CAPABILITIES = new ContextCapabilities();

    private GLContext() {
    }

    public static ContextCapabilities getCapabilities() {
        return CAPABILITIES;
    }
}
