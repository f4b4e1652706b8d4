// Stand-in of the host (Forge 14.23.5.2859): the server is about to stop.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.relauncher.Side;

public class FMLServerStoppingEvent extends FMLEvent {
    public FMLServerStoppingEvent(Side side) { super(side); }
}
