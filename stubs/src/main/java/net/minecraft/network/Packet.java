// Stand-in of the host (Minecraft 1.12.2): a vanilla packet that writes itself to bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public interface Packet<T extends INetHandler> {
    void writePacketData(ByteBuf buf);
}
