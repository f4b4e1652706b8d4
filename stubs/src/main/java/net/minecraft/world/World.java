// Stand-in of the host (Minecraft 1.12.2): a world of flat terrain (solid below y 64) with entities.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.border.WorldBorder;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public abstract class World implements IBlockAccess {
    /** Height of the flat ground: blocks below it are solid. */
    public static final int GROUND = 64;

    public final boolean field_72995_K;
    public final List<Entity> field_72996_f = new ArrayList<>();
    public final List<EntityPlayer> field_73010_i = new ArrayList<>();
    public final WorldProvider field_73011_w;
    public final Random field_73012_v = new Random();
    protected long totalTime;
    private WorldBorder border = new WorldBorder();
    private final Map<Long, Chunk> chunks = new HashMap<>();

    protected World(WorldProvider provider, boolean remote) {
        field_73011_w = provider;
        field_72995_K = remote;
    }

    public long func_82737_E() { return totalTime; }
    public void setTotalWorldTime(long time) { totalTime = time; }

    public WorldBorder func_175723_af() { return border; }

    /** Grass at 63, three layers of dirt, stone below; air above and outside 0..255. */
    @Override public IBlockState func_180495_p(BlockPos pos) {
        int y = pos.func_177956_o();
        if (y < 0 || y >= GROUND) return Blocks.AIR.func_176223_P();
        if (y == GROUND - 1) return Blocks.field_150349_c.func_176223_P();
        if (y >= GROUND - 4) return Blocks.field_150346_d.func_176223_P();
        return Blocks.field_150348_b.func_176223_P();
    }

    // Chunks.
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
    public Chunk getLoadedChunk(int x, int z) { return chunks.get(key(x, z)); }
    public IChunkProvider func_72863_F() { return this::getLoadedChunk; }
    public Map<Long, Chunk> loadedChunks() { return chunks; }
    public Chunk putChunk(Chunk chunk) { chunks.put(key(chunk.field_76635_g, chunk.field_76647_h), chunk); return chunk; }
    public Chunk removeChunk(int x, int z) { return chunks.remove(key(x, z)); }

    /**
     * allowEmpty is ignored, here and in the area check below; Minecraft with it false also
     * rejects an empty chunk.
     */
    public boolean func_175668_a(BlockPos pos, boolean allowEmpty) {
        return pos.func_177956_o() >= 0 && pos.func_177956_o() < 256
                && Math.abs(pos.func_177958_n()) < 30000000 && Math.abs(pos.func_177952_p()) < 30000000
                && getLoadedChunk(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4) != null;
    }

    public boolean func_175706_a(BlockPos from, BlockPos to, boolean allowEmpty) {
        if (to.func_177956_o() < 0 || from.func_177956_o() > 255) return false;
        for (int x = from.func_177958_n() >> 4; x <= to.func_177958_n() >> 4; x++) {
            for (int z = from.func_177952_p() >> 4; z <= to.func_177952_p() >> 4; z++) {
                if (getLoadedChunk(x, z) == null) return false;
            }
        }
        return true;
    }

    /** Terrain column height: the first open block above the ground, 0 in an unloaded chunk. */
    public int func_189649_b(int x, int z) {
        Chunk chunk = getLoadedChunk(x >> 4, z >> 4);
        return chunk == null ? 0 : chunk.func_76611_b(x & 15, z & 15);
    }

    /** Boxes of the solid blocks that touch the given box. */
    public List<AxisAlignedBB> func_184144_a(Entity entity, AxisAlignedBB box) {
        // Collects block boxes only; Minecraft also adds the collision boxes of nearby entities
        // when an entity is given.
        List<AxisAlignedBB> out = new ArrayList<>();
        int y0 = Math.max(0, MathHelper.func_76128_c(box.field_72338_b) - 1), y1 = Math.min(255, MathHelper.func_76128_c(box.field_72337_e) + 1);
        if (y0 > y1) return out;
        int x0 = MathHelper.func_76128_c(box.field_72340_a) - 1, x1 = MathHelper.func_76128_c(box.field_72336_d) + 1;
        int z0 = MathHelper.func_76128_c(box.field_72339_c) - 1, z1 = MathHelper.func_76128_c(box.field_72334_f) + 1;
        for (int y = y0; y <= y1; y++) {
            if (y >= GROUND) break;
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    AxisAlignedBB shape = func_180495_p(pos).func_185900_c(this, pos);
                    if (shape == null) continue;
                    AxisAlignedBB placed = shape.func_72317_d(x, y, z);
                    if (placed.intersects(box)) out.add(placed);
                }
            }
        }
        return out;
    }

    public boolean func_72953_d(AxisAlignedBB box) {
        for (int x = MathHelper.func_76128_c(box.field_72340_a); x < MathHelper.ceil(box.field_72336_d); x++)
            for (int y = MathHelper.func_76128_c(box.field_72338_b); y < MathHelper.ceil(box.field_72337_e); y++)
                for (int z = MathHelper.func_76128_c(box.field_72339_c); z < MathHelper.ceil(box.field_72334_f); z++)
                    if (func_180495_p(new BlockPos(x, y, z)).func_185904_a().func_76224_d()) return true;
        return false;
    }

    /**
     * Walks the blocks the segment passes through, in order, and returns the first solid block
     * hit with the point and face; null when nothing is hit.
     */
    public RayTraceResult func_147447_a(Vec3d start, Vec3d end, boolean stopOnLiquid, boolean ignoreBlockWithoutBoundingBox,
                                        boolean returnLastUncollidableBlock) {
        if (Double.isNaN(start.field_72450_a) || Double.isNaN(start.field_72448_b) || Double.isNaN(start.field_72449_c)
                || Double.isNaN(end.field_72450_a) || Double.isNaN(end.field_72448_b) || Double.isNaN(end.field_72449_c)) return null;
        int x = MathHelper.func_76128_c(start.field_72450_a), y = MathHelper.func_76128_c(start.field_72448_b), z = MathHelper.func_76128_c(start.field_72449_c);
        int ex = MathHelper.func_76128_c(end.field_72450_a), ey = MathHelper.func_76128_c(end.field_72448_b), ez = MathHelper.func_76128_c(end.field_72449_c);
        double dx = end.field_72450_a - start.field_72450_a, dy = end.field_72448_b - start.field_72448_b, dz = end.field_72449_c - start.field_72449_c;
        int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
        double tx = dx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? x + 1 : x) - start.field_72450_a) / dx;
        double ty = dy == 0 ? Double.POSITIVE_INFINITY : ((sy > 0 ? y + 1 : y) - start.field_72448_b) / dy;
        double tz = dz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? z + 1 : z) - start.field_72449_c) / dz;
        double stepX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dx);
        double stepY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dy);
        double stepZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dz);
        int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
        for (int i = 0; i <= steps; i++) {
            RayTraceResult hit = hitBlock(new BlockPos(x, y, z), start, end, stopOnLiquid);
            if (hit != null) return hit;
            if (tx <= ty && tx <= tz) { if (tx > 1.0D) break; x += sx; tx += stepX; }
            else if (ty <= tz) { if (ty > 1.0D) break; y += sy; ty += stepY; }
            else { if (tz > 1.0D) break; z += sz; tz += stepZ; }
        }
        // ignoreBlockWithoutBoundingBox is never read, and the miss carries the end point and its
        // block, where Minecraft reports the last block the ray passed.
        return returnLastUncollidableBlock ? new RayTraceResult(RayTraceResult.Type.MISS, end, null, new BlockPos(end)) : null;
    }

    private RayTraceResult hitBlock(BlockPos pos, Vec3d start, Vec3d end, boolean stopOnLiquid) {
        IBlockState state = func_180495_p(pos);
        AxisAlignedBB shape = state.func_185900_c(this, pos);
        if (shape == null && stopOnLiquid && state.func_185904_a().func_76224_d()) shape = new AxisAlignedBB(0, 0, 0, 1, 1, 1);
        if (shape == null) return null;
        RayTraceResult hit = shape.func_72317_d(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()).func_72327_a(start, end);
        return hit == null ? null : new RayTraceResult(hit.field_72307_f, hit.field_178784_b, pos);
    }

    /** Living entities of the class whose box meets the given one; spectators are left out. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> func_72872_a(Class<? extends T> type, AxisAlignedBB box) {
        List<T> out = new ArrayList<>();
        for (Entity entity : field_72996_f) {
            if (entity.field_70128_L || !type.isInstance(entity) || !entity.func_174813_aQ().intersects(box)) continue;
            if (entity instanceof EntityPlayer && ((EntityPlayer) entity).func_175149_v()) continue;
            out.add((T) entity);
        }
        return out;
    }

    public List<Entity> func_72910_y() { return field_72996_f; }

    /**
     * Brings an entity's tick position and chunk up to date; only a forced update also runs the
     * entity's tick.
     */
    public void func_72866_a(Entity entity, boolean forceUpdate) {
        entity.field_70142_S = entity.field_70165_t;
        entity.field_70137_T = entity.field_70163_u;
        entity.field_70136_U = entity.field_70161_v;
        // Runs the tick only when forced; Minecraft also ticks unforced entities, and forced ones
        // only when the area around them is loaded.
        if (forceUpdate && !entity.updateBlocked) entity.func_70071_h_();
        entity.updateChunkCoords();
    }

    /** Adds an entity unless a handler of EntityJoinWorldEvent cancels it or (non-players) its chunk is not loaded. */
    public boolean spawnEntity(Entity entity) {
        entity.updateChunkCoords();
        if (!(entity instanceof EntityPlayer) && getLoadedChunk(entity.field_70176_ah, entity.field_70164_aj) == null) return false;
        // A cancel rejects players too; Minecraft ignores the cancel for players, who always join.
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this))) return false;
        entity.field_70170_p = this;
        entity.field_71093_bK = field_73011_w.getDimension();
        field_72996_f.add(entity);
        if (entity instanceof EntityPlayer) field_73010_i.add((EntityPlayer) entity);
        return true;
    }

    /** Takes an entity out of this world's lists at once. */
    public void removeEntity(Entity entity) {
        // Drops the entity at once without marking it dead; Minecraft marks it dead and takes it
        // off the entity list during a later tick.
        field_72996_f.remove(entity);
        field_73010_i.remove(entity);
    }

    public void func_184133_a(EntityPlayer except, BlockPos pos, SoundEvent sound, SoundCategory category, float volume, float pitch) {
        // Only prints a line; Minecraft sends the sound to nearby players other than the one
        // excepted.
        System.out.println("[sound] " + sound + " " + category + " at " + pos + " volume=" + volume + " pitch=" + pitch);
    }
}
