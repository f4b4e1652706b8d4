// Stand-in of the host (Forge 14.23.5.2859): first lifecycle event, with the config folder.
package net.minecraftforge.fml.common.event;

import java.io.File;

import net.minecraftforge.fml.relauncher.Side;

public class FMLPreInitializationEvent extends FMLEvent {
    private final File configDirectory;
    private final String modId;

    public FMLPreInitializationEvent(Side side, File configDirectory, String modId) {
        super(side); this.configDirectory = configDirectory; this.modId = modId;
    }

    public File getSuggestedConfigurationFile() { return new File(configDirectory, modId + ".cfg"); }
}
