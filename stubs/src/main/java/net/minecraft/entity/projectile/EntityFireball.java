// Stand-in of the host (Minecraft 1.12.2): a fireball, pushed each tick by its acceleration.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public abstract class EntityFireball extends Entity {
    public double field_70232_b;
    public double field_70233_c;
    public double field_70230_d;

    public EntityFireball(World world) { super(world); func_70105_a(1.0F, 1.0F); }

    @Override public void func_70071_h_() {
        super.func_70071_h_();
        field_70159_w += field_70232_b; field_70181_x += field_70233_c; field_70179_y += field_70230_d;
        move(field_70159_w, field_70181_x, field_70179_y);
        field_70159_w *= 0.95D; field_70181_x *= 0.95D; field_70179_y *= 0.95D;
    }

    @Override protected void func_70088_a() {}
    /**
     * Nothing is read or written in this stub; Minecraft saves the fireball's motion and
     * acceleration.
     */
    @Override protected void func_70037_a(NBTTagCompound compound) {}
    @Override protected void func_70014_b(NBTTagCompound compound) {}
}
