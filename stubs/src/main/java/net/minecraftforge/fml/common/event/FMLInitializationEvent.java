// Stand-in of the host (Forge 14.23.5.2859): init lifecycle event.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.relauncher.Side;

public class FMLInitializationEvent extends FMLEvent {
    public FMLInitializationEvent(Side side) { super(side); }
}
