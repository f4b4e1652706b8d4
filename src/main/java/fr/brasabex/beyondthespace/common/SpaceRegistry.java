/*
 * Holds the mod's creative tab and its single item, and registers that item when Forge fires the
 * item registry event.
 */
package fr.brasabex.beyondthespace.common;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class SpaceRegistry {
    /**
     * TAB must be declared before REMOTE because the item's constructor reads `SpaceRegistry.TAB`;
     * the icon's reference to REMOTE runs only when the tab asks for it.
     */
    public static final CreativeTabs TAB = new CreativeTabs("beyondthespace") {
        @Override public ItemStack func_78016_d() { return new ItemStack(REMOTE); }
    };
    public static final ItemOrbitalRemote REMOTE = new ItemOrbitalRemote();

    private SpaceRegistry() { }

    @SubscribeEvent
    public static void items(RegistryEvent.Register<Item> event) {
        event.getRegistry().register(REMOTE);
    }
}
