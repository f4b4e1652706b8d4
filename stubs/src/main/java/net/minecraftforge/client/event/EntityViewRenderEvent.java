// Stand-in of the host (Forge 14.23.5.2859): camera, field of view and fog events of one rendered frame.
package net.minecraftforge.client.event;

import net.minecraft.entity.Entity;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Forge's event also exposes the entity renderer and the block state at the camera, which this
 * stub lacks.
 */
public class EntityViewRenderEvent extends Event {
    private final Entity entity;
    private final double renderPartialTicks;

    public EntityViewRenderEvent(Entity entity, double renderPartialTicks) {
        this.entity = entity;
        this.renderPartialTicks = renderPartialTicks;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getRenderPartialTicks() {
        return renderPartialTicks;
    }

    /** The camera angles, applied as roll, then pitch, then yaw, after the handlers ran. */
    public static class CameraSetup extends EntityViewRenderEvent {
        private float yaw;
        private float pitch;
        private float roll;

        public CameraSetup(Entity entity, double renderPartialTicks, float yaw, float pitch, float roll) {
            super(entity, renderPartialTicks);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() {
            return yaw;
        }

        public void setYaw(float yaw) {
            this.yaw = yaw;
        }

        public float getPitch() {
            return pitch;
        }

        public void setPitch(float pitch) {
            this.pitch = pitch;
        }

        public float getRoll() {
            return roll;
        }

        public void setRoll(float roll) {
            this.roll = roll;
        }
    }

    public static class FOVModifier extends EntityViewRenderEvent {
        private float fov;

        public FOVModifier(Entity entity, double renderPartialTicks, float fov) {
            super(entity, renderPartialTicks);
            this.fov = fov;
        }

        public float getFOV() {
            return fov;
        }

        public void setFOV(float fov) {
            this.fov = fov;
        }
    }

    public static class FogColors extends EntityViewRenderEvent {
        private float red;
        private float green;
        private float blue;

        public FogColors(Entity entity, double renderPartialTicks, float red, float green, float blue) {
            super(entity, renderPartialTicks);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() {
            return red;
        }

        public void setRed(float red) {
            this.red = red;
        }

        public float getGreen() {
            return green;
        }

        public void setGreen(float green) {
            this.green = green;
        }

        public float getBlue() {
            return blue;
        }

        public void setBlue(float blue) {
            this.blue = blue;
        }
    }

    /** The density set here is used only when the event is canceled. */
    public static class FogDensity extends EntityViewRenderEvent {
        /**
         * Forge's FogDensity also has getDensity, but this stub gives no way to read the value
         * back.
         */
        private float density;

        public FogDensity(Entity entity, double renderPartialTicks, float density) {
            super(entity, renderPartialTicks);
            this.density = density;
        }

        public void setDensity(float density) {
            this.density = density;
        }
    }
}
