// Stand-in of the host (Minecraft 1.12.2): the channel under a connection.
package net.minecraft.network;

public class NetworkManager {
    private boolean open = true;

    public boolean func_150724_d() { return open; }

    public void close() { open = false; }
}
