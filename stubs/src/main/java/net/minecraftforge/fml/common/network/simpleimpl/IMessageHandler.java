// Stand-in of the host (Forge 14.23.5.2859): handles a received message; a non-null reply goes back to the sender.
package net.minecraftforge.fml.common.network.simpleimpl;

public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {
    REPLY onMessage(REQ message, MessageContext ctx);
}
