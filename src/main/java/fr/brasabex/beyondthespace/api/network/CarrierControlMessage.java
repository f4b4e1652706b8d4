/*
 * Encodes one carrier command (FIRE, EXIT or AIM) for a launch as 25 bytes: the launch UUID, one
 * action byte, then float yaw and pitch. Yaw and pitch are sent and checked against
 * CarrierGunneryRules.validAim for every action, not only AIM, so a FIRE or EXIT carrying a
 * rejected angle fails on decode.
 */
package fr.brasabex.beyondthespace.api.network;

import fr.brasabex.beyondthespace.api.CarrierGunneryRules;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Discrete carrier command sent from the mounted battleship camera. */
public final class CarrierControlMessage implements IMessage {
    public static final int FIRE = 0;
    public static final int EXIT = 1;
    public static final int AIM = 2;

    /** Launch the command applies to. */
    public UUID launchId;
    public int action;
    public float yaw;
    public float pitch;

    public CarrierControlMessage() {}

    public CarrierControlMessage(UUID launchId, int action,
                                 float yaw, float pitch) {
        this.launchId = launchId;
        this.action = action;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * True only for EXIT; FIRE and AIM both return false.
     */
    public boolean exit() {
        return action == EXIT;
    }

    @Override public void fromBytes(ByteBuf b) {
        // 16 UUID bytes, 1 action byte and two 4-byte floats.
        if (b.readableBytes() != 16 + 1 + 8) {
            throw new DecoderException(
                    "Invalid carrier control length");
        }
        launchId = new UUID(b.readLong(), b.readLong());
        action = b.readUnsignedByte();
        // The byte is read unsigned, so only 0, 1 and 2 pass; AIM is the highest value.
        if (action > AIM) throw new DecoderException(
                "Invalid carrier action");
        yaw = b.readFloat();
        pitch = b.readFloat();
        if (!CarrierGunneryRules.validAim(yaw, pitch)) {
            throw new DecoderException(
                    "Invalid carrier aim");
        }
    }

    @Override public void toBytes(ByteBuf b) {
        b.writeLong(launchId.getMostSignificantBits());
        b.writeLong(launchId.getLeastSignificantBits());
        b.writeByte(action);
        b.writeFloat(yaw);
        b.writeFloat(pitch);
    }
}
