// Stand-in of the host (Minecraft 1.12.2): 36 main slots (0-8 the hotbar) and the off hand.
package net.minecraft.entity.player;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

public class InventoryPlayer {
    public final ItemStack[] mainInventory = new ItemStack[36];
    public ItemStack offHand = ItemStack.field_190927_a;
    public int field_70461_c;

    public InventoryPlayer() {
        java.util.Arrays.fill(mainInventory, ItemStack.field_190927_a);
    }

    public ItemStack getCurrentItem() { return field_70461_c >= 0 && field_70461_c < 9 ? mainInventory[field_70461_c] : ItemStack.field_190927_a; }

    /**
     * Merges into a matching stack, else fills the first empty slot. On success the given stack
     * is emptied; false when there is no room.
     */
    public boolean func_70441_a(ItemStack stack) {
        if (stack.func_190926_b()) return false;
        for (ItemStack slot : mainInventory) {
            // Unlike Minecraft, this stub merges a stack only when it fits whole into one slot and
            // neither stack has NBT, never fills a slot partly, and does not try the selected slot
            // first.
            if (!slot.func_190926_b() && slot.func_77973_b() == stack.func_77973_b() && !slot.func_77942_o() && !stack.func_77942_o()
                    && slot.getCount() + stack.getCount() <= slot.func_77973_b().getItemStackLimit()) {
                slot.setCount(slot.getCount() + stack.getCount());
                stack.setCount(0);
                func_70296_d();
                return true;
            }
        }
        for (int i = 0; i < mainInventory.length; i++) {
            if (mainInventory[i].func_190926_b()) {
                mainInventory[i] = stack.copy();
                stack.setCount(0);
                func_70296_d();
                return true;
            }
        }
        return false;
    }

    /** Nothing here watches the inventory for changes. */
    public void func_70296_d() { }

    /** Empties every slot and returns what was held. */
    public java.util.List<ItemStack> clear() {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        for (int i = 0; i < mainInventory.length; i++) {
            if (!mainInventory[i].func_190926_b()) out.add(mainInventory[i]);
            mainInventory[i] = ItemStack.field_190927_a;
        }
        if (!offHand.func_190926_b()) out.add(offHand);
        offHand = ItemStack.field_190927_a;
        return out;
    }

    void write(NBTTagCompound tag) {
        NBTTagCompound inventory = new NBTTagCompound();
        for (int i = 0; i < mainInventory.length; i++) {
            // This stub keys slots by their index in a compound, whereas Minecraft writes a list
            // of stacks each tagged with a Slot byte.
            if (!mainInventory[i].func_190926_b()) inventory.func_74782_a(String.valueOf(i), mainInventory[i].write());
        }
        if (!offHand.func_190926_b()) inventory.func_74782_a("offhand", offHand.write());
        tag.func_74782_a("Inventory", inventory);
        tag.func_74768_a("SelectedItemSlot", field_70461_c);
    }

    void read(NBTTagCompound tag) {
        NBTTagCompound inventory = tag.func_74775_l("Inventory");
        for (int i = 0; i < mainInventory.length; i++) mainInventory[i] = ItemStack.read(inventory.func_74775_l(String.valueOf(i)));
        offHand = ItemStack.read(inventory.func_74775_l("offhand"));
        field_70461_c = tag.func_74762_e("SelectedItemSlot");
    }

}
