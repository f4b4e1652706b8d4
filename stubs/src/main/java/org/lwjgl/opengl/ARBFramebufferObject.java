// Stand-in of the host (LWJGL 2): GL_ARB_framebuffer_object over the framebuffers kept by StandinGL.
package org.lwjgl.opengl;

public final class ARBFramebufferObject {
    public static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
    public static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    public static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;

    private ARBFramebufferObject() {
    }

    public static int glGenFramebuffers() {
        return StandinGL.genFramebuffer();
    }

    public static void glDeleteFramebuffers(int framebuffer) {
        StandinGL.deleteFramebuffer(framebuffer);
    }

    public static void glBindFramebuffer(int target, int framebuffer) {
        StandinGL.bindFramebuffer(target, framebuffer);
    }

    public static int glCheckFramebufferStatus(int target) {
        return StandinGL.checkFramebuffer(target);
    }

    public static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        // textarget and level are ignored; the attachment is stored as (GL_TEXTURE, texture),
        // which the object-type query then returns.
        StandinGL.attach(target, attachment, GL11.GL_TEXTURE, texture);
    }

    public static void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
        StandinGL.attach(target, attachment, GL30.GL_RENDERBUFFER, renderbuffer);
    }

    public static int glGetFramebufferAttachmentParameteri(int target, int attachment, int pname) {
        return StandinGL.attachmentParameter(target, attachment, pname);
    }
}
