// Stand-in of the host (Minecraft 1.12.2): an offscreen target with a colour texture and a depth renderbuffer.
package net.minecraft.client.shader;

import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.StandinGL;

public class Framebuffer {
    public int field_147622_a;
    public int field_147620_b;
    public int field_147621_c;
    public int field_147618_d;
    public boolean field_147619_e;
    public int field_147616_f;

    public Framebuffer(int width, int height, boolean useDepth) {
        field_147619_e = useDepth;
        field_147621_c = field_147622_a = width;
        field_147618_d = field_147620_b = height;
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        field_147616_f = ARBFramebufferObject.glGenFramebuffers();
        int colorTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, null);
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, field_147616_f);
        ARBFramebufferObject.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorTexture, 0);
        if (useDepth) {
            int depthBuffer = StandinGL.genRenderbuffer();
            ARBFramebufferObject.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL30.GL_RENDERBUFFER, depthBuffer);
        }
        if (ARBFramebufferObject.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("Framebuffer is not complete");
        // Restores the earlier draw, read and texture bindings and clears nothing, whereas
        // Minecraft's Framebuffer clears the new target and leaves framebuffer 0 bound.
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
    }
}
