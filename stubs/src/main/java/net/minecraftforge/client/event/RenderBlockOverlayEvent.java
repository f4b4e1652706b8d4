// Stand-in of the host (Forge 14.23.5.2859): before the overlay of the opaque block the camera is in; canceling hides it.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderBlockOverlayEvent extends Event {
}
