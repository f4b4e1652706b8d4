/*
 * Registers eight message types on one SimpleNetworkWrapper channel and offers send helpers for
 * each direction. Client requests arrive in handlers that read the sending player, take the
 * decoded request, and pass player.func_71121_q().func_152344_a a task that calls
 * SpaceServices.server() or LaunchController only while player.field_71135_a is non-null. Messages
 * for clients go through SpaceServices.client().enqueue, so they reach the do-nothing bridge if
 * none is installed. Sends rely on register having bound each class to its discriminator.
 */
package fr.brasabex.beyondthespace.api.network;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.ClientBridge;
import fr.brasabex.beyondthespace.api.LaunchRequest;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.SelectionRequest;
import fr.brasabex.beyondthespace.api.SpaceServices;
import fr.brasabex.beyondthespace.common.LaunchController;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

/** Binary SimpleNetworkWrapper channel with byte-level protocol validation. */
public final class SpaceNetwork {
    /**
     * Both sides must use the same channel name for their messages to meet.
     */
    public static final SimpleNetworkWrapper CHANNEL =
            NetworkRegistry.INSTANCE.newSimpleChannel("beyondthespace_v1");

    /**
     * Guarded by the synchronized register, so concurrent callers register the messages once.
     */
    private static boolean registered;

    private SpaceNetwork() {}

    /** Registers the messages once; later calls do nothing. */
    public static synchronized void register() {
        if (registered) return;
        // Discriminators 0 to 7 are the wire tags; both sides must register each class under the
        // same number, and renumbering breaks peers that keep the old ones. Side is where the
        // handler runs: SERVER for requests from clients, CLIENT for messages sent to them.
        CHANNEL.registerMessage(SelectionHandler.class,
                SelectionRequestMessage.class, 0, Side.SERVER);
        CHANNEL.registerMessage(LaunchHandler.class,
                LaunchRequestMessage.class, 1, Side.SERVER);
        CHANNEL.registerMessage(StateHandler.class,
                LaunchStateMessage.class, 2, Side.CLIENT);
        CHANNEL.registerMessage(SelectionStateHandler.class,
                SelectionStateMessage.class, 3, Side.CLIENT);
        CHANNEL.registerMessage(PresentationHandler.class,
                PresentationStateMessage.class, 4, Side.CLIENT);
        CHANNEL.registerMessage(CarrierControlHandler.class,
                CarrierControlMessage.class, 5, Side.SERVER);
        CHANNEL.registerMessage(CarrierShotHandler.class,
                CarrierShotMessage.class, 6, Side.CLIENT);
        CHANNEL.registerMessage(CarrierAimHandler.class,
                CarrierAimMessage.class, 7, Side.CLIENT);
        // Set only after all eight registrations return.
        registered = true;
    }

    public static void requestSelection(AttackId attack) {
        // Client side: wraps the attack in a SelectionRequest and sends it to the server, where
        // SelectionHandler receives it.
        CHANNEL.sendToServer(new SelectionRequestMessage(new SelectionRequest(attack)));
    }

    public static void requestLaunch(LaunchRequest request) {
        CHANNEL.sendToServer(new LaunchRequestMessage(request));
    }

    public static void sendSelection(EntityPlayerMP player, AttackId attack) {
        // Server side: tells one player which attack is held; handled by SelectionStateHandler.
        CHANNEL.sendTo(new SelectionStateMessage(attack), player);
    }

    public static void sendState(EntityPlayerMP player, LaunchState state) {
        CHANNEL.sendTo(new LaunchStateMessage(state), player);
    }

    public static void sendPresentation(EntityPlayerMP player, LaunchState state) {
        // Same bytes as sendState but handled by PresentationHandler, which calls
        // onPresentationState instead of onLaunchState.
        CHANNEL.sendTo(new PresentationStateMessage(state), player);
    }

    public static void sendStateToDimension(LaunchState state) {
        // Reaches every player in the state's own dimension.
        CHANNEL.sendToDimension(new LaunchStateMessage(state), state.getDimension());
    }

