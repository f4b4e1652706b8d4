// Stand-in of the host (Forge 14.23.5.2859): the entity render pass being drawn.
package net.minecraftforge.client;

public class ForgeHooksClient {
    static int renderPass = -1;

    /** 0 opaque, 1 translucent, -1 outside the entity passes. */
    public static void setRenderPass(int pass) {
        renderPass = pass;
    }
}
