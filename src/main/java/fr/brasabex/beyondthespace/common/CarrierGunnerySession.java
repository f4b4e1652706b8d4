/*
 * Runs one pilot's seat on the server. update() is called each tick to hold the pilot at the seat,
 * send throttled aim traces, lay the batteries and land shots whose impact tick has come.
 * control() takes client messages to aim, fire or exit. Firing schedules a Salvo that lay() moves
 * into inFlight at its fire tick and land() detonates at its impact tick. Boarding saves the
 * pilot's position and flight state under a persisted player tag, and recover() restores it when
 * finish() ends the session; finished never resets, so later ticks only drain salvos already
 * scheduled.
 */
package fr.brasabex.beyondthespace.common;

import fr.brasabex.beyondthespace.api.BroadsideBatteries;
import fr.brasabex.beyondthespace.api.CarrierGunneryRules;
import fr.brasabex.beyondthespace.api.CarrierShot;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.network.CarrierAimMessage;
import fr.brasabex.beyondthespace.api.network.CarrierControlMessage;
import fr.brasabex.beyondthespace.api.network.CarrierShotMessage;
import fr.brasabex.beyondthespace.api.network.SpaceNetwork;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Server-side custody of one seat: position, camera, recovery, ballistics and damage. */
final class CarrierGunnerySession {
    /**
     * Key of the compound that board() writes into the player's persisted data and recover() reads
     * and then removes.
     */
    private static final String RECOVERY = "BtsCarrierReturn";
    /**
     * Length in blocks of each step of the static ray trace; a 100-block range takes ceil(100 / 8)
     * = 13 steps, with the last one cut to the range.
     */
    private static final double SEGMENT = 8.0;
    final EntityPlayerMP pilot;
    private final LaunchState launch;
    private final BroadsideBatteries.Frame frame;
    /**
     * Current yaw and pitch of each battery, one two-element array per battery, which step() moves
     * toward a target each tick.
     */
    private final double[][] bearings = new double[BroadsideBatteries.COUNT][];
    /**
     * World tick from which each battery may be chosen again, set to its fire tick plus the reload
     * time.
     */
    private final long[] ready = new long[BroadsideBatteries.COUNT];
    /**
     * Which of two barrels fires next for each battery.
     */
    private final int[] barrels = new int[BroadsideBatteries.COUNT];
    /**
     * Salvo a battery is slewing toward but has not yet fired; a non-null entry keeps that battery
     * from being picked again.
     */
    private final Salvo[] laying = new Salvo[BroadsideBatteries.COUNT];
    private final List<Salvo> inFlight = new ArrayList<>();
    /**
     * Launch age of the last accepted fire request, passed to canFire().
     */
    private long lastShot = -CarrierGunneryRules.SHOT_INTERVAL;
    private boolean boarded;
    private boolean finished;
    /**
     * Set by control() when a new aim arrives; update() turns it into a trace at most once per
     * AIM_INTERVAL of launch age.
     */
    private boolean aimDirty;
    private long lastAim = -CarrierGunneryRules.AIM_INTERVAL;
    private float aimYaw;
    private float aimPitch;
    /**
     * Kind of surface the last trace() ended on: entity, terrain or the unchanged air value. It is
     * reused as the shot kind unless the gun's own ray hits terrain first.
     */
    private int traced;
    /**
     * Last traced aim point, which lay() slews idle batteries toward; null sends them to rest.
     */
    private Vec3d aim;
    /**
     * Last aim point sent to clients, kept so that small moves are not sent again.
     */
    private Vec3d broadcastAim;

    CarrierGunnerySession(EntityPlayerMP pilot, LaunchState launch) {
        this.pilot = pilot;
        this.launch = launch;
        // The frame and rest bearings depend only on the launch, so every battery starts at rest.
        this.frame = BroadsideBatteries.frame(launch);
        for (int i = 0; i < bearings.length; i++)
            bearings[i] = BroadsideBatteries.rest(frame);
    }

    boolean owns(EntityPlayer player) {
        return !finished && pilot == player;
    }

