/*
 * Sets up the client side after the shared common setup: prepares two renderers, then builds one
 * LocalClientBridge that all of the effect handlers share. The black-hole effects object is
 * installed as the client service and is also registered as an event listener. Key bindings, the
 * remote's item renderer and the remaining HUD and effect handlers are registered on the Forge
 * event bus.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.SpaceServices;
import fr.brasabex.beyondthespace.common.CommonBootstrap;
import fr.brasabex.beyondthespace.common.SpaceRegistry;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

/** Client-side setup: renderers, effects, key bindings and HUD handlers. */
public class ClientBootstrap extends CommonBootstrap {
    @Override
    public void preInit(FMLPreInitializationEvent event) {
        // Common setup runs first, so the registry entries exist before SpaceRegistry.REMOTE gets
        // its renderer below.
        super.preInit(event);
        CarrierRenderer.prepare();
        AsteroidModel.prepare();
        // This one bridge instance is passed to every effect handler, so they all share its state.
        LocalClientBridge bridge = new LocalClientBridge();
        BlackholeEffects blackhole = new BlackholeEffects(bridge);
        SpaceServices.installClient(blackhole);
        MinecraftForge.EVENT_BUS.register(bridge);
        MinecraftForge.EVENT_BUS.register(new SupernovaWitnessEffects(bridge));
        MinecraftForge.EVENT_BUS.register(new GravityInversionWitness(bridge));
        MinecraftForge.EVENT_BUS.register(new GravityInversionRide(bridge));
        MinecraftForge.EVENT_BUS.register(blackhole);
        // Registers the key bindings with the client; registering the class itself exposes its
        // static event handlers.
        ClientControls.register();
        MinecraftForge.EVENT_BUS.register(ClientControls.class);
        SpaceRegistry.REMOTE.setTileEntityItemStackRenderer(new RemoteItemRenderer());
        MinecraftForge.EVENT_BUS.register(new RemoteFirstPerson());
        MinecraftForge.EVENT_BUS.register(new CarrierGunneryClient());
        MinecraftForge.EVENT_BUS.register(new WorldEffects(bridge, blackhole));
        MinecraftForge.EVENT_BUS.register(new MoonAttractProjection(bridge));
    }
}
