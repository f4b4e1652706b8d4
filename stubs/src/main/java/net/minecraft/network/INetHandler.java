// Stand-in of the host (Minecraft 1.12.2): one end of a connection.
package net.minecraft.network;

public interface INetHandler {
}