    /**
     * Ages count from the launch start tick, while ready, fire and impact values use world time.
     * lay and land still run after finish, so salvos already scheduled still land.
     */
    void update(WorldServer world) {
        long now = world.func_82737_E();
        long age = now - launch.getStartTick();
        if (!finished) seat(world, age);
        // These throttled traces skip entities, so between shots the marker follows only terrain.
        if (!finished && boarded && aimDirty && age - lastAim >= CarrierGunneryRules.AIM_INTERVAL) {
            aimDirty = false;
            lastAim = age;
            aim(trace(world, aimYaw, aimPitch, false));
        }
        lay(now);
        land(world, now);
    }

    private void seat(WorldServer world, long age) {
        // The seat ends on death, leaving this world, disconnect, spectator mode or age 680. The
        // pilot goes back to the saved spot only while still in this world and connected.
        if (!pilot.func_70089_S() || pilot.field_70170_p != world || pilot.field_71135_a == null
            || pilot.func_175149_v() || age >= CarrierGunneryRules.RETURN) {
            finish(pilot.field_70170_p == world && pilot.field_71135_a != null);
            return;
        }
        // Boarding waits until 80 ticks after the launch started.
        if (age < CarrierGunneryRules.BOARD) return;
        if (!boarded) board();

        double x = launch.getDeployment().getX() + 0.5D;
        double z = launch.getDeployment().getZ() + 0.5D;
        // Motion and fall distance are zeroed every tick, so the held pilot neither drifts nor
        // builds up a fall.
        pilot.field_70159_w = pilot.field_70179_y = pilot.field_70181_x = 0.0D;
        pilot.field_70143_R = 0.0F;
        pilot.func_189654_d(true);
        // 0.0025 is a squared distance, so the pilot is moved back only when more than 0.05 blocks
        // off the seat.
        if (pilot.func_70092_e(x, CarrierGunneryRules.SEAT_Y, z) > 0.0025D)
            teleport(pilot, x, CarrierGunneryRules.SEAT_Y, z, pilot.field_70177_z, pilot.field_70125_A);
    }

    private void board() {
        // The pre-boarding state is kept in the persisted player data so it can
        // be restored later by recover().
        NBTTagCompound marker = new NBTTagCompound();
        marker.func_74780_a("X", pilot.field_70165_t);
        marker.func_74780_a("Y", pilot.field_70163_u);
        marker.func_74780_a("Z", pilot.field_70161_v);
        marker.func_74776_a("Yaw", pilot.field_70177_z);
        marker.func_74776_a("Pitch", pilot.field_70125_A);
        marker.func_74768_a("Dimension", pilot.field_71093_bK);
        marker.func_74757_a("Gravity", pilot.func_189652_ae());
        marker.func_74757_a("AllowFlying", pilot.field_71075_bZ.field_75101_c);
        marker.func_74757_a("Flying", pilot.field_71075_bZ.field_75100_b);
        marker.func_74768_a("GameType", pilot.field_71134_c.func_73081_b().func_77148_a());
        // The marker is written before the pilot's state is changed, so recover() finds the state
        // from before boarding.
        persisted(pilot).func_74782_a(RECOVERY, marker);
        boarded = true;

        pilot.func_184210_p();
        pilot.func_189654_d(true);
        pilot.field_71075_bZ.field_75101_c = true;
        pilot.field_71075_bZ.field_75100_b = true;
        pilot.func_71016_p();
        // Place the pilot above the deployment point, facing the target.
        double x = launch.getDeployment().getX() + 0.5D, z = launch.getDeployment().getZ() + 0.5D;
        double dx = launch.getTarget().getX() + 0.5D - x, dz = launch.getTarget().getZ() + 0.5D - z;
        // Yaw is the atan2 of the horizontal offset minus 90 degrees; a target due +x (dx 10, dz
        // 0) gives 0 - 90 = -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        // Pitch looks from eye height down to the top face of the target block; it is positive,
        // meaning downward, when the eye is above that face.
        float pitch = (float) Math.toDegrees(Math.atan2(
            CarrierGunneryRules.SEAT_Y + pilot.func_70047_e() - launch.getTarget().getY() - 1.0D,
            Math.hypot(dx, dz)));
        teleport(pilot, x, CarrierGunneryRules.SEAT_Y, z, yaw, pitch);
        SpaceNetwork.sendPresentation(pilot, launch);
    }

