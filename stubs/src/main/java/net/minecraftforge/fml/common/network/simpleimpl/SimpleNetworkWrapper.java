// Stand-in of the host (Forge 14.23.5.2859): a channel of discriminated messages between server and client.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Each message goes out as one discriminator byte followed by what its toBytes wrote. The receiving
 * side makes a new instance of the registered class, calls fromBytes and then the handler.
 */
public class SimpleNetworkWrapper {
    /** Where packets bound for a client go. */
    public interface ClientSink {
        void toClient(SimpleNetworkWrapper channel, EntityPlayerMP player, ByteBuf packet);
    }

    /**
     * The seam for the client side. A dedicated server (launcher `server` mode) prints each
     * client-bound packet; the `client` mode replaces this with a sink that hands the bytes to
     * {@link #receive} with Side.CLIENT on the client thread.
     */
    public static ClientSink clientSink = SimpleNetworkWrapper::print;

    /** The server-side connection of the local client's player, used by sendToServer; set by the launcher. */
    public static Supplier<NetHandlerPlayServer> serverConnection = () -> null;

    private static final class Registration {
        final Class<? extends IMessage> type;
        final Map<Side, IMessageHandler<IMessage, IMessage>> handlers = new HashMap<>();

        Registration(Class<? extends IMessage> type) { this.type = type; }
    }

    private final Map<Integer, Registration> byId = new HashMap<>();
    private final Map<Class<?>, Integer> ids = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handlerClass, Class<REQ> messageType, int discriminator, Side side) {
        try {
            Constructor<? extends IMessageHandler<REQ, REPLY>> constructor = handlerClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            registerMessage((IMessageHandler<REQ, REPLY>) constructor.newInstance(), messageType, discriminator, side);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create handler " + handlerClass.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            IMessageHandler<? super REQ, ? extends REPLY> handler, Class<REQ> messageType, int discriminator, Side side) {
        if (discriminator < 0 || discriminator > 255) throw new IllegalArgumentException("Discriminator " + discriminator);
        Integer known = ids.get(messageType);
        if (known != null && known != discriminator) throw new IllegalArgumentException(messageType + " already has id " + known);
        Registration registration = byId.get(discriminator);
        if (registration == null) {
            registration = new Registration(messageType);
            byId.put(discriminator, registration);
            ids.put(messageType, discriminator);
        } else if (registration.type != messageType) {
            throw new IllegalArgumentException("Discriminator " + discriminator + " already used by " + registration.type);
        }
        registration.handlers.put(side, (IMessageHandler<IMessage, IMessage>) handler);
    }

    /** Writes the discriminator byte and the message's bytes. */
    public ByteBuf encode(IMessage message) {
        Integer id = ids.get(message.getClass());
        if (id == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(id);
        message.toBytes(buf);
        return buf;
    }

    /** The simple name of the message class registered for a packet's discriminator. */
    public String typeOf(ByteBuf packet) {
        Registration r = packet.readableBytes() > 0 ? byId.get((int) packet.getUnsignedByte(packet.readerIndex())) : null;
        return r == null ? "unknown" : r.type.getSimpleName();
    }

    public void sendToServer(IMessage message) {
        ByteBuf packet = encode(message);
        NetHandlerPlayServer connection = serverConnection.get();
        System.out.println("[packet->server] " + typeOf(packet) + " " + hex(packet, 1));
        if (connection == null) {
            System.out.println("[packet-dropped] no connection to the server");
            return;
        }
        receive(Side.SERVER, packet, new MessageContext(connection, Side.SERVER));
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        if (player.field_71135_a == null) return;
        clientSink.toClient(this, player, encode(message));
    }

    public void sendToDimension(IMessage message, int dimension) {
        MinecraftServer server = MinecraftServer.current();
        if (server == null) return;
        for (EntityPlayerMP player : server.getPlayers()) {
            if (player.field_71093_bK == dimension) sendTo(message, player);
        }
    }

    /**
     * Decodes a packet into a new instance of its message class and calls the handler registered
     * for this side. A packet that fails to decode is printed with its stack trace. A reply from a
     * server-side handler goes back to the sending player.
     */
    public void receive(Side side, ByteBuf packet, MessageContext context) {
        String type = typeOf(packet);
        IMessage message;
        IMessageHandler<IMessage, IMessage> handler;
        try {
            Registration registration = byId.get((int) packet.readUnsignedByte());
            if (registration == null) throw new IllegalArgumentException("Undefined discriminator");
            handler = registration.handlers.get(side);
            if (handler == null) throw new IllegalStateException("No handler for " + type + " on side " + side);
            Constructor<? extends IMessage> constructor = registration.type.getDeclaredConstructor();
            constructor.setAccessible(true);
            message = constructor.newInstance();
            message.fromBytes(packet.slice());
        } catch (Exception e) {
            System.out.println("[packet-error] " + side + " " + type + " failed to decode: " + e);
            e.printStackTrace(System.out);
            return;
        }
        IMessage reply = handler.onMessage(message, context);
        if (reply != null && side == Side.SERVER) sendTo(reply, context.getServerHandler().field_147369_b);
        if (reply != null && side == Side.CLIENT) sendToServer(reply);
    }

    private static void print(SimpleNetworkWrapper channel, EntityPlayerMP player, ByteBuf packet) {
        System.out.println("[packet->client] " + channel.typeOf(packet) + " " + hex(packet, 1));
    }

    /** The readable bytes from the given offset, as space-separated hex. */
    public static String hex(ByteBuf packet, int offset) {
        StringBuilder b = new StringBuilder();
        for (int i = packet.readerIndex() + offset; i < packet.writerIndex(); i++) {
            if (b.length() > 0) b.append(' ');
            b.append(String.format("%02x", packet.getUnsignedByte(i)));
        }
        return b.toString();
    }
}
