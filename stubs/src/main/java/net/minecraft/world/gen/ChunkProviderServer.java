// Stand-in of the host (Minecraft 1.12.2): the server's loaded chunks of one world.
package net.minecraft.world.gen;

import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

public class ChunkProviderServer implements IChunkProvider {
    private final WorldServer world;

    public ChunkProviderServer(WorldServer world) { this.world = world; }

    @Override public Chunk func_186026_b(int x, int z) { return world.getLoadedChunk(x, z); }
}
