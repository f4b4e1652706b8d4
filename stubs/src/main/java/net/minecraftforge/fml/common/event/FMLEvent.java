// Stand-in of the host (Forge 14.23.5.2859): base of the FML lifecycle events.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.relauncher.Side;

public class FMLEvent {
    private final Side side;

    public FMLEvent(Side side) { this.side = side; }
}
