/*
 * Forge entry point that forwards lifecycle events to the side's bootstrap. Pre-init runs the
 * bootstrap and then registers the network, init runs the bootstrap again, server start registers
 * the space command, and server stop notifies the server service.
 */
package fr.brasabex.beyondthespace;

import fr.brasabex.beyondthespace.api.SpaceIds;
import fr.brasabex.beyondthespace.api.SpaceServices;
import fr.brasabex.beyondthespace.api.network.SpaceNetwork;
import fr.brasabex.beyondthespace.common.CommonBootstrap;
import fr.brasabex.beyondthespace.common.SpaceCommand;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;

/** The class Forge loads: hands each lifecycle event to the side's bootstrap. */
@Mod(modid = SpaceIds.MOD_ID, name = SpaceIds.MOD_NAME, version = SpaceIds.VERSION,
        acceptedMinecraftVersions = "[" + SpaceIds.MINECRAFT_VERSION + "]")
public final class BeyondTheSpace {
    /**
     * Forge fills this in before any handler below runs: the client class on a client, the common
     * one on a dedicated server. The handlers call it without a null check.
     */
    @SidedProxy(clientSide = "fr.brasabex.beyondthespace.client.ClientBootstrap",
            serverSide = "fr.brasabex.beyondthespace.common.CommonBootstrap")
    public static CommonBootstrap proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // The side's pre-init runs before the network channel is registered; reordering these two
        // lines changes what exists when the bootstrap runs.
        proxy.preInit(event);
        SpaceNetwork.register();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init(event);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // A new command object is registered each time a server starts.
        event.registerServerCommand(new SpaceCommand());
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        SpaceServices.server().serverStopped();
    }
}
