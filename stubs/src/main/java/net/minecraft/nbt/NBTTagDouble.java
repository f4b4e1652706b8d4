// Stand-in of the host (Minecraft 1.12.2): a double tag.
package net.minecraft.nbt;

public class NBTTagDouble extends NBTPrimitive {
    public NBTTagDouble(double value) { super(6, value); }

    public double getDouble() { return number().doubleValue(); }
    @Override public NBTBase copy() { return new NBTTagDouble(getDouble()); }
}
