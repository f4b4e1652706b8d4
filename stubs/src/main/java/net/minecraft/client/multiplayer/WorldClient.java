// Stand-in of the host (Minecraft 1.12.2): the client's copy of a dimension, filled from the server each tick.
package net.minecraft.client.multiplayer;

import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;

public class WorldClient extends World {
    public WorldClient(int dimension) {
        super(new WorldProvider(dimension), true);
    }

    /**
     * The fog colour for the time of day (24000 ticks, noon at 6000): the day colour scaled by the
     * sun's height, down to 6% at night.
     */
    public Vec3d func_72948_g(float partialTicks) {
        double day = ((func_82737_E() % 24000L) + partialTicks) / 24000.0 - 0.25;
        double light = Math.max(0, Math.min(1, Math.cos(day * Math.PI * 2) * 2 + 0.5)) * 0.94 + 0.06;
        return new Vec3d(0.75 * light, 0.85 * light, 1.0 * light);
    }
}