    void control(CarrierControlMessage command) {
        // Messages for another launch are ignored, and exit is honoured even before boarding or
        // after death.
        if (finished || !command.launchId.equals(launch.getLaunchId())) return;
        if (command.exit()) {
            finish(true);
            return;
        }
        // Aim is stored only while the pilot is seated, alive and in the launch dimension, and
        // only with a valid yaw and pitch.
        if (!boarded || pilot.field_71093_bK != launch.getDimension() || !pilot.func_70089_S()
            || pilot.func_175149_v() || !CarrierGunneryRules.validAim(command.yaw, command.pitch)) return;
        aimYaw = command.yaw;
        aimPitch = command.pitch;
        aimDirty = true;
        WorldServer world = pilot.func_71121_q();
        long now = world.func_82737_E(), age = now - launch.getStartTick();
        if (command.action != CarrierControlMessage.FIRE
            || !CarrierGunneryRules.canFire(age, lastShot)) return;

        // The shot time is recorded before any battery is checked, so a fire request that finds no
        // free battery still uses up the interval.
        lastShot = age;
        // This trace includes entities, and it refreshes the aim marker at once instead of waiting
        // for the throttled update.
        Vec3d target = trace(world, command.yaw, command.pitch, true);
        aimDirty = false;
        lastAim = age;
        aim(target);

        int battery = -1;
        int slew = Integer.MAX_VALUE;
        double[] bearing = null;
        // Pick the free, ready battery with the shortest slew; ties go to the one ready earliest.
        for (int index = 0; index < BroadsideBatteries.COUNT; index++) {
            if (laying[index] != null || ready[index] > now) continue;
            double[] solution = BroadsideBatteries.solution(
                frame, index, target.field_72450_a, target.field_72448_b, target.field_72449_c);
            if (solution == null) continue;
            int turn = BroadsideBatteries.slewTicks(bearings[index], solution[0], solution[1]);
            // Example: slews of 3 and 3 with ready ticks 100 and 90 pick the second battery.
            if (turn < slew || turn == slew && ready[index] < ready[battery]) {
                battery = index;
                slew = turn;
                bearing = solution;
            }
        }
        // If no free battery has a firing solution, the request is dropped after the aim update.
        if (battery < 0) return;

        // The fire tick is now + max(LOCK_TICKS, slew), so even a zero slew waits the full lock
        // time.
        long fire = now + Math.max(BroadsideBatteries.LOCK_TICKS, slew);
        int barrel = barrels[battery];
        // The barrel fired is the old value, and XOR with 1 alternates it between 0 and 1 on each
        // shot.
        barrels[battery] ^= 1;
        double[] muzzle = BroadsideBatteries.muzzle(frame, battery, barrel, bearing[0], bearing[1]);
        Vec3d gun = new Vec3d(muzzle[0], muzzle[1], muzzle[2]);
        // The barrel is drawn and laid toward the marker; flight ends where the
        // ray actually landed, a wall included.
        Vec3d aimed = target.func_178788_d(gun);
        Vec3d end = target;
        int kind = traced;
        int[] blockKind = {CarrierShot.AIR};
        Vec3d struck = trace(world, gun, aimed.func_72432_b(), aimed.func_72433_c(), blockKind);
        // Terrain only replaces the target when it is more than 0.75 blocks nearer than the
        // target. A ray that merely touches the block under the marker keeps the original end and
        // kind.
        if (blockKind[0] == CarrierShot.TERRAIN && gun.func_72438_d(struck) < gun.func_72438_d(target) - 0.75D) {
            end = struck;
            kind = CarrierShot.TERRAIN;
        }
        // Flight time comes from the muzzle-to-end distance and is counted from the fire tick, not
        // from now.
        long impact = fire + BroadsideBatteries.flightTicks(gun.func_72438_d(end));
        ready[battery] = fire + BroadsideBatteries.RELOAD_TICKS;
        laying[battery] = new Salvo(battery, bearing[0], bearing[1], fire, impact, end);
        // Every player in the dimension receives the shot's timing and endpoints so they can draw
        // it.
        SpaceNetwork.CHANNEL.sendToDimension(new CarrierShotMessage(new CarrierShot(launch.getLaunchId(),
            pilot.field_71093_bK, battery, barrel, kind, now, fire, impact,
            gun.field_72450_a, gun.field_72448_b, gun.field_72449_c,
            end.field_72450_a, end.field_72448_b, end.field_72449_c)), pilot.field_71093_bK);
    }

