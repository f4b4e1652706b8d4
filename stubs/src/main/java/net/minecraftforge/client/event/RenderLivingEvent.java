// Stand-in of the host (Forge 14.23.5.2859): around the drawing of a living entity and of its name label.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.RenderLivingBase;
import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.fml.common.eventhandler.Event;

/** x, y, z: the entity's position relative to the camera, where its model is drawn. */
public class RenderLivingEvent<T extends EntityLivingBase> extends Event {
    private final T entity;
    private final RenderLivingBase<T> renderer;
    private final float partialRenderTick;
    private final double x;
    private final double y;
    private final double z;

    public RenderLivingEvent(T entity, RenderLivingBase<T> renderer, float partialRenderTick, double x, double y,
                             double z) {
        this.entity = entity;
        this.renderer = renderer;
        this.partialRenderTick = partialRenderTick;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public T getEntity() {
        return entity;
    }

    public RenderLivingBase<T> getRenderer() {
        return renderer;
    }

    public float getPartialRenderTick() {
        return partialRenderTick;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public static class Pre<T extends EntityLivingBase> extends RenderLivingEvent<T> {
        public Pre(T entity, RenderLivingBase<T> renderer, float partialRenderTick, double x, double y, double z) {
            super(entity, renderer, partialRenderTick, x, y, z);
        }
    }

    /**
     * Forge rejects setCanceled on this non-cancelable event with an
     * UnsupportedOperationException, while in this stub the base Event lets it be canceled.
     */
    public static class Post<T extends EntityLivingBase> extends RenderLivingEvent<T> {
        public Post(T entity, RenderLivingBase<T> renderer, float partialRenderTick, double x, double y, double z) {
            super(entity, renderer, partialRenderTick, x, y, z);
        }
    }

    public abstract static class Specials<T extends EntityLivingBase> extends RenderLivingEvent<T> {
        public Specials(T entity, RenderLivingBase<T> renderer, double x, double y, double z) {
            super(entity, renderer, 0, x, y, z);
        }

        public static class Pre<T extends EntityLivingBase> extends Specials<T> {
            public Pre(T entity, RenderLivingBase<T> renderer, double x, double y, double z) {
                super(entity, renderer, x, y, z);
            }
        }

        /**
         * Forge also treats this event as non-cancelable and throws on setCanceled, while this
         * stub accepts the call.
         */
        public static class Post<T extends EntityLivingBase> extends Specials<T> {
            public Post(T entity, RenderLivingBase<T> renderer, double x, double y, double z) {
                super(entity, renderer, x, y, z);
            }
        }
    }
}
