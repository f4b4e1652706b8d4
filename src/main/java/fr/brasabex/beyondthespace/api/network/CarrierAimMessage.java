/*
 * Carries a launch id, a flag and a world point from server to client as a fixed 41-byte record
 * with no protocol-version byte. fromBytes reads fields in the order toBytes writes them and
 * rejects a record of the wrong size, a flag other than 0 or 1, or a coordinate that is not finite
 * or exceeds 3.0001E7 in magnitude.
 */
package fr.brasabex.beyondthespace.api.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Server-computed hold-aim point for the mounted carrier camera. */
public final class CarrierAimMessage implements IMessage {
    public UUID launchId;
    public boolean valid;
    public double x, y, z;

    public CarrierAimMessage() {}

    public CarrierAimMessage(UUID launchId, boolean valid,
                             double x, double y, double z) {
        this.launchId = launchId;
        this.valid = valid;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public void fromBytes(ByteBuf b) {
        // 16 bytes of UUID, 1 flag byte and three 8-byte doubles; the size is checked before any
        // read.
        if (b.readableBytes() != 16 + 1 + 24) {
            throw new DecoderException("Invalid carrier aim length");
        }
        launchId = new UUID(b.readLong(), b.readLong());
        int flag = b.readUnsignedByte();
        // readUnsignedByte yields 0 to 255, so only 0 and 1 pass.
        if (flag > 1) throw new DecoderException("Invalid carrier aim flag");
        valid = flag == 1;
        x = b.readDouble();
        y = b.readDouble();
        z = b.readDouble();
        double[] point = {x, y, z};
        for (double value : point) {
            if (!Double.isFinite(value)
                    || Math.abs(value) > 3.0001E7) {
                throw new DecoderException(
                        "Invalid carrier aim point");
            }
        }
    }

    @Override public void toBytes(ByteBuf b) {
        b.writeLong(launchId.getMostSignificantBits());
        b.writeLong(launchId.getLeastSignificantBits());
        b.writeByte(valid ? 1 : 0);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
    }
}
