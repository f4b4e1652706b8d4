// Stand-in of the host (Forge 14.23.5.2859): before and after each part of the in-game overlay.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {
    private final float partialTicks;
    private final ScaledResolution resolution;
    private final ElementType type;

    public RenderGameOverlayEvent(float partialTicks, ScaledResolution resolution, ElementType type) {
        this.partialTicks = partialTicks;
        this.resolution = resolution;
        this.type = type;
    }

    public float getPartialTicks() {
        return partialTicks;
    }

    public ScaledResolution getResolution() {
        return resolution;
    }

    public ElementType getType() {
        return type;
    }

    /** ALL wraps the whole overlay; the others are its parts. */
    public enum ElementType {
        /**
         * Only seven of Forge's element types are here; Forge also has others, such as HELMET,
         * PORTAL, BOSSHEALTH, AIR and CHAT.
         */
        ALL, CROSSHAIRS, HOTBAR, HEALTH, ARMOR, FOOD, EXPERIENCE
    }

    public static class Pre extends RenderGameOverlayEvent {
        public Pre(float partialTicks, ScaledResolution resolution, ElementType type) {
            super(partialTicks, resolution, type);
        }
    }

    public static class Post extends RenderGameOverlayEvent {
        public Post(float partialTicks, ScaledResolution resolution, ElementType type) {
            super(partialTicks, resolution, type);
        }
    }
}