    /**
     * Each tick, a battery with a pending salvo slews toward that salvo's bearing. An idle one
     * slews toward a solution for the current aim, or to rest when there is no aim or no solution.
     * At the fire tick the bearing jumps to the salvo's values even if step() had not reached
     * them.
     */
    private void lay(long now) {
        for (int index = 0; index < BroadsideBatteries.COUNT; index++) {
            Salvo prepared = laying[index];
            double[] target = prepared != null
                ? new double[] {prepared.yaw, prepared.pitch}
                : aim == null ? null : BroadsideBatteries.solution(
                    frame, index, aim.field_72450_a, aim.field_72448_b, aim.field_72449_c);
            if (target == null) target = BroadsideBatteries.rest(frame);
            BroadsideBatteries.step(bearings[index], target[0], target[1]);
            if (prepared != null && now >= prepared.fire) {
                bearings[index][0] = prepared.yaw;
                bearings[index][1] = prepared.pitch;
                laying[index] = null;
                inFlight.add(prepared);
            }
        }
    }

    private void land(WorldServer world, long now) {
        // Removal goes through the iterator, so detonated shots leave inFlight while it is being
        // walked.
        Iterator<Salvo> shots = inFlight.iterator();
        while (shots.hasNext()) {
            Salvo shot = shots.next();
            if (now < shot.impact) continue;
            shots.remove();
            blast(world, shot.hit);
        }
    }

    private void blast(WorldServer world, Vec3d hit) {
        // Entity-only radius; blocks are left untouched.
        for (Entity candidate : new ArrayList<Entity>(world.field_72996_f)) {
            if (!(candidate instanceof EntityLivingBase) || candidate == pilot
                || !candidate.func_70089_S() || !loaded(world, candidate.field_70165_t, candidate.field_70161_v)
                || candidate.func_70092_e(hit.field_72450_a, hit.field_72448_b, hit.field_72449_c) > 64.0D) continue;
            // Creative and spectator players are never hurt.
            if (candidate instanceof EntityPlayer && (((EntityPlayer) candidate).func_184812_l_()
                || ((EntityPlayer) candidate).func_175149_v())) continue;
            EntityLivingBase entity = (EntityLivingBase) candidate;
            // Hurt immunity is cleared so that back-to-back salvos each deal damage. It is then
            // set to the larger of the old value and the value the hit set, even if the damage
            // call throws.
            int immunity = entity.field_70172_ad;
            entity.field_70172_ad = 0;
            try {
                entity.func_70097_a(DamageSource.func_76365_a(pilot), CarrierGunneryRules.DAMAGE);
            } finally {
                entity.field_70172_ad = Math.max(immunity, entity.field_70172_ad);
            }
        }
    }

    private void aim(Vec3d point) {
        aim = point;
        // An update is sent when the aim appears or disappears, or when it moves more than
        // sqrt(0.5), about 0.71 blocks, from the last point sent.
        boolean moved = point == null ? broadcastAim != null : broadcastAim == null
            || broadcastAim.func_72436_e(point) > 0.5D;
        if (!moved) return;
        broadcastAim = point;
        SpaceNetwork.CHANNEL.sendToDimension(point == null
            ? new CarrierAimMessage(launch.getLaunchId(), false, 0.0D, 0.0D, 0.0D)
            : new CarrierAimMessage(launch.getLaunchId(), true, point.field_72450_a, point.field_72448_b,
                point.field_72449_c),
            launch.getDimension());
    }

