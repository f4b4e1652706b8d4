// Stand-in of the host (Minecraft 1.12.2): a hit caused by an entity.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class EntityDamageSource extends DamageSource {
    protected final Entity source;

    public EntityDamageSource(String type, Entity source) { super(type); this.source = source; }

    @Override public String toString() { return type + "(" + source.describe() + ")"; }
}
