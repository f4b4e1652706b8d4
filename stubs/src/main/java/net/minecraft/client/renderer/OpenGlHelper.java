// Stand-in of the host (Minecraft 1.12.2): framebuffer support and the lightmap unit.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GLContext;

public class OpenGlHelper {
    public static int field_77476_b = GL13.GL_TEXTURE1;
    public static float lastBrightnessX;
    public static float lastBrightnessY;

    /** Framebuffers are on when the context has them (GL 3.0 or the ARB extension). */
    public static boolean func_148822_b() {
        ContextCapabilities caps = GLContext.getCapabilities();
        return caps.OpenGL30 || caps.GL_ARB_framebuffer_object;
    }

    /** Sets the lightmap coordinates of the given unit; those of the lightmap unit are remembered. */
    public static void func_77475_a(int target, float x, float y) {
        if (target == field_77476_b) {
            lastBrightnessX = x;
            lastBrightnessY = y;
        }
    }
}
