/*
 * Encodes a LaunchState for clients: version byte, launch UUID, attack id, dimension, target,
 * seed, start tick and phase, with a deployment target appended only for attacks whose AttackId
 * carries one. The record is 51 bytes, or 63 with a deployment, and decoding reads fields in the
 * order toBytes writes them.
 */
package fr.brasabex.beyondthespace.api.network;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchState;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Launch state sent from the server to clients. */
public final class LaunchStateMessage implements IMessage {
    private LaunchState state;

    public LaunchStateMessage() {}

    public LaunchStateMessage(LaunchState state) {
        this.state = Objects.requireNonNull(state, "state");
    }

    public LaunchState getState() {
        return Objects.requireNonNull(state, "Message not decoded");
    }

    @Override
    public void toBytes(ByteBuf buf) {
        WireCodec.header(buf);
        LaunchState value = getState();
        buf.writeLong(value.getLaunchId().getMostSignificantBits());
        buf.writeLong(value.getLaunchId().getLeastSignificantBits());
        buf.writeByte(value.getAttack().getWireId());
        buf.writeInt(value.getDimension());
        WireCodec.target(buf, value.getTarget());
        buf.writeLong(value.getSeed());
        buf.writeLong(value.getStartTick());
        buf.writeByte(value.getPhase().getWireId());
        // Only attacks that carry a deployment write its target.
        if (value.getAttack().carriesDeployment()) {
            WireCodec.target(buf, value.getDeployment());
        }
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Peek at the attack byte (after header and UUID) to learn whether a
        // deployment target follows, and so the expected packet length.
        int length = buf.readableBytes() >= 1 + 16 + 1
                && AttackId.carriesDeployment(
                        buf.getUnsignedByte(buf.readerIndex() + 17)) ? 3 * 4 : 0;
        // 1 + 16 + 1 + 4 + 12 + 8 + 8 + 1 = 51. getUnsignedByte leaves the reader index alone, so
        // the version byte is still read first; a buffer under 18 bytes skips the peek and fails
        // this size check.
        WireCodec.requireHeader(buf, 1 + 16 + 1 + 4 + 12 + 8 + 8 + 1 + length);
        UUID id = new UUID(buf.readLong(), buf.readLong());
        AttackId attack = AttackId.fromWireId(buf.readUnsignedByte());
        int dimension = buf.readInt();
        BlockTarget target = WireCodec.target(buf);
        long seed = buf.readLong();
        long start = buf.readLong();
        LaunchPhase phase = LaunchPhase.fromWireId(buf.readUnsignedByte());
        // With no deployment on the wire the deployment is set to the target, so a decoded
        // LaunchState always has one.
        BlockTarget deployment = attack.carriesDeployment()
                ? WireCodec.target(buf) : target;
        state = new LaunchState(id, attack, dimension, target, deployment, seed,
                start, phase);
    }
}
