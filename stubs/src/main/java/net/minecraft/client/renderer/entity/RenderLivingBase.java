// Stand-in of the host (Minecraft 1.12.2): draws a living entity between Forge's Pre and Post events.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * A canceled Pre draws nothing and posts no Post. Otherwise: the model (turned to the body's yaw)
 * under its own matrix, the name label between Specials.Pre and Specials.Post, then Post.
 */
public class RenderLivingBase<T extends EntityLivingBase> extends Render<T> {
    public RenderLivingBase(RenderManager renderManager) {
        super(renderManager);
    }

    @Override
    public void doRender(T entity, double x, double y, double z, float yaw, float partialTicks) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTicks, x, y, z))) return;
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179137_b(x, y, z);
            float body = entity.field_70760_ar
                    + MathHelper.func_76142_g(entity.field_70761_aq - entity.field_70760_ar) * partialTicks;
            GlStateManager.func_179114_b(180.0F - body, 0.0F, 1.0F, 0.0F);
            drawBox(entity, 0, 0, 0);
        } finally {
            GlStateManager.func_179121_F();
        }
        if (!MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Specials.Pre<>(entity, this, x, y, z)))
            MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Specials.Post<>(entity, this, x, y, z));
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTicks, x, y, z));
    }
}
