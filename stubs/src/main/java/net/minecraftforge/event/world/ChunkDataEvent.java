// Stand-in of the host (Forge 14.23.5.2859): a chunk's saved data is read or written.
package net.minecraftforge.event.world;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.chunk.Chunk;

public class ChunkDataEvent extends ChunkEvent {
    private final NBTTagCompound data;

    public ChunkDataEvent(Chunk chunk, NBTTagCompound data) { super(chunk); this.data = data; }

    public NBTTagCompound getData() { return data; }

    public static class Save extends ChunkDataEvent {
        public Save(Chunk chunk, NBTTagCompound data) { super(chunk, data); }
    }
}
