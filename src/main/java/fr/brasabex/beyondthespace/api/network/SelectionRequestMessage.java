/*
 * Carries one attack choice from client to server as two bytes: WireCodec's version byte followed
 * by the attack's wire id. getRequest throws until the message has been built with a request or
 * decoded.
 */
package fr.brasabex.beyondthespace.api.network;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.SelectionRequest;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Client request to hold one authored attack. */
public final class SelectionRequestMessage implements IMessage {
    private SelectionRequest request;

    public SelectionRequestMessage() {}

    public SelectionRequestMessage(SelectionRequest request) {
        this.request = Objects.requireNonNull(request, "request");
    }

    public SelectionRequest getRequest() {
        return Objects.requireNonNull(request, "Message not decoded");
    }

    @Override
    public void toBytes(ByteBuf buf) {
        WireCodec.header(buf);
        buf.writeByte(getRequest().getAttack().getWireId());
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Exactly 2 bytes: version then attack id; the version is checked before the id is read.
        WireCodec.requireHeader(buf, 2);
        request = new SelectionRequest(AttackId.fromWireId(buf.readUnsignedByte()));
    }
}
