/*
 * Carries a LaunchRequest (attack, dimension and target block) from client to server as an 18-byte
 * record behind WireCodec's version byte.
 */
package fr.brasabex.beyondthespace.api.network;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.LaunchRequest;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Client request to select and immediately launch one authored attack. */
public final class LaunchRequestMessage implements IMessage {
    private LaunchRequest request;

    public LaunchRequestMessage() {}

    public LaunchRequestMessage(LaunchRequest request) {
        this.request = Objects.requireNonNull(request, "request");
    }

    public LaunchRequest getRequest() {
        // Throws until the message is built with a request or decoded, so a default-constructed
        // message cannot be sent.
        return Objects.requireNonNull(request, "Message not decoded");
    }

    @Override
    public void toBytes(ByteBuf buf) {
        WireCodec.header(buf);
        buf.writeByte(getRequest().getAttack().getWireId());
        buf.writeInt(request.getDimension());
        WireCodec.target(buf, request.getTarget());
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Version 1 plus attack 1 gives the 2, then dimension 4 and three 4-byte coordinates: 18
        // bytes.
        WireCodec.requireHeader(buf, 2 + 4 + 3 * 4);
        AttackId attack = AttackId.fromWireId(buf.readUnsignedByte());
        request = new LaunchRequest(attack, buf.readInt(), WireCodec.target(buf));
    }
}
