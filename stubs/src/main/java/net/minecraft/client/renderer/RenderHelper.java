// Stand-in of the host (Minecraft 1.12.2): switches the standard item lighting on and off.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;

public class RenderHelper {
    private static final int LIGHT0 = 0x4000;
    private static final int LIGHT1 = 0x4001;
    private static final int COLOR_MATERIAL = 0xB57;

    public static void func_74519_b() {
        for (int cap : new int[]{GL11.GL_LIGHTING, LIGHT0, LIGHT1, COLOR_MATERIAL}) GL11.glEnable(cap);
    }

    public static void func_74518_a() {
        for (int cap : new int[]{GL11.GL_LIGHTING, LIGHT0, LIGHT1, COLOR_MATERIAL}) GL11.glDisable(cap);
    }
}
