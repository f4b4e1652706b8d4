// Stand-in of the host (Forge 14.23.5.2859): before one first-person hand and its item are drawn.
package net.minecraftforge.client.event;

import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Forge's event also carries the partial ticks and the interpolated pitch.
 */
public class RenderSpecificHandEvent extends Event {
    private final EnumHand hand;
    private final float swingProgress;
    private final float equipProgress;
    private final ItemStack stack;

    public RenderSpecificHandEvent(EnumHand hand, float swingProgress, float equipProgress, ItemStack stack) {
        this.hand = hand;
        this.swingProgress = swingProgress;
        this.equipProgress = equipProgress;
        this.stack = stack;
    }

    public EnumHand getHand() {
        return hand;
    }

    public float getSwingProgress() {
        return swingProgress;
    }

    public float getEquipProgress() {
        return equipProgress;
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
