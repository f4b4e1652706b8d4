/*
 * Carries the held attack to the client in the same two-byte layout as SelectionRequestMessage:
 * version byte, then the attack's wire id.
 */
package fr.brasabex.beyondthespace.api.network;

import fr.brasabex.beyondthespace.api.AttackId;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Client packet containing the currently held attack. */
public final class SelectionStateMessage implements IMessage {
    private AttackId attack;

    public SelectionStateMessage() {}

    public SelectionStateMessage(AttackId attack) {
        this.attack = Objects.requireNonNull(attack, "attack");
    }

    public AttackId getAttack() {
        // Throws if the message was neither constructed with an attack nor decoded, so sending an
        // empty one fails in toBytes.
        return Objects.requireNonNull(attack, "Message not decoded");
    }

    @Override
    public void toBytes(ByteBuf buf) {
        WireCodec.header(buf);
        buf.writeByte(getAttack().getWireId());
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        WireCodec.requireHeader(buf, 2);
        attack = AttackId.fromWireId(buf.readUnsignedByte());
    }
}
