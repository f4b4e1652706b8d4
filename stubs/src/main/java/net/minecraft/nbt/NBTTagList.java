// Stand-in of the host (Minecraft 1.12.2): a list of tags of one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {
    private final List<NBTBase> tags = new ArrayList<>();

    /**
     * This stub appends any tag; Minecraft rejects a tag whose type differs from the list's
     * element type.
     */
    public void func_74742_a(NBTBase tag) { tags.add(tag); }
    public int func_74745_c() { return tags.size(); }
    public NBTTagCompound func_150305_b(int i) {
        return i >= 0 && i < tags.size() && tags.get(i) instanceof NBTTagCompound ? (NBTTagCompound) tags.get(i) : new NBTTagCompound();
    }
    public double getDoubleAt(int i) {
        return i >= 0 && i < tags.size() && tags.get(i) instanceof NBTPrimitive ? ((NBTPrimitive) tags.get(i)).number().doubleValue() : 0.0D;
    }
    public int getTagType() { return tags.isEmpty() ? 0 : tags.get(0).getId(); }

    @Override public byte getId() { return 9; }
    @Override public NBTBase copy() {
        NBTTagList copy = new NBTTagList();
        for (NBTBase tag : tags) copy.tags.add(tag.copy());
        return copy;
    }
    @Override public String toString() { return tags.toString(); }
}
