package fr.brasabex.beyondthespace.client;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityItemStackRenderer;
import net.minecraft.item.ItemStack;

/**
 * Item presentation of the remote outside the first-person hand: the model centred in the block
 * and scaled down, without labels.
 */
final class RemoteItemRenderer extends TileEntityItemStackRenderer {

    @Override
    public void func_179022_a(ItemStack stack){
        GlStateManager.func_179094_E();
        try {
            // Moves to the centre of the unit block; the model is drawn at a sixteenth of its
            // size.
            GlStateManager.func_179137_b(0.5, 0.5, 0.5);
            GlStateManager.func_179139_a(0.0625, 0.0625, 0.0625);
            // Labels are off outside the first-person hand.
            RemoteModel.draw(RemoteFirstPerson.look(stack, false));
        } finally {
            GlStateManager.func_179121_F();
        }
    }
}
