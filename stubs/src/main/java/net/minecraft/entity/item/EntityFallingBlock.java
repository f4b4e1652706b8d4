// Stand-in of the host (Minecraft 1.12.2): FallingBlock entity (kind only; no behaviour of its own).
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityFallingBlock extends Entity {
    public EntityFallingBlock(World world) { super(world); func_70105_a(0.98F, 0.98F); }

    @Override protected void func_70088_a() {}
    @Override protected void func_70037_a(NBTTagCompound compound) {}
    @Override protected void func_70014_b(NBTTagCompound compound) {}
}
