// Stand-in of the host (Minecraft 1.12.2): a stack of items with optional NBT.
package net.minecraft.item;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

public final class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private NBTTagCompound tag;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public Item func_77973_b() { return item; }
    public boolean func_190926_b() { return this == field_190927_a || item == null || count <= 0; }
    public int getCount() { return func_190926_b() ? 0 : count; }
    public void setCount(int value) { if (this != field_190927_a) count = value; }

    public boolean func_77942_o() { return tag != null; }
    public NBTTagCompound func_77978_p() { return tag; }
    public void func_77982_d(NBTTagCompound value) { if (this != field_190927_a) tag = value; }

    public ItemStack copy() {
        if (func_190926_b()) return field_190927_a;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.copy();
        return copy;
    }

    public NBTTagCompound write() {
        NBTTagCompound out = new NBTTagCompound();
        // This stub writes Count as an int and writes no Damage; Minecraft writes Count as a byte
        // next to a Damage short.
        out.setString("id", String.valueOf(item.getRegistryName()));
        out.func_74768_a("Count", count);
        if (tag != null) out.func_74782_a("tag", tag.copy());
        return out;
    }

    public static ItemStack read(NBTTagCompound in) {
        if (!in.func_74764_b("id")) return field_190927_a;
        Item item = Item.REGISTRY.getValue(new ResourceLocation(in.getString("id")));
        if (item == null) return field_190927_a;
        ItemStack stack = new ItemStack(item, in.func_74762_e("Count"));
        if (in.func_150297_b("tag", 10)) stack.tag = in.func_74775_l("tag").copy();
        return stack;
    }

    @Override public String toString() {
        return func_190926_b() ? "empty" : item + " x" + count + (tag != null ? " " + tag : "");
    }
}
