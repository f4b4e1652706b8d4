/*
 * Pre-initialisation loads the config from the suggested file, registers SpaceRegistry's static
 * handlers, and installs LaunchController.INSTANCE both as the server service and as an event
 * listener; init does nothing.
 */
package fr.brasabex.beyondthespace.common;

import fr.brasabex.beyondthespace.api.SpaceServices;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

/** Common mod initialisation. */
public class CommonBootstrap {
    public void preInit(FMLPreInitializationEvent event) {
        SpaceConfig.load(event.getSuggestedConfigurationFile());
        MinecraftForge.EVENT_BUS.register(SpaceRegistry.class);
        SpaceServices.installServer(LaunchController.INSTANCE);
        MinecraftForge.EVENT_BUS.register(LaunchController.INSTANCE);
    }

    public void init(FMLInitializationEvent event) {}
}
