// Stand-in of the host (Minecraft 1.12.2): the frame's far plane and the lightmap unit switch.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public class EntityRenderer {
    private float field_78530_s;

    /** Turns texturing on for the lightmap unit, leaving the active unit as it was. */
    public void func_180436_i() {
        lightmap(true);
    }

    public void func_175072_h() {
        lightmap(false);
    }

    private static void lightmap(boolean on) {
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(OpenGlHelper.field_77476_b);
        if (on) GL11.glEnable(GL11.GL_TEXTURE_2D);
        else GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL13.glActiveTexture(active);
    }

    /** Stand-in only: sets the far plane distance, as the start of each frame does. */
    public void setFarPlane(float distance) {
        field_78530_s = distance;
    }
}
