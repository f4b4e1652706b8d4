// Stand-in of the host (Forge 14.23.5.2859): an entity is about to join a world; cancel keeps it out.
package net.minecraftforge.event.entity;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityJoinWorldEvent extends EntityEvent {
    private final World world;

    public EntityJoinWorldEvent(Entity entity, World world) { super(entity); this.world = world; }

    public World getWorld() { return world; }
}
