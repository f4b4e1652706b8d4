// Stand-in of the host (Forge 14.23.5.2859): a player interacts with a hand.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

public class PlayerInteractEvent extends PlayerEvent {
    private final EnumHand hand;

    public PlayerInteractEvent(EntityPlayer player, EnumHand hand) { super(player); this.hand = hand; }

    public ItemStack getItemStack() { return getEntityPlayer().func_184586_b(hand); }
    public World getWorld() { return getEntityPlayer().field_70170_p; }

    /** Right click with an item in the air, fired on both sides before the item is used. */
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(EntityPlayer player, EnumHand hand) { super(player, hand); }
    }
}
