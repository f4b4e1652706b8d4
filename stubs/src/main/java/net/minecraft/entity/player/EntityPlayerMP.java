// Stand-in of the host (Minecraft 1.12.2): a player connected to the server; messages to it are printed.
package net.minecraft.entity.player;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends EntityPlayer {
    public NetHandlerPlayServer field_71135_a;
    public final PlayerInteractionManager field_71134_c;
    public final MinecraftServer server;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, String name, PlayerInteractionManager manager) {
        super(world, name);
        this.server = server;
        field_71134_c = manager;
        manager.player = this;
    }

    public WorldServer func_71121_q() { return (WorldServer) field_70170_p; }

    @Override public boolean func_175149_v() { return field_71134_c.func_73081_b() == GameType.SPECTATOR; }

    public void setGameType(GameType type) {
        field_71134_c.setGameType(type);
        func_71016_p();
    }

    /** Operators have level 4; other players may run no levelled command. */
    @Override public boolean func_70003_b(int permissionLevel, String commandName) {
        // The command name is ignored in this stub; Minecraft always lets a player run tell, help,
        // me and trigger, and takes each operator's level from its ops entry.
        return server.isOp(this) && permissionLevel <= 4;
    }

    @Override public void func_145747_a(ITextComponent message) {
        // Printed in this stub rather than sent to the client as a chat packet, as Minecraft does,
        // and only while a connection is attached.
        if (field_71135_a != null) System.out.println("[chat] " + message.func_150260_c());
    }

    @Override public void func_146105_b(ITextComponent message, boolean actionBar) {
        if (field_71135_a != null) System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.func_150260_c());
    }

    @Override public void func_71016_p() {
        if (field_71135_a != null) System.out.println("[abilities] " + describe() + " " + field_71075_bZ);
    }

    /** Gone players are not updated; dead ones wait for the respawn. */
    @Override protected void removeAfterDeath() {}

    @Override protected void func_70037_a(NBTTagCompound compound) {
        super.func_70037_a(compound);
        field_71134_c.setGameType(GameType.func_77146_a(compound.func_74762_e("playerGameType")));
        field_71075_bZ.read(compound);
    }

    @Override protected void func_70014_b(NBTTagCompound compound) {
        super.func_70014_b(compound);
        compound.func_74768_a("playerGameType", field_71134_c.func_73081_b().func_77148_a());
    }
}
