// Stand-in of the host (Forge 14.23.5.2859): a server player no client stands behind (machines acting as players).
package net.minecraftforge.common.util;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.world.WorldServer;

public class FakePlayer extends EntityPlayerMP {
    public FakePlayer(WorldServer world, String name) {
        super(world.getServer(), world, name, new PlayerInteractionManager());
    }
}
