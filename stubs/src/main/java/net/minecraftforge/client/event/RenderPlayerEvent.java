// Stand-in of the host (Forge 14.23.5.2859): around the drawing of a player.
package net.minecraftforge.client.event;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Forge's event also carries the renderer, partial tick and position.
 */
public class RenderPlayerEvent extends PlayerEvent {
    public RenderPlayerEvent(EntityPlayer player) {
        super(player);
    }

    public static class Pre extends RenderPlayerEvent {
        public Pre(EntityPlayer player) {
            super(player);
        }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(EntityPlayer player) {
            super(player);
        }
    }
}
