// Stand-in of the host (Minecraft 1.12.2): a creative inventory tab; the icon is asked for when first shown.
package net.minecraft.creativetab;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

public abstract class CreativeTabs {
    public static final List<CreativeTabs> TABS = new ArrayList<>();

    public CreativeTabs(String label) {
        TABS.add(this);
        System.out.println("[registry] creative_tab " + label);
    }

    public abstract ItemStack func_78016_d();
}