    private Vec3d trace(WorldServer world, float yawDegrees, float pitchDegrees, boolean entities) {
        // Rays start at the seat's eye point rather than the pilot's actual eye, so they match the
        // fixed seat even when the pilot is slightly off it.
        Vec3d eye = new Vec3d(launch.getDeployment().getX() + 0.5D,
            CarrierGunneryRules.SEAT_Y + pilot.func_70047_e(), launch.getDeployment().getZ() + 0.5D);
        double yaw = Math.toRadians(yawDegrees), pitch = Math.toRadians(pitchDegrees);
        // Yaw 0 and pitch 0 point along +z, yaw 90 points along -x, and pitch 90 points straight
        // down.
        Vec3d direction = new Vec3d(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
            Math.cos(yaw) * Math.cos(pitch));
        int[] kind = {CarrierShot.AIR};
        Vec3d hit = trace(world, eye, direction, CarrierGunneryRules.RANGE, kind);
        traced = kind[0];
        if (!entities) return hit;

        Vec3d entityHit = hit;
        // Distances are compared squared; an entity replaces the block hit only when its box is
        // hit nearer to the eye.
        double nearest = eye.func_72436_e(hit);
        for (Entity candidate : new ArrayList<Entity>(world.field_72996_f)) {
            if (!(candidate instanceof EntityLivingBase) || candidate == pilot || !candidate.func_70089_S()
                || !loaded(world, candidate.field_70165_t, candidate.field_70161_v)) continue;
            // Each box is grown by 0.25 on every side, and it is tested only against the segment
            // from the eye to the block hit.
            RayTraceResult entity = candidate.func_174813_aQ().func_186662_g(0.25D).func_72327_a(eye, hit);
            if (entity != null && eye.func_72436_e(entity.field_72307_f) < nearest) {
                nearest = eye.func_72436_e(entity.field_72307_f);
                entityHit = entity.field_72307_f;
                traced = CarrierShot.ENTITY;
            }
        }
        return entityHit;
    }

    // Steps a ray through loaded chunks inside the world border; kind[0] is set
    // to 0 when a block is hit and left unchanged otherwise.
    static Vec3d trace(WorldServer world, Vec3d from, Vec3d direction, double range,
            int[] kind) {
        // last is the start of the current step and safe is the furthest point checked. If the
        // next step leaves loaded chunks or the world border, the trace stops at last.
        Vec3d last = from, safe = from;
        int segments = (int) Math.ceil(range
            / SEGMENT);
        for (int segment = 1; segment <= segments; segment++) {
            Vec3d next = from.func_178787_e(direction.func_186678_a(Math.min(range,
                segment * SEGMENT)));
            if (!loaded(world, last, next)
                || !world.func_175723_af().func_177746_a(new BlockPos(next.field_72450_a, 64.0D, next.field_72449_c)))
                return last;
            safe = next;
            if (next.field_72448_b < 0.0D) {
                // Clip the segment where it crosses y = 0.
                double fraction = last.field_72448_b / Math.max(1.0e-9D, last.field_72448_b - next.field_72448_b);
                safe = last.func_178787_e(next.func_178788_d(last).func_186678_a(fraction));
                next = safe;
            }
            // The block trace is skipped when both ends of the step are at or above y 256.
            if ((last.field_72448_b < 256.0D || safe.field_72448_b < 256.0D)) {
                RayTraceResult block = world.func_147447_a(last, safe,
                    false, true, false);
                if (block != null && block.field_72313_a == RayTraceResult.Type.BLOCK) {
                    kind[0] = CarrierShot.TERRAIN;
                    return block.field_72307_f;
                }
            }
            // Reaching y 0 ends the ray at the clipped point.
            if (safe.field_72448_b <= 0.0D) return safe;
            last = safe;
        }
        return safe;
    }

    private static boolean loaded(WorldServer world, Vec3d a, Vec3d b) {
        // Chunk coordinates are floor(block) >> 4; x from -1 to 17 spans chunks -1, 0 and 1.
        int startX = MathHelper.func_76128_c(Math.min(a.field_72450_a, b.field_72450_a)) >> 4,
            endX = MathHelper.func_76128_c(Math.max(a.field_72450_a, b.field_72450_a)) >> 4,
            startZ = MathHelper.func_76128_c(Math.min(a.field_72449_c, b.field_72449_c)) >> 4,
            endZ = MathHelper.func_76128_c(Math.max(a.field_72449_c, b.field_72449_c)) >> 4;
        for (int x = startX; x <= endX; x++)
            for (int z = startZ; z <= endZ; z++)
                if (world.func_72863_F().func_186026_b(x, z) == null) return false;
        return true;
    }

