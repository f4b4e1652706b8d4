// Stand-in of the host (Minecraft 1.12.2): the loaded chunks of a world.
package net.minecraft.world.chunk;

public interface IChunkProvider {
    /** The chunk if it is loaded, else null (never loads one). */
    Chunk func_186026_b(int x, int z);
}
