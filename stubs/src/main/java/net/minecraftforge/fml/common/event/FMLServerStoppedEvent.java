// Stand-in of the host (Forge 14.23.5.2859): the server has stopped.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.relauncher.Side;

public class FMLServerStoppedEvent extends FMLEvent {
    public FMLServerStoppedEvent(Side side) { super(side); }
}
