/*
 * Wraps a LaunchStateMessage and delegates encoding, decoding and getState to it, so its bytes are
 * identical; being its own class lets SpaceNetwork register it with discriminator 4 and
 * PresentationHandler, apart from LaunchStateMessage's 2.
 */
package fr.brasabex.beyondthespace.api.network;

import fr.brasabex.beyondthespace.api.LaunchState;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Launch state sent to a single player for presentation. */
public final class PresentationStateMessage implements IMessage {
    private final LaunchStateMessage message;

    public PresentationStateMessage() {
        message = new LaunchStateMessage();
    }

    public PresentationStateMessage(LaunchState state) {
        message = new LaunchStateMessage(state);
    }

    public LaunchState getState() {
        return message.getState();
    }

    @Override public void toBytes(ByteBuf buf) {
        message.toBytes(buf);
    }

    @Override public void fromBytes(ByteBuf buf) {
        message.fromBytes(buf);
    }
}
