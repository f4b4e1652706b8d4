// Stand-in of the host (Minecraft 1.12.2): draws a player between Forge's RenderPlayerEvent Pre and Post.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class RenderPlayer extends RenderLivingBase<EntityPlayer> {
    public RenderPlayer(RenderManager renderManager) {
        super(renderManager);
    }

    @Override
    public void doRender(EntityPlayer entity, double x, double y, double z, float yaw, float partialTicks) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(entity))) return;
        // Unlike the host, a sneaking player is not drawn 0.125 lower here.
        super.doRender(entity, x, y, z, yaw, partialTicks);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(entity));
    }
}
