// Stand-in of the host (Forge 14.23.5.2859): events about a chunk.
package net.minecraftforge.event.world;

import net.minecraft.world.chunk.Chunk;

public class ChunkEvent extends WorldEvent {
    private final Chunk chunk;

    public ChunkEvent(Chunk chunk) { super(chunk.getWorld()); this.chunk = chunk; }

    public Chunk getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        public Load(Chunk chunk) { super(chunk); }
    }

    public static class Unload extends ChunkEvent {
        public Unload(Chunk chunk) { super(chunk); }
    }
}
