// Stand-in of the host (Forge 14.23.5.2859): before the first-person hands are drawn; canceling hides both.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderHandEvent extends Event {
}
