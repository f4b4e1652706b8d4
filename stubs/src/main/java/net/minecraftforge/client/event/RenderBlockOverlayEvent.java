// Stand-in of the host (Forge 14.23.5.2859): before the overlay of a block the camera is inside; canceling hides it.
package net.minecraftforge.client.event;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class RenderBlockOverlayEvent extends Event {
    private final EntityPlayer player;
    private final float renderPartialTicks;
    private final IBlockState blockForOverlay;

    public RenderBlockOverlayEvent(EntityPlayer player, float renderPartialTicks, IBlockState blockForOverlay) {
        this.player = player;
        this.renderPartialTicks = renderPartialTicks;
        this.blockForOverlay = blockForOverlay;
    }

    public EntityPlayer getPlayer() {
        return player;
    }

    public float getRenderPartialTicks() {
        return renderPartialTicks;
    }

    public IBlockState getBlockForOverlay() {
        return blockForOverlay;
    }
}
