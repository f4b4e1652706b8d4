// Stand-in of the host (Minecraft 1.12.2): a mob.
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class EntityLiving extends EntityLivingBase {
    public EntityLiving(World world) { super(world); }
}
