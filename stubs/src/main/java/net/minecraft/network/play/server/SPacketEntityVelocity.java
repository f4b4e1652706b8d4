// Stand-in of the host (Minecraft 1.12.2): tells a client an entity's motion (in 1/8000 blocks per tick, capped at 3.9).
package net.minecraft.network.play.server;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.Entity;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

public class SPacketEntityVelocity implements Packet<INetHandler> {
    private final int entityId;
    private final int motionX, motionY, motionZ;

    public SPacketEntityVelocity(Entity entity) {
        entityId = entity.func_145782_y();
        motionX = scaled(entity.field_70159_w);
        motionY = scaled(entity.field_70181_x);
        motionZ = scaled(entity.field_70179_y);
    }

    private static int scaled(double motion) { return (int) (Math.max(-3.9D, Math.min(3.9D, motion)) * 8000.0D); }

    @Override public void writePacketData(ByteBuf buf) {
        // Written as a four-byte int in this stub; Minecraft writes the entity id as a VarInt.
        buf.writeInt(entityId);
        buf.writeShort(motionX);
        buf.writeShort(motionY);
        buf.writeShort(motionZ);
    }
}