    /** Runs the request on the server thread while the player is still connected. */
    public static final class SelectionHandler
            implements IMessageHandler<SelectionRequestMessage, IMessage> {
        @Override public IMessage onMessage(SelectionRequestMessage m, MessageContext c) {
            EntityPlayerMP player = c.getServerHandler().field_147369_b;
            // Read on the receiving thread, so the task captures only the decoded request;
            // getRequest throws if decoding left it unset.
            SelectionRequest request = m.getRequest();
            player.func_71121_q().func_152344_a(() -> {
                // The request is dropped if player.field_71135_a is null when the task runs, which
                // may be later than receipt.
                if (player.field_71135_a != null) {
                    SpaceServices.server().select(player, request);
                }
            });
            // Null means no reply message is sent.
            return null;
        }
    }

    public static final class LaunchHandler
            implements IMessageHandler<LaunchRequestMessage, IMessage> {
        @Override public IMessage onMessage(LaunchRequestMessage m, MessageContext c) {
            EntityPlayerMP player = c.getServerHandler().field_147369_b;
            LaunchRequest request = m.getRequest();
            player.func_71121_q().func_152344_a(() -> {
                if (player.field_71135_a != null) {
                    SpaceServices.server().launch(player, request);
                }
            });
            return null;
        }
    }

    public static final class StateHandler
            implements IMessageHandler<LaunchStateMessage, IMessage> {
        @Override public IMessage onMessage(LaunchStateMessage m, MessageContext c) {
            // Captured once, so the queued task calls the bridge installed when the packet arrived
            // even if another is installed before it runs.
            ClientBridge client = SpaceServices.client();
            LaunchState state = m.getState();
            client.enqueue(() -> client.onLaunchState(state));
            return null;
        }
    }

    public static final class PresentationHandler
            implements IMessageHandler<PresentationStateMessage, IMessage> {
        @Override public IMessage onMessage(
                PresentationStateMessage m, MessageContext c) {
            ClientBridge client = SpaceServices.client();
            LaunchState state = m.getState();
            // Routed to onPresentationState rather than onLaunchState, the only difference from
            // StateHandler.
            client.enqueue(() -> client.onPresentationState(state));
            return null;
        }
    }

    public static final class SelectionStateHandler
            implements IMessageHandler<SelectionStateMessage, IMessage> {
        @Override public IMessage onMessage(SelectionStateMessage m, MessageContext c) {
            ClientBridge client = SpaceServices.client();
            AttackId attack = m.getAttack();
            client.enqueue(() -> client.onSelection(attack));
            return null;
        }
    }

    public static final class CarrierControlHandler
            implements IMessageHandler<CarrierControlMessage, IMessage> {
        @Override public IMessage onMessage(CarrierControlMessage message,
                                            MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                if (player.field_71135_a != null) {
                    // Goes straight to LaunchController.INSTANCE rather than
                    // SpaceServices.server(), so carrier commands reach it even when no server
                    // handler is installed.
                    LaunchController.INSTANCE.controlCarrier(player, message);
                }
            });
            return null;
        }
    }

    public static final class CarrierShotHandler
            implements IMessageHandler<CarrierShotMessage, IMessage> {
        @Override public IMessage onMessage(CarrierShotMessage message,
                                            MessageContext context) {
            ClientBridge client = SpaceServices.client();
            // message.shot is read when the task runs, not when the packet arrives.
            client.enqueue(() -> client.onCarrierShot(message.shot));
            return null;
        }
    }

    public static final class CarrierAimHandler
            implements IMessageHandler<CarrierAimMessage, IMessage> {
        @Override public IMessage onMessage(CarrierAimMessage message,
                                            MessageContext context) {
            ClientBridge client = SpaceServices.client();
            // The aim fields are read inside the queued task and passed as separate values.
            client.enqueue(() -> client.onCarrierAim(
                    message.launchId, message.valid,
                    message.x, message.y, message.z));
            return null;
        }
    }
}
