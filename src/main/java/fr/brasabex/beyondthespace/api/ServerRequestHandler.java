/*
 * Server entry points for the two client requests, select and launch, each receiving the sending
 * player, plus a hook for when the server stops.
 */
package fr.brasabex.beyondthespace.api;

import net.minecraft.entity.player.EntityPlayerMP;

/** Server-side handlers for client requests. */
public interface ServerRequestHandler {
    void select(EntityPlayerMP source, SelectionRequest request);

    void launch(EntityPlayerMP source, LaunchRequest request);

    void serverStopped();
}
