// Stand-in of the host (Minecraft 1.12.2): a compound tag (named tags).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class NBTTagCompound extends NBTBase {
    /**
     * Keys keep their insertion order in this stub, so the printed form is stable; Minecraft's
     * compound uses a HashMap with no such order.
     */
    private final Map<String, NBTBase> tags = new LinkedHashMap<>();

    public void func_74782_a(String key, NBTBase tag) { tags.put(key, tag); }
    public void func_74757_a(String key, boolean v) { tags.put(key, new NBTPrimitive(1, (byte) (v ? 1 : 0))); }
    public void func_74768_a(String key, int v) { tags.put(key, new NBTPrimitive(3, v)); }
    public void func_74772_a(String key, long v) { tags.put(key, new NBTPrimitive(4, v)); }
    public void func_74776_a(String key, float v) { tags.put(key, new NBTPrimitive(5, v)); }
    public void func_74780_a(String key, double v) { tags.put(key, new NBTTagDouble(v)); }
    public void setString(String key, String v) { tags.put(key, new NBTPrimitive(8, v)); }
    public void func_186854_a(String key, UUID id) {
        func_74772_a(key + "Most", id.getMostSignificantBits());
        func_74772_a(key + "Least", id.getLeastSignificantBits());
    }

    public boolean func_74764_b(String key) { return tags.containsKey(key); }
    /** Type 99 matches any numeric tag. */
    public boolean func_150297_b(String key, int type) {
        NBTBase tag = tags.get(key);
        if (tag == null) return false;
        int id = tag.getId();
        return id == type || type == 99 && id >= 1 && id <= 6;
    }
    public boolean func_186855_b(String key) { return func_150297_b(key + "Most", 99) && func_150297_b(key + "Least", 99); }

    private Number number(String key) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTPrimitive ? ((NBTPrimitive) tag).number() : 0;
    }
    public boolean func_74767_n(String key) { return number(key).byteValue() != 0; }
    public int func_74762_e(String key) { return number(key).intValue(); }
    public long func_74763_f(String key) { return number(key).longValue(); }
    public float func_74760_g(String key) { return number(key).floatValue(); }
    public double func_74769_h(String key) { return number(key).doubleValue(); }
    public String getString(String key) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTPrimitive && ((NBTPrimitive) tag).value instanceof String ? (String) ((NBTPrimitive) tag).value : "";
    }
    public UUID func_186857_a(String key) { return new UUID(func_74763_f(key + "Most"), func_74763_f(key + "Least")); }
    public NBTTagCompound func_74775_l(String key) {
        return func_150297_b(key, 10) ? (NBTTagCompound) tags.get(key) : new NBTTagCompound();
    }
    public NBTTagList func_150295_c(String key, int type) {
        if (!func_150297_b(key, 9)) return new NBTTagList();
        NBTTagList list = (NBTTagList) tags.get(key);
        return list.func_74745_c() > 0 && list.getTagType() != type ? new NBTTagList() : list;
    }
    public void func_82580_o(String key) { tags.remove(key); }

    @Override public byte getId() { return 10; }
    @Override public NBTTagCompound copy() {
        NBTTagCompound copy = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> entry : tags.entrySet()) copy.tags.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, NBTBase> entry : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return b.append('}').toString();
    }
}
