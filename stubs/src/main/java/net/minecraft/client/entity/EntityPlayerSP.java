// Stand-in of the host (Minecraft 1.12.2): the client's own player.
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.World;

public class EntityPlayerSP extends EntityPlayer {
    /** Stand-in only: the game mode the server last told this client. */
    public GameType gameType = GameType.SURVIVAL;
    /** Stand-in only: the operator level the server last told this client, 0 to 4. */
    public int permissionLevel;

    public EntityPlayerSP(World world, String name) {
        super(world, name);
    }

    @Override
    public boolean func_175149_v() {
        return gameType == GameType.SPECTATOR;
    }

    /** Commands of a level up to the player's operator level. */
    @Override
    public boolean func_70003_b(int level, String command) {
        return level <= permissionLevel;
    }

    /** Shown on this client only: in the chat, or on the action bar above the hotbar. */
    @Override
    public void func_146105_b(ITextComponent message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.func_150260_c());
    }
}
