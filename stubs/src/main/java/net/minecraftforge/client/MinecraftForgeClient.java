// Stand-in of the host (Forge 14.23.5.2859): client state Forge exposes to mods.
package net.minecraftforge.client;

public class MinecraftForgeClient {
    public static int getRenderPass() {
        return ForgeHooksClient.renderPass;
    }
}
