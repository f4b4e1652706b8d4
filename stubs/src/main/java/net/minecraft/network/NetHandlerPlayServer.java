// Stand-in of the host (Minecraft 1.12.2): the server end of a player's connection.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public class NetHandlerPlayServer implements INetHandler {
    /**
     * Where vanilla packets to the client go: printed on a dedicated server; the `client` mode
     * replaces it to hand them to the client side.
     */
    public static BiConsumer<EntityPlayerMP, Packet<?>> clientSink = (player, packet) -> {
        ByteBuf buf = Unpooled.buffer();
        packet.writePacketData(buf);
        System.out.println("[packet->client] " + packet.getClass().getSimpleName() + " " + SimpleNetworkWrapper.hex(buf, 0));
    };

    public EntityPlayerMP field_147369_b;
    private final NetworkManager networkManager = new NetworkManager();

    public NetHandlerPlayServer(EntityPlayerMP player) {
        field_147369_b = player;
        player.field_71135_a = this;
    }

    public NetworkManager func_147362_b() { return networkManager; }

    public void func_147359_a(Packet<?> packet) {
        if (networkManager.func_150724_d()) clientSink.accept(field_147369_b, packet);
    }

    /** Moves the player at once and tells the client. */
    public void func_147364_a(double x, double y, double z, float yaw, float pitch) {
        field_147369_b.setLocationAndAngles(x, y, z, yaw, pitch);
        field_147369_b.updateChunkCoords();
        System.out.println(String.format("[teleport] %s %.2f %.2f %.2f yaw=%.1f pitch=%.1f",
                field_147369_b.describe(), x, y, z, yaw, pitch));
    }

    /** Nothing here checks movement, so there is no accepted position to take. */
    public void func_184342_d() {
    }

    public void disconnect() {
        networkManager.close();
    }
}
