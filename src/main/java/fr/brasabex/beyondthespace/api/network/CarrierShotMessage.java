/*
 * Serialises one CarrierShot from server to client as a fixed 95-byte record with no
 * protocol-version byte, in the order fromBytes reads it. Decoding rejects bad size, battery,
 * barrel, kind, timing or coordinates, and builds the CarrierShot only after every check passes,
 * so shot is untouched on failure.
 */
package fr.brasabex.beyondthespace.api.network;

import fr.brasabex.beyondthespace.api.BroadsideBatteries;
import fr.brasabex.beyondthespace.api.CarrierShot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** One server-derived ballistic shot for a carrier battery. */
public final class CarrierShotMessage implements IMessage {
    /**
     * UUID 16, dimension 4, battery, barrel and kind 1 each, three timestamps 24 and six doubles
     * 48: 95 bytes.
     */
    static final int LENGTH = 16 + 4 + 3 + 24 + 48;
    static final long MAX_SPAN = 400L;

    public CarrierShot shot;

    public CarrierShotMessage() {}

    public CarrierShotMessage(CarrierShot shot) {
        this.shot = shot;
    }

    @Override public void fromBytes(ByteBuf b) {
        if (b.readableBytes() != LENGTH) {
            throw new DecoderException("Invalid carrier shot length");
        }
        UUID launchId = new UUID(b.readLong(), b.readLong());
        int dimension = b.readInt();
        int battery = b.readUnsignedByte();
        int barrel = b.readUnsignedByte();
        int kind = b.readUnsignedByte();
        // Battery must be below BroadsideBatteries.COUNT, barrel 0 or 1, kind at most
        // CarrierShot.AIR.
        if (battery >= BroadsideBatteries.COUNT
                || barrel > 1
                || kind > CarrierShot.AIR) {
            throw new DecoderException("Invalid carrier battery");
        }
        long issued = b.readLong();
        long fire = b.readLong();
        long impact = b.readLong();
        // Requires issued ≤ fire ≤ impact and at most MAX_SPAN from issue to impact: issued 100,
        // fire 120, impact 500 passes, impact 501 fails.
        if (issued < 0L || fire < issued || impact < fire || impact - issued > MAX_SPAN) {
            throw new DecoderException("Invalid carrier shot timing");
        }
        // x, y, z then hitX, hitY, hitZ, each finite and within 3.0001E7.
        double[] point = new double[6];
        for (int i = 0; i < point.length; i++) {
            point[i] = b.readDouble();
            if (!Double.isFinite(point[i])
                    || Math.abs(point[i]) > 3.0001E7) {
                throw new DecoderException(
                        "Invalid carrier shot position");
            }
        }
        shot = new CarrierShot(launchId, dimension, battery, barrel, kind,
                issued, fire, impact,
                point[0], point[1], point[2],
                point[3], point[4], point[5]);
    }

    @Override public void toBytes(ByteBuf b) {
        b.writeLong(shot.launchId.getMostSignificantBits());
        b.writeLong(shot.launchId.getLeastSignificantBits());
        b.writeInt(shot.dimension);
        b.writeByte(shot.battery);
        b.writeByte(shot.barrel);
        b.writeByte(shot.kind);
        b.writeLong(shot.issued);
        b.writeLong(shot.fire);
        b.writeLong(shot.impact);
        b.writeDouble(shot.x);
        b.writeDouble(shot.y);
        b.writeDouble(shot.z);
        b.writeDouble(shot.hitX);
        b.writeDouble(shot.hitY);
        b.writeDouble(shot.hitZ);
    }
}
