// Stand-in of the host (Forge 14.23.5.2859): hands out named network channels.
package net.minecraftforge.fml.common.network;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, SimpleNetworkWrapper> channels = new HashMap<>();

    /**
     * Only a repeated name is rejected here, while Forge also refuses reserved name prefixes.
     */
    public SimpleNetworkWrapper newSimpleChannel(String name) {
        if (channels.containsKey(name)) throw new RuntimeException("Channel " + name + " already exists");
        SimpleNetworkWrapper channel = new SimpleNetworkWrapper();
        channels.put(name, channel);
        return channel;
    }

    public SimpleNetworkWrapper channel(String name) { return channels.get(name); }

    public Iterable<SimpleNetworkWrapper> channels() { return channels.values(); }
}
