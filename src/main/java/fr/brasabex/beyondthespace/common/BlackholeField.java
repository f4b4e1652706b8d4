/*
 * Pulls eligible entities inside active black-hole launches along a computed orbit each server
 * tick, optionally damages the living ones, and puts them back once the pull stops reaching them.
 * update is the per-tick entry point: ownerAt picks the nearest active launch for each entity, the
 * first capture snapshots the entity into a Capture kept in captures, and pull steers its velocity
 * from pullVelocity through approachVelocity. Each release path removes the capture from the map
 * before calling restore and then restoreMount, so reattach accepts the entity again. Player state
 * and mount links are also written to entity NBT, so recoverPlayer and recoverMounts can rebuild
 * them later, and clock supplies the tick count that landing guards and the 20-tick mount retry
 * read.
 */
package fr.brasabex.beyondthespace.common;

import fr.brasabex.beyondthespace.api.AttackGeometry;
import fr.brasabex.beyondthespace.api.AttackParameters;
import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.BlackholeTides;
import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.LaunchTimeline;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketEntityVelocity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Server-side physics capture for {@link AttackId#BLACKHOLE}. */
final class BlackholeField {
    /**
     * Upper bound on the length of any velocity that capped returns. Both pullVelocity results and
     * steered velocities are scaled down to this length.
     */
    static final double MAX_SPEED = 3.8;
    /**
     * Number of one-block downward steps landingAt tries below its starting height before it gives
     * up.
     */
    static final int MAX_LANDING_PROBES = 12;
    /**
     * Key of the compound, inside the player's "PlayerPersisted" data, that holds the pre-capture
     * position, dimension, game type and flight flags.
     */
    static final String PLAYER_RECOVERY = "BtsBlackholeRecovery";
    /**
     * Key in an entity's own data for the remembered mount UUID and dimension. Its presence means
     * a remount is still owed.
     */
    static final String MOUNT_RECOVERY = "BtsBlackholeMount";
    /**
     * Damage source used by shred for each tidal pulse.
     */
    static final DamageSource SPAGHETTIFICATION =
            new DamageSource("beyondthespace.spaghettification").func_76348_h().func_151518_m();

    /**
     * Holder class, so the reflective lookup runs only when the class is first used, which is the
     * first player landing in restore.
     */
    private static final class NetworkPosition {
        static final Method CAPTURE = ReflectionHelper.findMethod(
                NetHandlerPlayServer.class, "captureCurrentPosition", "func_184342_d");
    }

    /**
     * Active captures keyed by entity identity, not by equals. An entity has at most one Capture,
     * and its presence here marks it as held.
     */
    private final Map<Entity, Capture> captures = new IdentityHashMap<>();
    /**
     * Fall-protection deadlines, as values of ticks, for living entities released without a
     * landing spot. Weak keys let unloaded entities drop out.
     */
    private final Map<EntityLivingBase, Long> landingGuards = new WeakHashMap<>();
    /**
     * Entities waiting to be remounted, mapped to the UUID of the mount they should return to.
     */
    private final Map<Entity, UUID> pendingMounts = new WeakHashMap<>();
    /**
     * Last server tick passed to clock. It is reset to 0 by clear.
     */
    private long ticks;

    /**
     * Must be called with the current server tick before fall checks and updates rely on guard
     * expiry.
     */
    void clock(long serverTicks) {
        ticks = serverTicks;
        // Drops a guard once its deadline is reached, when func_70089_S fails, or once
        // field_70122_E is set, so a guard outlives neither its time nor the first landing.
        landingGuards.entrySet().removeIf(entry -> entry.getValue() <= ticks
                || !entry.getKey().func_70089_S() || entry.getKey().field_70122_E);
    }

    void update(WorldServer world, List<LaunchState> launches) {
        // With no launches, every capture in this world is released and only the pending-mount
        // retry still runs, once every 20 ticks.
        if (launches.isEmpty()) {
            cancel(world);
            if (!pendingMounts.isEmpty() && ticks % 20L == 0L)
                recoverMounts(world, membership(world.field_72996_f));
            return;
        }

        // Iterates over a snapshot of the world's entity list rather than the live list.
        List<Entity> entities = new ArrayList<>(world.field_72996_f);
        // Identity set of the entities loaded at the start of this tick. Restore and remount only
        // act on entities in it.
        Set<Entity> loadedEntities = membership(entities);
        // Entities owned by some launch this tick. Any capture in this world that is missing from
        // this set is released below.
        Set<Entity> influenced = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entity entity : entities) {
            if (!eligible(entity)) continue;
            LaunchState owner = ownerAt(launches, world.func_82737_E(),
                    entity.field_70165_t, entity.field_70161_v);
            if (owner == null) continue;
            influenced.add(entity);

            Capture capture = captures.get(entity);
            // First tick of capture: the snapshot is taken before any dismount or movement, so the
            // Capture records the original position, box, mount and player flags.
            if (capture == null) {
                capture = new Capture(entity);
                // The landing under the starting point is computed now, while the entity still
                // stands there, and is reused on release if it is still supported.
                capture.originLanding = landingAt(capture, capture.x, capture.y, capture.z);
                captures.put(entity, capture);
                persistPlayer(capture);
                // A captured rider remembers its mount. An unmounted entity may still carry an
                // older marker, which is queued again.
                if (capture.mount != null) rememberMount(entity, capture.mount);
                else queueMountRecovery(entity);
                if (entity instanceof EntityPlayer && ((EntityPlayer) entity).func_70608_bn())
                    ((EntityPlayer) entity).func_70999_a(false, true, true);
            }
            // Runs every tick, not only on first capture, so the captured entity does not stay
            // riding anything during the pull.
            entity.func_184210_p();
            // Detached passengers that have left this world or were not loaded this tick are
            // dropped from the list and will not be remounted onto this entity.
            capture.detachedPassengers.removeIf(passenger -> passenger.field_70170_p != world
                    || !loadedEntities.contains(passenger));
            // Copies the passenger list because passengers are unmounted inside the loop. Only
            // ineligible players are detached, and they are remembered so they can be remounted
            // after release.
            for (Entity passenger : new ArrayList<>(entity.func_184188_bt()))
                if (passenger instanceof EntityPlayer && !eligible(passenger)) {
                    if (!capture.detachedPassengers.contains(passenger)) capture.detachedPassengers.add(passenger);
                    rememberMount(passenger, entity);
                    passenger.func_184210_p();
                }

            // For non-players, updateBlocked is set while held, and movement comes from
            // physicalStep. The original flag is restored from the Capture on release.
            if (!(entity instanceof EntityPlayerMP)) entity.updateBlocked = true;
            pull(world, entity, capture, owner);
            if (entity instanceof EntityLivingBase)
                shred(world, (EntityLivingBase) entity, owner);
        }

        // Releases captures in this world that no launch reached this tick. Mounts are restored
        // only after every release, so pairs released together can reattach.
        List<Capture> released = new ArrayList<>();
        Iterator<Map.Entry<Entity, Capture>> it = captures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Entity, Capture> entry = it.next();
            Capture capture = entry.getValue();
            // Captures from other worlds are left for that world's own update call.
            if (capture.world != world || influenced.contains(entry.getKey())) continue;
            it.remove();
            restore(capture, true, true, loadedEntities);
            released.add(capture);
        }
        for (Capture capture : released) restoreMount(capture, loadedEntities);
        // Pending remounts are retried every 20 ticks, for example at ticks 20, 40 and 60, whether
        // or not anything was released.
        if (!pendingMounts.isEmpty() && ticks % 20L == 0L)
            recoverMounts(world, loadedEntities);
    }

    /**
     * Identity-based set, so membership matches the exact entity objects even if an Entity
     * overrides equals.
     */
    private static Set<Entity> membership(Collection<Entity> entities) {
        Set<Entity> result = Collections.newSetFromMap(new IdentityHashMap<>());
        result.addAll(entities);
        return result;
    }

    /**
     * Returns the qualifying launch whose target block centre is closest in the horizontal plane,
     * or null if none qualifies. On equal distances the earlier launch in the list wins, because
     * the comparison is strict.
     */
    static LaunchState ownerAt(List<LaunchState> launches, long worldTick, double x, double z) {
        LaunchState owner = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (LaunchState launch : launches) {
            // A launch qualifies only if it is a black hole, is not COMPLETE, is inside the pull
            // window of its timeline, and its area contains the point.
            if (launch.getAttack() != AttackId.BLACKHOLE
                    || launch.getPhase() == LaunchPhase.COMPLETE
                    || !LaunchTimeline.blackholePullActive(worldTick - launch.getStartTick())
                    || !AttackGeometry.blackholeContains(launch.getTarget(), x, z)) continue;
            // The target is a block position, so 0.5 is added to measure from the block's centre.
            double dx = x - (launch.getTarget().getX() + 0.5D);
            double dz = z - (launch.getTarget().getZ() + 0.5D);
            // Squared distance is enough for choosing the minimum and avoids a square root.
            double distance = dx * dx + dz * dz;
            if (distance < nearest) { nearest = distance; owner = launch; }
        }
        return owner;
    }

    /**
     * An entity qualifies when func_70089_S holds. A player must also fail both func_184812_l_ and
     * func_175149_v.
     */
    private static boolean eligible(Entity entity) {
        return entity.func_70089_S() && (!(entity instanceof EntityPlayer) || (!((EntityPlayer) entity).func_184812_l_()
                && !((EntityPlayer) entity).func_175149_v()));
    }

    /**
     * Builds a target velocity that moves the entity along a precessing, tilted ellipse around the
     * target. The same seed and tick always give the same path, and the orbit tightens and
     * flattens as orbitTicks grows.
     */
    static Vec3d pullVelocity(BlockTarget target, double x, double y, double z, long orbitTicks, long seed) {
        // Mixes the seed with xor-shifts and multiplications, so that close seeds, such as
        // adjacent entity ids, still get unrelated orbit shapes.
        long mixed = seed ^ (seed >>> 30);
        mixed *= 0xbf58476d1ce4e5b9L; mixed ^= mixed >>> 27; mixed *= 0x94d049bb133111ebL; mixed ^= mixed >>> 31;
        // Three independent 16-bit slices: phase spans 0 to 2π, while lane and tilt span 0 to 1
        // and vary the orbit size and tilt per entity.
        double phase = (mixed & 0xffffL) * Math.PI * 2.0D / 65536.0D;
        double lane = ((mixed >>> 16) & 0xffffL) / 65535.0D;
        double tilt = ((mixed >>> 32) & 0xffffL) / 65535.0D;
        // Settling starts after 60 orbit ticks and completes at 280. At 170 ticks, time is 0.5 and
        // the smoothstep gives settling 0.5.
        double time = Math.max(0.0D, Math.min(1.0D, (orbitTicks - 60L) / 220.0D));
        double settling = time * time * (3.0D - 2.0D * time);
        // Semi-major scale: with lane 0 it is 70 × 1.28 = 89.6 before settling, and it shrinks by
        // 48 percent to about 46.6 once fully settled.
        double major = 70.0D * (1.28D + 0.25D * lane) * (1.0D - 0.48D * settling);
        double eccentricity = (0.18D + 0.20D * tilt) * (1.0D - 0.50D * settling);
        // Semi-latus rectum of the ellipse. The momentum term is derived from it, so larger orbits
        // move faster.
        double parameter = major * (1.0D - eccentricity * eccentricity);
        double momentum = Math.sqrt((210.0D + 35.0D * lane) * parameter);
        double precession = 0.0018D + 0.0012D * lane;
        double dx = x - target.getX() - 0.5D, dz = z - target.getZ() - 0.5D;
        double radius = Math.sqrt(dx * dx + dz * dz);
        // Exactly at the centre, atan2 is undefined, so the entity's seeded phase supplies a
        // direction.
        double angle = radius > 0.001D ? Math.atan2(dz, dx) : phase;
        double nx = Math.cos(angle), nz = Math.sin(angle);
        double anomaly = angle - phase - orbitTicks * precession;
        double denominator = 1.0D + eccentricity * Math.cos(anomaly);
        // Radius the ellipse calls for at the current angle. The radial term below pulls the
        // entity toward it at 0.045 per block of error.
        double orbitRadius = parameter / denominator;
        // Tangential speed is momentum divided by the radius, treating anything under 30 blocks as
        // 30 and never exceeding 2.9.
        double tangent = Math.min(2.9D, momentum / Math.max(30.0D, radius));
        double radial = eccentricity * momentum / parameter * Math.sin(anomaly)
                - precession * parameter * eccentricity * Math.sin(anomaly)
                / (denominator * denominator) - (radius - orbitRadius) * 0.045D;
        // Extra inward drift that follows the derivative of the settling shrink. It is zero before
        // 60 and after 280 ticks and peaks halfway.
        radial -= 70.0D * (1.28D + 0.25D * lane) * 0.48D * 6.0D * time * (1.0D - time) / 220.0D;
        // Radial speed is held between -3 inward and 1.8 outward before the orbit plane is tilted.
        radial = Math.max(-3.0D, Math.min(1.8D, radial));
        double inclination = (0.12D + 0.18D * tilt) * (1.0D - 0.75D * settling);
        double node = phase * 0.7D + orbitTicks * precession * 0.35D;
        // Target height on the tilted plane around BLACKHOLE_CENTER_Y. The tilt term uses at most
        // 180 blocks of radius, so far entities are not sent to extreme heights.
        double height = AttackParameters.BLACKHOLE_CENTER_Y + Math.min(180.0D, radius) * inclination
                * Math.sin(angle - node);
        double planeVelocity = inclination * (tangent * Math.cos(angle - node)
                + radial * Math.sin(angle - node));
        // Vertical speed springs toward the plane height at 0.07 per block and adds the plane's
        // own slope motion, limited to ±2.4.
        double vertical = Math.max(-2.4D, Math.min(2.4D,
                (height - y) * 0.070D + planeVelocity));
        return capped(new Vec3d(nx * radial - nz * tangent,
                vertical, nz * radial + nx * tangent));
    }

    /**
     * Scales any vector longer than MAX_SPEED down to exactly that length while keeping its
     * direction. For example, length 5 is scaled by 0.76.
     */
    private static Vec3d capped(Vec3d velocity) {
        double length = velocity.func_72433_c();
        return length > MAX_SPEED ? velocity.func_186678_a(MAX_SPEED / length) : velocity;
    }

    /**
     * Applies one tick of pull. Players get flight enabled and their velocity sent to the client,
     * while other entities are moved directly by physicalStep.
     */
    private void pull(WorldServer world, Entity entity, Capture capture, LaunchState owner) {
        if (entity instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) entity;
            // A game-type change during capture replaces the saved flags and marker, so release
            // restores the state of the new mode.
            if (player.field_71134_c.func_73081_b() != capture.gameType) {
                capture.gameType = player.field_71134_c.func_73081_b();
                capture.allowFlying = player.field_71075_bZ.field_75101_c;
                capture.isFlying = player.field_71075_bZ.field_75100_b;
                persistPlayer(capture);
            }
            // Enables func_71016_p-synced flight permission with the flying flag off, while the
            // pull velocity does the moving.
            if (!player.field_71075_bZ.field_75101_c || player.field_71075_bZ.field_75100_b) {
                player.field_71075_bZ.field_75101_c = true;
                player.field_71075_bZ.field_75100_b = false;
                player.func_71016_p();
            }
        }
        // Switching to a different launch restarts the orbit clock, so the new orbit starts
        // unsettled.
        if (!owner.getLaunchId().equals(capture.orbitOwner)) {
            capture.orbitOwner = owner.getLaunchId(); capture.orbitTicks = 0L;
        }
        double dx = entity.field_70165_t - owner.getTarget().getX() - 0.5D,
                dz = entity.field_70161_v - owner.getTarget().getZ() - 0.5D;
        // The orbit clock only advances at or above BLACKHOLE_SPACE_Y and within 180 blocks
        // horizontally of the target, so settling pauses while the entity is still being lifted.
        if (entity.field_70163_u >= AttackParameters.BLACKHOLE_SPACE_Y && dx * dx + dz * dz < 180.0D * 180.0D)
            capture.orbitTicks += 1L;
        // XOR with the entity id gives each entity its own orbit within one launch.
        Vec3d desired = pullVelocity(owner.getTarget(), entity.field_70165_t, entity.field_70163_u,
                entity.field_70161_v, capture.orbitTicks, owner.getSeed() ^ entity.func_145782_y());
        Vec3d velocity = approachVelocity(new Vec3d(entity.field_70159_w, entity.field_70181_x,
                entity.field_70179_y), desired);
        // If the box swept by this tick's velocity reaches unloaded chunks, horizontal motion is
        // dropped. If even the current box is not loaded, the entity stops completely.
        if (!loaded(world, entity.func_174813_aQ().func_72321_a(velocity.field_72450_a,
                velocity.field_72448_b, velocity.field_72449_c)))
            velocity = loaded(world, entity.func_174813_aQ())
                    ? new Vec3d(0.0D, velocity.field_72448_b, 0.0D) : Vec3d.field_186680_a;

        // Fall distance is cleared before and after the move, so neither the pull nor physicalStep
        // accumulates fall damage.
        entity.field_70143_R = 0.0F;
        entity.field_70159_w = velocity.field_72450_a;
        entity.field_70181_x = velocity.field_72448_b;
        entity.field_70179_y = velocity.field_72449_c;
        if (!(entity instanceof EntityPlayerMP)) physicalStep(world, entity, velocity, capture);
        entity.field_70143_R = 0.0F;
        syncVelocity(entity);
    }

    /**
     * Deals a tidal damage pulse only on ticks where the launch age is a multiple of
     * DAMAGE_INTERVAL_TICKS, and only when config allows lethal black holes, with players needing
     * their own setting.
     */
    private static void shred(WorldServer world, EntityLivingBase entity, LaunchState owner) {
        long age = world.func_82737_E() - owner.getStartTick();
        if (age % BlackholeTides.DAMAGE_INTERVAL_TICKS != 0L || !SpaceConfig.blackholeLethal || !entity.func_70089_S()
                || entity instanceof EntityPlayer && !SpaceConfig.blackholeLethalPlayers) return;
        double dx = entity.field_70165_t - owner.getTarget().getX() - 0.5D;
        // Distance is measured from the middle of the entity's height to BLACKHOLE_CENTER_Y, not
        // from its feet.
        double dy = entity.field_70163_u + entity.field_70131_O * 0.5D - AttackParameters.BLACKHOLE_CENTER_Y;
        double dz = entity.field_70161_v - owner.getTarget().getZ() - 0.5D;
        float damage = BlackholeTides.pulseDamage(age, Math.sqrt(dx * dx + dy * dy + dz * dz),
                entity.func_110138_aP());
        // Skips a pulse that computes to zero or less, and skips entities whose chunk
        // func_186026_b does not return.
        if (damage <= 0.0F || world.func_72863_F().func_186026_b(
                MathHelper.func_76128_c(entity.field_70165_t) >> 4,
                MathHelper.func_76128_c(entity.field_70161_v) >> 4) == null) return;
        // Clear the invulnerability cooldown so the pulse lands, then keep the longer of the two cooldowns.
        int previousImmunity = entity.field_70172_ad;
        entity.field_70172_ad = 0;
        try { entity.func_70097_a(SPAGHETTIFICATION, damage); }
        finally { entity.field_70172_ad = Math.max(previousImmunity, entity.field_70172_ad); }
    }

    /** Moves a non-player entity by the given velocity, resolving block collisions on the server. */
    private static void physicalStep(World world, Entity entity, Vec3d velocity, Capture capture) {
        // Resolves movement against block collisions one axis at a time: y first, then x, then z,
        // each clipped against the box already shifted by the earlier axes.
        AxisAlignedBB box = entity.func_174813_aQ();
        double x = velocity.field_72450_a, y = velocity.field_72448_b, z = velocity.field_72449_c;
        // Targets are built from the captured position, not the current one, so the limit stays
        // fixed for the whole capture.
        if (entity instanceof EntityHanging) {
            int chunkX = (int) Math.floor(capture.x) >> 4, chunkZ = (int) Math.floor(capture.z) >> 4;
            // Hanging entities stay inside the chunk they were captured in.
            x = Math.max(chunkX * 16 + 0.001D, Math.min(chunkX * 16 + 15.999D,
                    entity.field_70165_t + x)) - entity.field_70165_t;
            z = Math.max(chunkZ * 16 + 0.001D, Math.min(chunkZ * 16 + 15.999D,
                    entity.field_70161_v + z)) - entity.field_70161_v;
        }
        // Collision boxes are gathered once for the whole swept volume and reused for all three
        // axes.
        List<AxisAlignedBB> collisions = world.func_184144_a(entity, box.func_72321_a(x, y, z));
        for (AxisAlignedBB collision : collisions) y = collision.func_72323_b(box, y);
        box = box.func_72317_d(0.0D, y, 0.0D);
        for (AxisAlignedBB collision : collisions) x = collision.func_72316_a(box, x);
        box = box.func_72317_d(x, 0.0D, 0.0D);
        for (AxisAlignedBB collision : collisions) z = collision.func_72322_c(box, z);
        // The previous position is saved before moving, so interpolation sees this step as a
        // single move.
        entity.field_70169_q = entity.field_70165_t;
        entity.field_70167_r = entity.field_70163_u;
        entity.field_70166_s = entity.field_70161_v;
        entity.field_70165_t += x;
        entity.field_70163_u += y;
        entity.field_70161_v += z;
        // The box gets the final z shift here, because the loop above only applied the y and x
        // shifts.
        entity.func_174826_a(box.func_72317_d(0.0D, 0.0D, z));
        // Counts as grounded only when moving down and the y motion was clipped by a collision.
        entity.field_70122_E = velocity.field_72448_b < 0.0D && y != velocity.field_72448_b;
        world.func_72866_a(entity, false);
    }

    /** Steers toward the desired velocity, changing it by at most 0.3 per tick. */
    static Vec3d approachVelocity(Vec3d current, Vec3d desired) {
        // The current velocity is capped first, so a huge incoming speed cannot make the result
        // exceed MAX_SPEED. Example: current (0,0,0) and desired (1,0,0) give (0.3,0,0).
        current = capped(current);
        Vec3d change = desired.func_178788_d(current);
        double acceleration = change.func_72433_c();
        return capped(current.func_178787_e(acceleration > 0.30D
                ? change.func_186678_a(0.30D / acceleration) : change));
    }

    /**
     * Flags the entity for a velocity sync. A player also gets an immediate velocity packet, but
     * only if it has a net handler whose connection passes func_150724_d.
     */
    private static void syncVelocity(Entity entity) {
        entity.field_70133_I = true;
        if (entity instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) entity;
            if (player.field_71135_a != null && player.field_71135_a.func_147362_b().func_150724_d())
                player.field_71135_a.func_147359_a(new SPacketEntityVelocity(player));
        }
    }

    /**
     * Checks that every chunk column under the box, widened by one block on each side and spanning
     * WORLD_MIN_Y to WORLD_MAX_Y, passes func_175706_a.
     */
    private static boolean loaded(World world, AxisAlignedBB box) {
        return world.func_175706_a(new BlockPos(box.field_72340_a - 1.0D, AttackParameters.WORLD_MIN_Y, box.field_72339_c - 1.0D),
                new BlockPos(box.field_72336_d + 1.0D, AttackParameters.WORLD_MAX_Y, box.field_72334_f + 1.0D), false);
    }

    /** Releases one captured entity, optionally setting it back on the ground. */
    void release(Entity entity, boolean returnToGround) {
        // Does nothing if the entity is not captured. The capture is removed before restore, so
        // reattach no longer treats the entity as held.
        Capture capture = captures.remove(entity);
        if (capture != null) {
            // The loaded set is only needed when returning to ground. Otherwise restore only
            // resets velocity and flags.
            Set<Entity> loadedEntities = returnToGround
                    ? membership(capture.world.field_72996_f) : Collections.emptySet();
            restore(capture, returnToGround, true, loadedEntities);
            // Without a return to ground, the mount marker is discarded instead of being retried.
            if (returnToGround) restoreMount(capture, loadedEntities); else forgetMount(entity);
        }
    }

    /** Stores the pre-capture player state in the player's persisted data. */
    private static void persistPlayer(Capture capture) {
        // Only server players get a marker, which lets recoverPlayer restore them after a
        // disconnect or a crash.
        if (!(capture.entity instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) capture.entity;
        NBTTagCompound data = player.getEntityData();
        NBTTagCompound persisted = data.func_74775_l("PlayerPersisted");
        // The compound is stored back under the same key, so the marker ends up in the player's
        // data itself.
        data.func_74782_a("PlayerPersisted", persisted);
        NBTTagCompound marker = new NBTTagCompound();
        marker.func_74780_a("X", capture.x); marker.func_74780_a("Y", capture.y);
        marker.func_74780_a("Z", capture.z); marker.func_74768_a("Dimension", capture.world.field_73011_w.getDimension());
        marker.func_74768_a("GameType", capture.gameType.func_77148_a());
        marker.func_74757_a("AllowFlying", capture.allowFlying);
        marker.func_74757_a("Flying", capture.isFlying);
        // GroundY is written only when an origin landing was found. The Capture constructor reads
        // it back as the cached landing.
        if (capture.originLanding != null) marker.func_74780_a("GroundY", capture.originLanding.field_72448_b);
        persisted.func_74782_a(PLAYER_RECOVERY, marker);
    }

    /** Restores a player from its persisted recovery marker, if one is present. */
    void recoverPlayer(EntityPlayerMP player, boolean returnToGround) {
        NBTTagCompound persisted = player.getEntityData().func_74775_l("PlayerPersisted");
        // Tag type 10 requires a compound marker. Without one, only the mount handling below runs.
        if (persisted.func_150297_b(PLAYER_RECOVERY, 10)) {
            NBTTagCompound marker = persisted.func_74775_l(PLAYER_RECOVERY);
            Capture capture = new Capture(player, marker);
            // The stored origin is only used when the stored dimension matches the player's
            // current one. Otherwise a landing is sought under the current position.
            restore(capture, returnToGround, marker.func_74762_e("Dimension") == player.field_71093_bK,
                    returnToGround ? membership(player.field_70170_p.field_72996_f)
                            : Collections.emptySet());
        }
        // Runs whether or not a marker was found, so a leftover mount marker is still queued or
        // cleared.
        if (returnToGround) queueMountRecovery(player); else forgetMount(player);
    }

    /** Releases every capture held in the given world. */
    void cancel(World world) {
        // Releases in two passes: all matching captures leave the map first, then they are
        // restored, and mounts come last so captured pairs can reattach.
        if (captures.isEmpty()) return;
        List<Capture> released = new ArrayList<>();
        Iterator<Capture> it = captures.values().iterator();
        while (it.hasNext()) {
            Capture capture = it.next();
            if (capture.world != world) continue;
            it.remove();
            released.add(capture);
        }
        if (released.isEmpty()) return;

        // One loaded-entity snapshot serves every release in this call.
        Set<Entity> loadedEntities = membership(world.field_72996_f);
        for (Capture capture : released) restore(capture, true, true, loadedEntities);
        for (Capture capture : released) restoreMount(capture, loadedEntities);
    }

    /** Releases captures whose entities are in the unloading chunk. */
    void unloadChunk(World world, int x, int z) {
        // Matches captures by the chunk coordinates stored on the entity, field_70176_ah and
        // field_70164_aj, not by its current position.
        if (captures.isEmpty()) return;
        List<Capture> released = new ArrayList<>();
        Iterator<Capture> it = captures.values().iterator();
        while (it.hasNext()) {
            Capture capture = it.next();
            Entity entity = capture.entity;
            if (capture.world != world || entity.field_70176_ah != x || entity.field_70164_aj != z) continue;
            it.remove();
            released.add(capture);
        }
        if (released.isEmpty()) return;
        Set<Entity> loadedEntities = membership(world.field_72996_f);
        // allowOrigin is false here, so a landing is only sought under the entity's current column
        // and never at its original spot.
        for (Capture capture : released) restore(capture, true, false, loadedEntities);
        for (Capture capture : released) restoreMount(capture, loadedEntities);
    }

    /** Rewrites the saved NBT of captured entities so they are stored at rest on a landing spot. */
    void savedChunk(World world, NBTTagCompound data) {
        // Changes only the saved NBT. Live entities keep their state and stay captured.
        if (captures.isEmpty() || !(world instanceof WorldServer)) return;
        NBTTagList entities = data.func_74775_l("Level").func_150295_c("Entities", 10);
        for (int i = 0; i < entities.func_74745_c(); i++) {
            NBTTagCompound tag = entities.func_150305_b(i);
            // Tags without a UUID cannot be matched to a live entity and are left unchanged.
            if (!tag.func_186855_b("UUID")) continue;
            Entity entity = ((WorldServer) world).func_175733_a(tag.func_186857_a("UUID"));
            Capture capture = captures.get(entity);
            if (capture == null) continue;
            // Saves the entity's pre-capture updateBlocked value instead of the flag forced on
            // during the pull.
            tag.func_74757_a("UpdateBlocked", capture.updateBlocked);
            // Hanging entities are saved at their captured spot. Others get a landing searched
            // downward from height 256 in their current column.
            Vec3d landing = entity instanceof EntityHanging
                    ? new Vec3d(capture.x, capture.y, capture.z)
                    : landingAt(capture, entity.field_70165_t, 256.0D, entity.field_70161_v);
            // If no landing is found, the saved position stays as it was, but motion and fall
            // distance are still zeroed.
            if (landing != null) tag.func_74782_a("Pos", vectorTag(landing));
            tag.func_74782_a("Motion", vectorTag(Vec3d.field_186680_a));
            tag.func_74776_a("FallDistance", 0.0F);
        }
    }

    private static NBTTagList vectorTag(Vec3d vector) {
        NBTTagList tag = new NBTTagList();
        tag.func_74742_a(new NBTTagDouble(vector.field_72450_a));
        tag.func_74742_a(new NBTTagDouble(vector.field_72448_b));
        tag.func_74742_a(new NBTTagDouble(vector.field_72449_c));
        return tag;
    }

    /** Releases every capture and resets all tracked state. */
    void clear() {
        // Copies the captures first, then builds one loaded set per world before the map is
        // cleared.
        List<Capture> released = new ArrayList<>(captures.values());
        Map<World, Set<Entity>> loadedEntities = new IdentityHashMap<>();
        for (Capture capture : released) loadedEntities.computeIfAbsent(capture.world, world
                -> membership(world.field_72996_f));
        // Clearing before restore means reattach treats no entity as captured during the remount
        // pass.
        captures.clear();
        for (Capture capture : released)
            restore(capture, true, true, loadedEntities.get(capture.world));
        for (Capture capture : released) restoreMount(capture, loadedEntities.get(capture.world));
        // Guards and pending mounts are dropped without being used, and the tick count restarts at
        // 0.
        landingGuards.clear();
        pendingMounts.clear(); ticks = 0L;
    }

    /** Whether fall damage should be cancelled for the entity; a landing guard is used up by the check. */
    boolean protectFall(EntityLivingBase entity) {
        // A captured entity is always protected, and its guard entry, if any, is left in place.
        if (captures.containsKey(entity)) return true;
        // The guard is removed even if it has expired, so each guard can cancel at most one fall.
        Long expiry = landingGuards.remove(entity);
        return expiry != null && expiry > ticks;
    }

    /**
     * Puts an entity back. It is only moved when returnToGround is set, it is in its capture
     * world, it is eligible and it is loaded. Velocity, fall distance, updateBlocked and the
     * player flags are reset in every case.
     */
    private void restore(Capture capture, boolean returnToGround, boolean allowOrigin, Set<Entity> loadedEntities) {
        Entity entity = capture.entity;
        if (returnToGround && entity.field_70170_p == capture.world && eligible(entity)
                && loadedEntities.contains(entity)) {
            // When allowOrigin is set, the original spot is tried first. Otherwise, or if it
            // fails, the current column is searched from 256 downward.
            Vec3d landing = allowOrigin ? originLanding(capture) : null;
            if (entity instanceof EntityHanging) {
                // Hanging entities go back to their captured position and bounding box.
                entity.field_70165_t = capture.x; entity.field_70163_u = capture.y; entity.field_70161_v = capture.z;
                entity.func_174826_a(capture.box);
                capture.world.func_72866_a(entity, false);
                landing = null;
            }
            if (landing == null && !(entity instanceof EntityHanging))
                landing = landingAt(capture, entity.field_70165_t, 256.0D, entity.field_70161_v);
            if (landing != null && !(entity instanceof EntityHanging)) {
                if (entity instanceof EntityPlayerMP) {
                    EntityPlayerMP player = (EntityPlayerMP) entity;
                    // A player is teleported through its net handler, and the handler's stored
                    // position is then updated reflectively. A failed reflective call is rethrown
                    // as IllegalStateException.
                    player.field_71135_a.func_147364_a(landing.field_72450_a, landing.field_72448_b,
                            landing.field_72449_c, player.field_70177_z, player.field_70125_A);
                    try { NetworkPosition.CAPTURE.invoke(player.field_71135_a); }
                    catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException("Cannot align blackhole landing position", exception);
                    }
                } else entity.func_70634_a(landing.field_72450_a, landing.field_72448_b, landing.field_72449_c);
            } else if (entity instanceof EntityLivingBase) {
                // No landing spot found: guard against fall damage for a while.
                landingGuards.put((EntityLivingBase) entity, ticks + 20 * 60L);
            }
        }
        // This part runs even when the entity was not moved, for example when it is unloaded or
        // dead, so no pull velocity or fall distance is left on it.
        entity.field_70159_w = 0.0D; entity.field_70181_x = 0.0D; entity.field_70179_y = 0.0D;
        entity.field_70143_R = 0.0F;
        entity.updateBlocked = capture.updateBlocked;
        if (entity instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) entity;
            // Flight flags are restored only if the game type still matches the one last recorded.
            // A mode changed by something else keeps its own flags.
            if (player.field_71134_c.func_73081_b() == capture.gameType) {
                player.field_71075_bZ.field_75101_c = capture.allowFlying;
                player.field_71075_bZ.field_75100_b = capture.isFlying;
                player.func_71016_p();
            }
            // The recovery marker is always removed, so a later recoverPlayer call does not
            // restore the player again.
            player.getEntityData().func_74775_l("PlayerPersisted").func_82580_o(PLAYER_RECOVERY);
        }
        syncVelocity(entity);
    }

    /**
     * Reuses the cached landing only if it is still supported. Otherwise it searches again from
     * the captured position and caches the result, which may be null.
     */
    private static Vec3d originLanding(Capture capture) {
        Vec3d cached = capture.originLanding;
        if (cached != null && supported(capture, cached)) return cached;
        capture.originLanding = landingAt(capture, capture.x, capture.y, capture.z);
        return capture.originLanding;
    }

    /**
     * A spot is supported when its box is loaded, passes func_177743_a, is free of collisions and
     * func_72953_d, and has a collision 0.1 below it.
     */
    private static boolean supported(Capture capture, Vec3d position) {
        AxisAlignedBB box = landingBox(capture, position.field_72450_a, position.field_72448_b, position.field_72449_c);
        return loaded(capture.world, box) && capture.world.func_175723_af().func_177743_a(box)
                && capture.world.func_184144_a(capture.entity, box).isEmpty()
                && !capture.world.func_72953_d(box) && !capture.world.func_184144_a(capture.entity,
                        box.func_72317_d(0.0D, -0.1D, 0.0D)).isEmpty();
    }

    /**
     * The entity's current box moved so that its position is at (x, y, z). It keeps the entity's
     * real size.
     */
    private static AxisAlignedBB landingBox(Capture capture, double x, double y, double z) {
        Entity entity = capture.entity;
        return entity.func_174813_aQ().func_72317_d(
                x - entity.field_70165_t, y - entity.field_70163_u, z - entity.field_70161_v);
    }

    /** Finds a supported landing spot at the given height or a little below the column's height map. */
    private static Vec3d landingAt(Capture capture, double x, double y, double z) {
        // Gives up at once if the box at the start point is not loaded.
        if (!loaded(capture.world, landingBox(capture, x, y, z))) return null;
        // Tries to stand at the given height first, limited to 256, before probing lower.
        Vec3d exact = supportAt(capture, x, Math.min(256.0D, y), z);
        if (exact != null) return exact;
        // The height-map probe needs the server chunk provider, so other worlds only get the exact
        // attempt.
        if (!(capture.world instanceof WorldServer)) return null;

        int blockX = (int) Math.floor(x), blockZ = (int) Math.floor(z);
        Chunk chunk = ((WorldServer) capture.world).func_72863_F()
                .func_186026_b(blockX >> 4, blockZ >> 4);
        if (chunk == null) return null;
        // Probe downward from two blocks above the column's height map.
        double maximumTop = Math.min(Math.min(256.0D, y), chunk.func_76611_b(blockX & 15, blockZ & 15) + 2);
        // Example: a height map of 64 and y of 256 give maximumTop 66, so heights 66 down to 55
        // are tried. A low start such as 3 stops after 3, 2 and 1.
        for (int probe = 0; probe < MAX_LANDING_PROBES && maximumTop - probe >= 1.0D; probe++) {
            Vec3d landing = supportAt(capture, x, maximumTop - probe, z);
            if (landing != null) return landing;
        }
        return null;
    }

    /**
     * Snaps the box to the highest collision top within one block below the height, allowing up to
     * 0.1 above it, and accepts the spot only if the box placed there is collision-free and
     * func_72953_d is false.
     */
    private static Vec3d supportAt(Capture capture, double x, double height, double z) {
        Entity entity = capture.entity;
        AxisAlignedBB box = landingBox(capture, x, height, z);
        if (!loaded(capture.world, box) || !capture.world.func_175723_af().func_177743_a(box)) return null;
        double supportY = Double.NEGATIVE_INFINITY;
        // Feet probe box spanning one block below the height up to 0.1 above it, across the
        // entity's footprint.
        AxisAlignedBB feet = new AxisAlignedBB(box.field_72340_a, height - 1.0D,
                box.field_72339_c, box.field_72336_d, height + 0.1D, box.field_72334_f);
        for (AxisAlignedBB support : capture.world.func_184144_a(entity, feet))
            if (support.field_72337_e <= height + 0.1D) supportY = Math.max(supportY, support.field_72337_e);
        if (supportY == Double.NEGATIVE_INFINITY) return null;
        AxisAlignedBB landing = box.func_72317_d(0.0D, supportY - height, 0.0D);
        return capture.world.func_184144_a(entity, landing).isEmpty()
                && !capture.world.func_72953_d(landing) ? new Vec3d(x, supportY, z) : null;
    }

    /**
     * Keeps an existing marker rather than overwriting it, so repeated captures still point back
     * to the first remembered mount.
     */
    private void rememberMount(Entity entity, Entity mount) {
        NBTTagCompound data = entity.getEntityData();
        if (!data.func_150297_b(MOUNT_RECOVERY, 10)) {
            NBTTagCompound marker = new NBTTagCompound();
            marker.func_186854_a("Mount", mount.func_110124_au());
            marker.func_74768_a("Dimension", entity.field_70170_p.field_73011_w.getDimension());
            data.func_74782_a(MOUNT_RECOVERY, marker);
        }
        queueMountRecovery(entity);
    }

    /**
     * Queues the entity only if it carries a mount marker. The UUID comes from the marker, not
     * from any current mount.
     */
    void queueMountRecovery(Entity entity) {
        NBTTagCompound data = entity.getEntityData();
        if (data.func_150297_b(MOUNT_RECOVERY, 10))
            pendingMounts.put(entity, data.func_74775_l(MOUNT_RECOVERY).func_186857_a("Mount"));
    }

    /**
     * Drops both the queue entry and the marker, so the remount will not be tried again.
     */
    private void forgetMount(Entity entity) {
        pendingMounts.remove(entity);
        entity.getEntityData().func_82580_o(MOUNT_RECOVERY);
    }

    /** Retries remounting entities in this world whose mount markers are still pending. */
    private void recoverMounts(WorldServer world, Set<Entity> loadedEntities) {
        // Retries each pending remount in this world. Entries for other worlds are left for their
        // own update.
        Iterator<Map.Entry<Entity, UUID>> it = pendingMounts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Entity, UUID> entry = it.next();
            Entity entity = entry.getKey();
            if (entity.field_70170_p != world) continue;
            NBTTagCompound data = entity.getEntityData();
            // An unloaded entity leaves the queue but keeps its marker, so queueMountRecovery can
            // queue it again later.
            if (!loadedEntities.contains(entity)) {
                it.remove();
                continue;
            }
            // A dead entity, a missing marker or a marker from another dimension ends the retry,
            // and the marker is deleted.
            if (!entity.func_70089_S() || !data.func_150297_b(MOUNT_RECOVERY, 10)
                    || data.func_74775_l(MOUNT_RECOVERY).func_74762_e("Dimension")
                            != world.field_73011_w.getDimension()) {
                it.remove(); data.func_82580_o(MOUNT_RECOVERY);
                continue;
            }
            // The mount is looked up by UUID each time. If it is missing, reattach returns false
            // and the entry stays queued.
            Entity mount = world.func_175733_a(entry.getValue());
            if (reattach(entity, mount, world, loadedEntities)) {
                it.remove(); data.func_82580_o(MOUNT_RECOVERY);
            }
        }
    }

    /**
     * First puts the entity back on its own mount, then seats its detached player passengers back
     * on it.
     */
    private void restoreMount(Capture capture, Set<Entity> loadedEntities) {
        finishMount(capture.entity, capture.mount, capture.world, loadedEntities);
        for (Entity passenger : capture.detachedPassengers)
            finishMount(passenger, capture.entity, capture.world, loadedEntities);
    }

    private void finishMount(Entity entity, Entity fallback, World world, Set<Entity> loadedEntities) {
        NBTTagCompound data = entity.getEntityData();
        Entity mount = fallback;
        // A mount marker overrides the fallback, because the marker keeps the first mount
        // remembered even across repeated captures.
        if (data.func_150297_b(MOUNT_RECOVERY, 10) && world instanceof WorldServer) {
            mount = ((WorldServer) world).func_175733_a(data.func_74775_l(MOUNT_RECOVERY)
                    .func_186857_a("Mount"));
        }
        // On a failed attempt the marker is kept, so a queued entry can retry later.
        if (reattach(entity, mount, world, loadedEntities)) {
            forgetMount(entity);
        }
    }

    private boolean reattach(Entity entity, Entity mount, World world, Set<Entity> loadedEntities) {
        // An entity already riding something and no longer captured counts as done, so its marker
        // gets cleared.
        if (entity.func_184218_aH() && !captures.containsKey(entity)) return true;
        // Refuses unless both entities pass func_70089_S, share this world, are loaded this tick,
        // are not captured, and are less than 8 blocks apart (squared distance under 64).
        if (mount == null || !entity.func_70089_S() || !mount.func_70089_S() || entity.func_184218_aH()
                || entity.field_70170_p != world || mount.field_70170_p != world
                || !loadedEntities.contains(entity) || !loadedEntities.contains(mount)
                || captures.containsKey(entity) || captures.containsKey(mount)
                || entity.func_70068_e(mount) >= 64.0D) return false;
        // Returns the result of func_184205_a, so a refused mount counts as a failure.
        return entity.func_184205_a(mount, true);
    }

    /** The restorable state of one held entity. */
    private static final class Capture {
        /**
         * The held entity. Captures are keyed by it with identity, in the captures map.
         */
        final Entity entity;
        /**
         * Mount at capture time, or null. A Capture rebuilt from NBT has none.
         */
        final Entity mount;
        /**
         * Ineligible players that were riding the entity and were detached. They are seated back
         * on it after release.
         */
        final List<Entity> detachedPassengers = new ArrayList<>();
        final World world;
        final double x, y, z;
        /**
         * updateBlocked value from before the capture, put back on release and written to saved
         * chunks.
         */
        final boolean updateBlocked;
        boolean allowFlying, isFlying;
        /**
         * Last observed game type. It is null for non-players, whose flight fields are then false.
         */
        GameType gameType;
        final AxisAlignedBB box;
        Vec3d originLanding;
        /**
         * Launch this entity is orbiting. A change resets orbitTicks in pull.
         */
        UUID orbitOwner;
        /**
         * Ticks spent inside the orbit zone. They drive settling in pullVelocity.
         */
        long orbitTicks;
        Capture(Entity entity) {
            this.entity = entity; world = entity.field_70170_p; mount = entity.func_184187_bx();
            x = entity.field_70165_t; y = entity.field_70163_u; z = entity.field_70161_v;
            box = entity.func_174813_aQ(); updateBlocked = entity.updateBlocked;
            EntityPlayerMP player = entity instanceof EntityPlayerMP ? (EntityPlayerMP) entity : null;
            allowFlying = player != null && player.field_71075_bZ.field_75101_c;
            isFlying = player != null && player.field_71075_bZ.field_75100_b;
            gameType = player == null ? null : player.field_71134_c.func_73081_b();
        }
        /**
         * Rebuilds the restorable state of a player from a recovery marker. The position and flags
         * come from NBT, but the box and updateBlocked are the player's current ones.
         */
        Capture(EntityPlayerMP player, NBTTagCompound marker) {
            entity = player; world = player.field_70170_p; mount = null;
            x = marker.func_74769_h("X"); y = marker.func_74769_h("Y"); z = marker.func_74769_h("Z");
            box = player.func_174813_aQ(); updateBlocked = player.updateBlocked;
            allowFlying = marker.func_74767_n("AllowFlying"); isFlying = marker.func_74767_n("Flying");
            gameType = GameType.func_77146_a(marker.func_74762_e("GameType"));
            // A cached landing is only set if the marker holds a numeric GroundY. Otherwise
            // originLanding searches again.
            if (marker.func_150297_b("GroundY", 99))
                originLanding = new Vec3d(x, marker.func_74769_h("GroundY"), z);
        }
    }
}
