// Stand-in of the host (Forge 14.23.5.2859): events about a player.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    private final EntityPlayer entityPlayer;

    public PlayerEvent(EntityPlayer player) { super(player); entityPlayer = player; }

    public EntityPlayer getEntityPlayer() { return entityPlayer; }

    /** A new player entity replaces the old one (respawn, or return from the End). */
    public static class Clone extends PlayerEvent {
        private final EntityPlayer original;

        public Clone(EntityPlayer replacement, EntityPlayer original, boolean wasDeath) {
            super(replacement); this.original = original;
        }

        public EntityPlayer getOriginal() { return original; }
    }
}
