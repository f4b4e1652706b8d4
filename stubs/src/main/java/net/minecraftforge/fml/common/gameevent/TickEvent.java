// Stand-in of the host (Forge 14.23.5.2859): tick events, fired at the START and END of each tick.
package net.minecraftforge.fml.common.gameevent;

import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.relauncher.Side;

public class TickEvent extends Event {
    public enum Phase { START, END }

    public final Side side;
    public final Phase phase;

    /**
     * Unlike Forge, the event carries no type field naming the kind of tick, so handlers can tell
     * kinds apart only by subclass.
     */
    public TickEvent(Side side, Phase phase) { this.side = side; this.phase = phase; }

    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(Phase phase) { super(Side.SERVER, phase); }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(Side.CLIENT, phase); }
    }

    public static class WorldTickEvent extends TickEvent {
        public final World world;

        public WorldTickEvent(Side side, Phase phase, World world) { super(side, phase); this.world = world; }
    }

    public static class RenderTickEvent extends TickEvent {
        public final float renderTickTime;

        public RenderTickEvent(Phase phase, float renderTickTime) { super(Side.CLIENT, phase); this.renderTickTime = renderTickTime; }
    }
}