    private static boolean loaded(WorldServer world, double x, double z) {
        return world.func_72863_F().func_186026_b(
            MathHelper.func_76128_c(x) >> 4, MathHelper.func_76128_c(z) >> 4) != null;
    }

    /**
     * Only the first call does anything. It clears the aim on clients, restores a pilot who
     * boarded and, if the pilot is still connected, sends the completed phase.
     */
    void finish(boolean returnPosition) {
        if (finished) return;
        finished = true;
        aim(null);
        if (boarded) recover(pilot, returnPosition);
        if (pilot.field_71135_a != null)
            SpaceNetwork.sendPresentation(pilot, launch.withPhase(LaunchPhase.COMPLETE));
    }

    /**
     * Static, and it does nothing when the persisted data holds no recovery compound (NBT type
     * 10).
     */
    static void recover(EntityPlayerMP player, boolean returnPosition) {
        NBTTagCompound data = persisted(player);
        if (!data.func_150297_b(RECOVERY, 10)) return;
        NBTTagCompound marker = data.func_74775_l(RECOVERY);
        player.func_189654_d(marker.func_74767_n("Gravity"));
        // Flight flags are restored only if the game mode still matches the saved one, so a mode
        // changed since boarding keeps its own flight state.
        if (player.field_71134_c.func_73081_b().func_77148_a() == marker.func_74762_e("GameType")) {
            player.field_71075_bZ.field_75101_c = marker.func_74767_n("AllowFlying");
            player.field_71075_bZ.field_75100_b = marker.func_74767_n("Flying");
        }
        // Clear any leftover motion and fall distance.
        player.field_70159_w = player.field_70179_y = player.field_70181_x = 0.0D;
        player.field_70143_R = 0.0F;
        // Position is restored only when requested and when the player is in the saved dimension.
        if (returnPosition && player.field_71093_bK == marker.func_74762_e("Dimension"))
            teleport(player, marker.func_74769_h("X"), marker.func_74769_h("Y"), marker.func_74769_h("Z"),
                marker.func_74760_g("Yaw"), marker.func_74760_g("Pitch"));
        player.func_71016_p();
        // The marker is removed last, so a later call finds nothing to restore.
        data.func_82580_o(RECOVERY);
    }

    private static NBTTagCompound persisted(EntityPlayer player) {
        NBTTagCompound root = player.getEntityData();
        // The persisted compound is created on first use, so writes through the returned tag are
        // kept.
        if (!root.func_150297_b(EntityPlayer.PERSISTED_NBT_TAG, 10))
            root.func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, new NBTTagCompound());
        return root.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
    }

    private static void teleport(EntityPlayerMP player, double x, double y, double z,
            float yaw, float pitch) {
        player.field_71135_a.func_147364_a(x, y, z, yaw, pitch);
        try {
            // The handler's position-capture method is invoked after the move so its stored
            // position matches the new one; a reflection failure becomes an IllegalStateException.
            NetworkPosition.CAPTURE.invoke(player.field_71135_a);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot align command seat position", exception);
        }
    }

    private static final class NetworkPosition {
        /**
         * Looked up once, when NetworkPosition is first used, under either of two method names.
         */
        static final Method CAPTURE = ReflectionHelper.findMethod(
            NetHandlerPlayServer.class, "captureCurrentPosition",
            "func_184342_d");
    }

    /**
     * One shot: its battery, the bearing to fire at, its fire and impact world ticks, and the
     * point where it lands.
     */
    private static final class Salvo {
        final int battery;
        final double yaw;
        final double pitch;
        final long fire;
        final long impact;
        final Vec3d hit;

        Salvo(int battery, double yaw, double pitch, long fire, long impact, Vec3d hit) {
            this.battery = battery;
            this.yaw = yaw;
            this.pitch = pitch;
            this.fire = fire;
            this.impact = impact;
            this.hit = hit;
        }
    }
}
