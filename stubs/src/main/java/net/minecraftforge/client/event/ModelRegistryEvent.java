// Stand-in of the host (Forge 14.23.5.2859): the time to register item models.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class ModelRegistryEvent extends Event {
}
