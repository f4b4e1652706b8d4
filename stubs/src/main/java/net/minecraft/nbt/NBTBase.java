// Stand-in of the host (Minecraft 1.12.2): a named-binary-tag value.
package net.minecraft.nbt;

public abstract class NBTBase {
    /** Tag type id: 1 byte, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound. */
    public abstract byte getId();

    public abstract NBTBase copy();
}
