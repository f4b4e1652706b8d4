// Stand-in of the host (Minecraft 1.12.2): a server world: ticks entities, loads chunks around players, runs tasks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.event.world.ChunkEvent;

public class WorldServer extends World {
    /** Chunks within this many chunks of a player stay loaded. */
    public static final int VIEW_DISTANCE = 10;

    private final MinecraftServer server;
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer(this);
    /** Entities of unloaded chunks with the data saved for them. */
    private final Map<Long, List<Object[]>> savedEntities = new HashMap<>();

    public WorldServer(MinecraftServer server, int dimension) {
        super(new WorldProvider(dimension), false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    @Override public ChunkProviderServer func_72863_F() { return chunkProvider; }

    /** Runs the task on the server thread at the next tick. */
    public void func_152344_a(Runnable task) { server.addScheduledTask(task); }

    public Entity func_175733_a(UUID id) {
        for (Entity entity : field_72996_f) if (entity.func_110124_au().equals(id)) return entity;
        return null;
    }

    /** One world tick: the clock, every loaded entity, then the chunks around the players. */
    public void tick() {
        totalTime++;
        for (Entity entity : new ArrayList<>(field_72996_f)) {
            if (entity.field_70128_L || entity.field_70170_p != this || entity.updateBlocked
                    || getLoadedChunk(entity.field_70176_ah, entity.field_70164_aj) == null) continue;
            func_72866_a(entity, true);
        }
        field_72996_f.removeIf(entity -> entity.field_70128_L);
        updateChunks();
    }

    /** Loads the chunks around every player and unloads the others (Unload, then Save with their entities). */
    public void updateChunks() {
        Set<Long> wanted = new HashSet<>();
        Map<Long, int[]> coords = new HashMap<>();
        for (EntityPlayer player : field_73010_i) {
            int cx = MathHelper.func_76128_c(player.field_70165_t) >> 4, cz = MathHelper.func_76128_c(player.field_70161_v) >> 4;
            // Chunks within a fixed square radius of VIEW_DISTANCE are kept here, while the host
            // takes its view distance from the server settings.
            for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) {
                for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) {
                    long key = ((long) x << 32) ^ (z & 0xffffffffL);
                    wanted.add(key);
                    coords.put(key, new int[] {x, z});
                }
            }
        }
        for (Chunk chunk : new ArrayList<>(loadedChunks().values())) {
            long key = ((long) chunk.field_76635_g << 32) ^ (chunk.field_76647_h & 0xffffffffL);
            // Unloading happens at once here, while the host queues unloads for a later tick and
            // keeps the overworld's spawn chunks loaded.
            if (!wanted.contains(key)) unloadChunk(chunk);
        }
        for (long key : wanted) {
            if (!loadedChunks().containsKey(key)) loadChunk(coords.get(key)[0], coords.get(key)[1]);
        }
    }

    private void loadChunk(int x, int z) {
        Chunk chunk = putChunk(new Chunk(this, x, z));
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
        List<Object[]> saved = savedEntities.remove(((long) x << 32) ^ (z & 0xffffffffL));
        if (saved == null) return;
        // The same entity objects are read back and respawned here, while the host builds new
        // entities from the saved tags.
        for (Object[] pair : saved) {
            Entity entity = (Entity) pair[0];
            entity.readFromNBT((NBTTagCompound) pair[1]);
            spawnEntity(entity);
        }
    }

    private void unloadChunk(Chunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        List<Entity> inside = entitiesIn(chunk);
        NBTTagList written = save(chunk, inside);
        List<Object[]> saved = new ArrayList<>();
        for (int i = 0; i < inside.size(); i++) {
            saved.add(new Object[] {inside.get(i), written.func_150305_b(i)});
            removeEntity(inside.get(i));
        }
        if (!saved.isEmpty()) {
            savedEntities.put(((long) chunk.field_76635_g << 32) ^ (chunk.field_76647_h & 0xffffffffL), saved);
            System.out.println("[chunk] " + chunk + " of dimension " + field_73011_w.getDimension() + " unloaded with " + saved.size() + " entities saved");
        }
        removeChunk(chunk.field_76635_g, chunk.field_76647_h);
    }

    /** A world save: every loaded chunk's data is written (ChunkDataEvent.Save); each saved entity is printed. */
    public void saveAllChunks() {
        // Nothing is written to disk here, unlike the host, which stores chunk data in region
        // files.
        for (Chunk chunk : new ArrayList<>(loadedChunks().values())) {
            NBTTagList written = save(chunk, entitiesIn(chunk));
            for (int i = 0; i < written.func_74745_c(); i++) {
                NBTTagCompound tag = written.func_150305_b(i);
                System.out.println("[save] dim=" + field_73011_w.getDimension() + " " + chunk + " " + tag.getString("id")
                        + " Pos=" + tag.func_150295_c("Pos", 6) + " Motion=" + tag.func_150295_c("Motion", 6)
                        + " FallDistance=" + tag.func_74760_g("FallDistance") + " UpdateBlocked=" + tag.func_74767_n("UpdateBlocked"));
            }
        }
    }

    private List<Entity> entitiesIn(Chunk chunk) {
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : field_72996_f) {
            if (!(entity instanceof EntityPlayer) && !entity.field_70128_L
                    && entity.field_70176_ah == chunk.field_76635_g && entity.field_70164_aj == chunk.field_76647_h) inside.add(entity);
        }
        return inside;
    }

    /** Writes the chunk's data with its entities and posts ChunkDataEvent.Save; returns the entity tags as saved. */
    private NBTTagList save(Chunk chunk, List<Entity> inside) {
        NBTTagList list = new NBTTagList();
        for (Entity entity : inside) {
            NBTTagCompound tag = entity.writeToNBT(new NBTTagCompound());
            tag.setString("id", entity.describe());
            list.func_74742_a(tag);
        }
        NBTTagCompound level = new NBTTagCompound();
        level.func_74768_a("xPos", chunk.field_76635_g);
        level.func_74768_a("zPos", chunk.field_76647_h);
        level.func_74782_a("Entities", list);
        NBTTagCompound data = new NBTTagCompound();
        data.func_74782_a("Level", level);
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, data));
        return data.func_74775_l("Level").func_150295_c("Entities", 10);
    }
}
