// Stand-in of the host: the seam through which the launcher's `client` mode drives the client side.
package standin;

import net.minecraft.server.MinecraftServer;

/**
 * The client side of `client` mode. The launcher loads the class named by
 * {@link Launcher#CLIENT_HOST} (written with the client stand-in) and calls it around the
 * integrated server. To receive the server's packets it replaces
 * SimpleNetworkWrapper.clientSink (mod messages: decode with channel.receive(Side.CLIENT, ...))
 * and NetHandlerPlayServer.clientSink (vanilla packets).
 */
public interface ClientHost {
    /** After preInit and the registry events, before init (models load here, as Forge does). */
    void init(Launcher launcher);

    /** The player has joined (again after login, respawn or dimension change) or left (no player: the client disconnects). */
    void joined(MinecraftServer server);

    /** A launcher line for the client side (key, mouse, click, attack, useitem, screen, frame); false if not one. */
    boolean command(String[] words) throws Exception;

    /** The client half of `use`, before the server half. */
    void use();

    /** After each server tick: client tick, then one rendered frame. */
    void tick();
}
