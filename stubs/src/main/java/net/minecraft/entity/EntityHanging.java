// Stand-in of the host (Minecraft 1.12.2): an entity hung on a wall (painting, item frame).
package net.minecraft.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public abstract class EntityHanging extends Entity {
    public EntityHanging(World world) { super(world); func_70105_a(0.5F, 0.5F); }

    @Override protected void func_70088_a() {}
    @Override protected void func_70037_a(NBTTagCompound compound) {}
    @Override protected void func_70014_b(NBTTagCompound compound) {}
}
