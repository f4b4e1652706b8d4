/*
 * Holds one client bridge and one server request handler behind static getters, so network
 * handlers and other callers reach them without knowing which side installed them. Until
 * installClient or installServer runs, each getter returns a do-nothing implementation, so callers
 * never get null and calls made before installation are silently dropped.
 */
package fr.brasabex.beyondthespace.api;

import java.util.Objects;

import net.minecraft.entity.player.EntityPlayerMP;

/** Composition root for the client and dedicated-server bridges. */
public final class SpaceServices {
    private static final ClientBridge NO_CLIENT = new ClientBridge() {
        @Override public void enqueue(Runnable action) {}
        @Override public void onSelection(AttackId attack) {}
        @Override public void onLaunchState(LaunchState state) {}
        @Override public void stopPresentation() {}
        @Override public void reset() {}
    };

    private static final ServerRequestHandler NO_SERVER = new ServerRequestHandler() {
        @Override public void select(EntityPlayerMP player, SelectionRequest request) {}
        @Override public void launch(EntityPlayerMP player, LaunchRequest request) {}
        @Override public void serverStopped() {}
    };

    /**
     * Volatile so a bridge installed on one thread is seen by getters on other threads; each
     * install replaces the previous value outright.
     */
    private static volatile ClientBridge client = NO_CLIENT;
    private static volatile ServerRequestHandler server = NO_SERVER;

    private SpaceServices() {}

    public static ClientBridge client() {
        return client;
    }

    public static ServerRequestHandler server() {
        return server;
    }

    public static void installClient(ClientBridge bridge) {
        client = Objects.requireNonNull(bridge, "bridge");
    }

    public static void installServer(ServerRequestHandler handler) {
        server = Objects.requireNonNull(handler, "handler");
    }
}
