// Stand-in of the host (Minecraft 1.12.2): a player's game mode on the server.
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.GameType;

public class PlayerInteractionManager {
    public EntityPlayerMP player;
    private GameType gameType = GameType.SURVIVAL;

    public GameType func_73081_b() { return gameType; }

    public void setGameType(GameType type) {
        gameType = type;
        type.configurePlayerCapabilities(player.field_71075_bZ);
    }
}
