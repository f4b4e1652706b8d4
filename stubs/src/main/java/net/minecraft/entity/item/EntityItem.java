// Stand-in of the host (Minecraft 1.12.2): an item stack lying in the world.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityItem extends Entity {
    private ItemStack item;

    public EntityItem(World world, double x, double y, double z, ItemStack stack) {
        super(world);
        func_70105_a(0.25F, 0.25F);
        func_70107_b(x, y, z);
        item = stack;
    }

    /** Falls at 0.04 per tick with drag, like a dropped stack. */
    @Override public void func_70071_h_() {
        // No pickup delay, merging or despawn after 6000 ticks here, unlike Minecraft's item
        // entity.
        super.func_70071_h_();
        if (!func_189652_ae()) field_70181_x -= 0.04D;
        move(field_70159_w, field_70181_x, field_70179_y);
        double friction = field_70122_E ? 0.5D : 0.98D;
        field_70159_w *= friction; field_70181_x *= 0.98D; field_70179_y *= friction;
    }

    @Override public String getName() { return "Item[" + item + "]"; }
    @Override protected void func_70088_a() {}
    @Override protected void func_70037_a(NBTTagCompound compound) {}
    @Override protected void func_70014_b(NBTTagCompound compound) { compound.setString("Item", String.valueOf(item)); }
}
