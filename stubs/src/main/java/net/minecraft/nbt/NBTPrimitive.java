// Stand-in of the host (Minecraft 1.12.2): a numeric or string tag.
package net.minecraft.nbt;

/**
 * A tag id with its value, where non-numeric values read as the number 0.
 */
class NBTPrimitive extends NBTBase {
    final byte id;
    final Object value;

    NBTPrimitive(int id, Object value) { this.id = (byte) id; this.value = value; }

    @Override public byte getId() { return id; }
    @Override public NBTBase copy() { return new NBTPrimitive(id, value); }
    Number number() { return value instanceof Number ? (Number) value : 0; }

    @Override public String toString() {
        switch (id) {
            case 1: return value + "b";
            case 4: return value + "L";
            case 5: return value + "f";
            case 6: return value + "d";
            case 8: return "\"" + value + "\"";
            default: return String.valueOf(value);
        }
    }
}
