// Stand-in of the host (Minecraft 1.12.2 + Forge): an item type.
package net.minecraft.item;

import net.minecraft.client.renderer.tileentity.TileEntityItemStackRenderer;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

public class Item extends IForgeRegistryEntry.Impl<Item> {
    /** The item registry; the loader fires RegistryEvent.Register for it. */
    public static final IForgeRegistry<Item> REGISTRY = new IForgeRegistry.Simple<>();

    private String unlocalizedName = "";
    private CreativeTabs tab;
    private int maxStackSize = 64;
    private TileEntityItemStackRenderer itemRenderer;

    @Override public Class<Item> getRegistryType() { return Item.class; }

    public Item func_77655_b(String name) { unlocalizedName = name; return this; }
    public Item func_77637_a(CreativeTabs tab) { this.tab = tab; return this; }
    public Item func_77625_d(int size) { maxStackSize = size; return this; }

    /** Forge: the renderer that draws this item in code (client side). */
    public void setTileEntityItemStackRenderer(TileEntityItemStackRenderer renderer) {
        itemRenderer = renderer;
        System.out.println("[registry] item renderer " + getRegistryName() + " " + renderer.getClass().getSimpleName());
    }
    public TileEntityItemStackRenderer getTileEntityItemStackRenderer() { return itemRenderer; }

    public int getItemStackLimit() { return maxStackSize; }

    /** Right click with the item in the air; nothing happens unless an item says so. */
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        return new ActionResult<>(EnumActionResult.PASS, player.func_184586_b(hand));
    }

    /** Forge: whether switching between the two stacks replays the hand's equip animation. */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    @Override public String toString() { return getRegistryName() == null ? unlocalizedName : getRegistryName().toString(); }
}
