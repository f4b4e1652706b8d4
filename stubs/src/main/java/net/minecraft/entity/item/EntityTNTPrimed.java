// Stand-in of the host (Minecraft 1.12.2): TNTPrimed entity (kind only; no behaviour of its own).
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityTNTPrimed extends Entity {
    public EntityTNTPrimed(World world) { super(world); func_70105_a(0.98F, 0.98F); }

    @Override protected void func_70088_a() {}
    @Override protected void func_70037_a(NBTTagCompound compound) {}
    @Override protected void func_70014_b(NBTTagCompound compound) {}
}
