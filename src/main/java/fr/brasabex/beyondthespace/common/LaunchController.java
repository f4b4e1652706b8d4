/*
 * Runs every orbital strike on the server: it checks a player's request, records the strike as an
 * ActiveLaunch in a per-dimension list, and drives that list each world tick until the strike's
 * timeline ends. A launch starts from launch or launchAimed, which check the remote, permissions,
 * cooldown, aim and world limits before creating a LaunchState in the MARKING phase. Each world
 * tick then advances phases, deals damage and removes finished launches, while a separate
 * server-tick counter governs per-player cooldowns. Player, world and chunk events release or
 * restore carrier seats and blackhole holds and replay active states to clients.
 */
package fr.brasabex.beyondthespace.common;

import fr.brasabex.beyondthespace.api.AttackFamily;
import fr.brasabex.beyondthespace.api.AttackGeometry;
import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.AttackParameters;
import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.BroadsideBatteries;
import fr.brasabex.beyondthespace.api.CarrierGunneryRules;
import fr.brasabex.beyondthespace.api.GravityInversionRules;
import fr.brasabex.beyondthespace.api.KineticRainRules;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchRequest;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.LaunchTimeline;
import fr.brasabex.beyondthespace.api.SelectionRequest;
import fr.brasabex.beyondthespace.api.ServerRequestHandler;
import fr.brasabex.beyondthespace.api.SupernovaPhysics;
import fr.brasabex.beyondthespace.api.network.CarrierControlMessage;
import fr.brasabex.beyondthespace.api.network.SpaceNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class LaunchController implements ServerRequestHandler {

    /**
     * The single shared controller, built once when the class loads.
     */
    public static final LaunchController INSTANCE = new LaunchController();

    static final String RESTRICTED = "Beyond The Space is restricted to operators.";

    /**
     * Active launches keyed by dimension id. A list may stay empty once created, and ticking
     * treats a missing list and an empty one alike.
     */
    private final Map<Integer, List<ActiveLaunch>> launches = new HashMap<>();
    /**
     * Per-player cooldown end, measured in serverTicks and not in world time. Entries are pruned
     * in clock once their value is reached.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    private final BlackholeField blackholes = new BlackholeField();
    /**
     * Counts server ticks since start or since the last serverStopped reset. It is the only clock
     * used for cooldowns; launch ages use each world's own tick counter.
     */
    private long serverTicks;

    private LaunchController() {
    }

    /**
     * Checks the first held stack and then the second, so a remote in the first one wins. Returns
     * ItemStack.field_190927_a when neither holds the remote, which callers test with
     * func_190926_b.
     */
    public static ItemStack remote(EntityPlayer player) {
        if (player.func_184614_ca().func_77973_b() == SpaceRegistry.REMOTE) {
            return player.func_184614_ca();
        }
        if (player.func_184592_cb().func_77973_b() == SpaceRegistry.REMOTE) {
            return player.func_184592_cb();
        }
        return ItemStack.field_190927_a;
    }

    /**
     * Stores a new attack choice on the held remote and echoes it back, but only for a player who
     * passes the remote, spectator and func_70089_S checks. Unauthorized players get the
     * RESTRICTED notice instead.
     */
    @Override
    public void select(EntityPlayerMP sender, SelectionRequest request) {
        ItemStack stack = remote(sender);
        if (stack.func_190926_b() || sender.func_175149_v() || !sender.func_70089_S()) {
            return;
        }
        if (!ItemOrbitalRemote.authorized(sender)) {
            fail(sender, RESTRICTED);
            return;
        }
        ItemOrbitalRemote.select(stack, request.getAttack());
        SpaceNetwork.sendSelection(sender, request.getAttack());
        sender.field_71071_by.func_70296_d();
        sender.func_146105_b(new TextComponentString(request.getAttack().getDisplayId() + " / " + request.getAttack().getDisplayName()), true);
    }

    /**
     * Drops a network request whose dimension or attack no longer matches the sender's current
     * state, for example after a dimension change or a reselection. Otherwise it delegates to
     * launchAimed, which aims using the player's own view and not the request.
     */
    @Override
    public void launch(EntityPlayerMP sender, LaunchRequest request) {
        if (sender.field_71093_bK != request.getDimension() || remote(sender).func_190926_b()
                || ItemOrbitalRemote.selected(remote(sender)) != request.getAttack()) {
            return;
        }
        launchAimed(sender);
    }

    /**
     * Checks run cheapest first. Nothing is recorded until every check has passed, so a refused
     * launch never starts a cooldown.
     */
    public void launchAimed(EntityPlayerMP player) {
        if (!player.func_70089_S() || player.func_175149_v() || remote(player).func_190926_b()) {
            return;
        }
        if (!ItemOrbitalRemote.authorized(player)) {
            fail(player, RESTRICTED);
            return;
        }

        if (carrierPilot(player)) {
            fail(player, "Leave the command seat before launching another strike.");
            return;
        }

        // A strike launched at serverTicks 100 with cooldownTicks 200 stores 300, so the player is
        // blocked while serverTicks is below 300.
        Long ready = cooldowns.get(player.func_110124_au());
        if (ready != null && ready > serverTicks) {
            // Rounds the remaining ticks up to whole seconds. With 21 ticks left, (21 + 19) / 20
            // gives 2s, and with 20 left it gives exactly 1s.
            fail(player, "Beyond The Space recharge: " + ((ready - serverTicks + 19L) / 20L) + "s");
            return;
        }
        WorldServer world = player.func_71121_q();
        // The list is created here before the limit check, so this dimension keeps an entry even
        // when the launch is then refused.
        List<ActiveLaunch> active = launches.computeIfAbsent(player.field_71093_bK, id -> new ArrayList<>());
        // maxActive is counted per dimension, not per player.
        if (active.size() >= SpaceConfig.maxActive) {
            fail(player, "This dimension already has active orbital strikes.");
            return;
        }
        BlockPos hit = aimedBlock(player, SpaceConfig.targetRange);
        if (hit == null) {
            fail(player, "Aim at loaded terrain within " + SpaceConfig.targetRange + " blocks.");
            return;
        }

        BlockTarget target = new BlockTarget(hit.func_177958_n(), hit.func_177956_o(), hit.func_177952_p());
        AttackId attack = ItemOrbitalRemote.selected(remote(player));
        if (attack == AttackId.CARRIER_GUNNERY && (player.func_184218_aH() || player.func_184613_cA())) {
            fail(player, "Dismount and land before boarding the carrier.");
            return;
        }
        // The radius is the strike's reach around the target column. Both checks below add it to
        // the target's horizontal coordinates.
        int radius = radius(attack);
        // The values are widened to long so the sum cannot overflow int near the edge of the
        // world.
        if (Math.abs((long) hit.func_177958_n()) + radius > 29_999_984L
                || Math.abs((long) hit.func_177952_p()) + radius > 29_999_984L) {
            fail(player, "The strike does not fit inside the world coordinate limits.");
            return;
        }
        if (!fitsBorder(world, target, radius)) {
            fail(player, "The full strike must fit inside the world border.");
            return;
        }
        // Only carrier gunnery deploys away from the aimed block. It deploys at the player's
        // floored position, with Y clamped into the world's height range, while the target stays
        // on the aimed block.
        BlockTarget deployment = target;
        if (attack == AttackId.CARRIER_GUNNERY) {
            deployment = new BlockTarget(MathHelper.func_76128_c(player.field_70165_t),
                    MathHelper.func_76125_a(MathHelper.func_76128_c(player.field_70163_u), AttackParameters.WORLD_MIN_Y, AttackParameters.WORLD_MAX_Y),
                    MathHelper.func_76128_c(player.field_70161_v));
        }
        // The start tick is the world's current tick, and every later phase is derived from the
        // age measured against it. The seed comes from the world's random generator.
        LaunchState state = new LaunchState(UUID.randomUUID(), attack, player.field_71093_bK, target, deployment, world.field_73012_v.nextLong(),
                world.func_82737_E(), LaunchPhase.MARKING);

        // The ActiveLaunch constructor opens the carrier session or the inversion field right
        // away, so carrierPilot sees the new pilot at once.
        active.add(new ActiveLaunch(state, player));
        cooldowns.put(player.func_110124_au(), serverTicks + SpaceConfig.cooldownTicks);

        // Only carrier-family, supernova and gravity-inversion strikes send the caster a
        // presentation. Every strike broadcasts its state to the dimension.
        if (attack.getFamily() == AttackFamily.CARRIER || attack == AttackId.SUPERNOVA || attack == AttackId.GRAVITY_INVERSION) {
            SpaceNetwork.sendPresentation(player, state);
        }
        SpaceNetwork.sendStateToDimension(state);
        if (attack == AttackId.SUPERNOVA) {
            for (EntityPlayer viewer : world.field_73010_i) {
                viewer.func_145747_a(new TextComponentString("SUPERNOVA (NOVA) / Global irradiation in 20s: all loaded living "
                        + "entities in this dimension, including the caster. Creative and spectator players are immune. "
                        + "Terrain stays intact."));
            }
        }
        if (attack == AttackId.GRAVITY_INVERSION) {
            for (EntityPlayer viewer : world.field_73010_i) {
                // Warning reaches players within 276 blocks (squared distance).
                if (viewer.func_174818_b(hit) < 76176.0D) {
                    viewer.func_145747_a(new TextComponentString("GRAVITY INVERSION (TILT) / Local gravity fails in 4s within "
                            + "180m of " + hit.func_177958_n() + " " + hit.func_177956_o() + " " + hit.func_177952_p()
                            + ". Everyone inside is lifted, including the caster; creative players take no damage, "
                            + "spectators are untouched. Terrain stays intact."));
                }
            }
        }
        // The launch sound plays at the aimed block, not at the player.
        world.func_184133_a(null, hit, SoundEvents.field_193782_bq, SoundCategory.PLAYERS, 4.0F, 0.6F);
    }

    /**
     * Returns the reach that the world-limit and border checks must clear. Supernova returns 0, so
     * only the target column itself is tested. An attack missing from the switch throws, so a new
     * AttackId must be added here before it can launch.
     */
    private static int radius(AttackId attack) {
        switch (attack) {
            case RAILGUN:
                return AttackParameters.RAILGUN_RADIUS_BLOCKS;
            case ASTEROID_PULLER:
                return AttackParameters.STRIKE_RADIUS_BLOCKS;
            case SUPERNOVA:
                return 0;
            case CARRIER_GUNNERY:
                return 8;
            case BLACKHOLE:
                return AttackParameters.BLACKHOLE_RADIUS_BLOCKS;
            case KINETIC_RAIN:
                return KineticRainRules.REACH;
            case GRAVITY_INVERSION:
                return GravityInversionRules.REACH;
            default:
                throw new IllegalArgumentException("attack");
        }
    }

    /**
     * Tests two opposite corners of the square around the target. Y is fixed at 64 because only
     * the horizontal position matters to this check.
     */
    private static boolean fitsBorder(World world, BlockTarget target, int radius) {
        return world.func_175723_af().func_177746_a(new BlockPos(target.getX() - radius, 64, target.getZ() - radius))
                && world.func_175723_af().func_177746_a(new BlockPos(target.getX() + radius, 64, target.getZ() + radius));
    }

    /**
     * Walks the player's view ray in half-block steps, so range 200 means 400 samples reaching 200
     * blocks. Each step ray-traces only the short segment since the previous sample and returns
     * the first block hit.
     */
    public static BlockPos aimedBlock(EntityPlayer player, int range) {
        Vec3d previous = player.func_174824_e(1.0F);
        Vec3d direction = player.func_70676_i(1.0F);
        for (int i = 1; i <= range * 2; i++) {
            Vec3d next = player.func_174824_e(1.0F).func_178787_e(direction.func_186678_a(i * 0.5D));
            BlockPos pos = new BlockPos(next);
            // Aiming fails outright once a sample leaves the allowed Y band or lands on an
            // unloaded position, even if terrain lies further along the ray.
            if (pos.func_177956_o() < AttackParameters.WORLD_MIN_Y || pos.func_177956_o() > AttackParameters.WORLD_MAX_Y || !player.field_70170_p.func_175668_a(pos, false)) {
                return null;
            }
            RayTraceResult result = player.field_70170_p.func_147447_a(previous, next, false, true, false);
            if (result != null && result.field_72313_a == RayTraceResult.Type.BLOCK) {
                return result.func_178782_a();
            }
            previous = next;
        }
        return null;
    }

    private static void fail(EntityPlayerMP player, String message) {
        player.func_146105_b(new TextComponentString(message), true);
    }

    /**
     * Searches every dimension, so a player piloting a carrier anywhere is blocked from launching
     * again.
     */
    private boolean carrierPilot(EntityPlayer player) {
        for (List<ActiveLaunch> list : launches.values()) {
            for (ActiveLaunch launch : list) {
                if (launch.carrier != null && launch.carrier.owns(player)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only carriers in the player's current dimension receive the command, and any carrier the
     * player owns there is controlled.
     */
    public void controlCarrier(EntityPlayerMP player, CarrierControlMessage command) {
        List<ActiveLaunch> active = launches.get(player.field_71093_bK);
        if (active == null) {
            return;
        }
        for (ActiveLaunch launch : active) {
            if (launch.carrier != null && launch.carrier.owns(player)) {
                launch.carrier.control(command);
            }
        }
    }

    /**
     * The flag passes through to the carrier's finish method. Callers pass true on logout and
     * death, and false on a dimension change or clone.
     */
    private void releaseCarrier(EntityPlayer player, boolean returnPosition) {
        for (List<ActiveLaunch> list : launches.values()) {
            for (ActiveLaunch launch : list) {
                if (launch.carrier != null && launch.carrier.owns(player)) {
                    launch.carrier.finish(returnPosition);
                }
            }
        }
    }

    /**
     * Counts once per server tick in the END phase only. Because launchAimed blocks while the
     * stored value is greater than serverTicks, pruning entries at or below it removes only
     * cooldowns that have already ended.
     */
    @SubscribeEvent
    public void clock(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        serverTicks++;
        blackholes.clock(serverTicks);
        cooldowns.entrySet().removeIf(entry -> entry.getValue() <= serverTicks);
    }

    /**
     * Order matters here. Blackhole states are gathered first, any carrier pilot standing inside a
     * field is ejected, then fields update, then launches, then inversion fields, and finished
     * launches are removed last.
     */
    @SubscribeEvent
    public void tick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof WorldServer)) {
            return;
        }
        WorldServer world = (WorldServer) event.world;
        // Blackholes still update on a dimension with no launches, so existing fields keep ticking
        // after their launch has ended.
        List<ActiveLaunch> active = launches.get(world.field_73011_w.getDimension());
        if (active == null) {
            active = Collections.emptyList();
        }
        List<LaunchState> fields = new ArrayList<>();
        for (ActiveLaunch launch : active) {
            if (launch.state.getAttack() == AttackId.BLACKHOLE) {
                fields.add(launch.state);
            }
        }
        // A pilot found inside any blackhole field ends the session with the return flag set.
        for (ActiveLaunch launch : active) {
            if (launch.carrier != null && launch.carrier.owns(launch.carrier.pilot)
                    && BlackholeField.ownerAt(fields, world.func_82737_E(), launch.carrier.pilot.field_70165_t,
                    launch.carrier.pilot.field_70161_v) != null) {
                launch.carrier.finish(true);
            }
        }
        blackholes.update(world, fields);
        if (active.isEmpty()) {
            return;
        }
        for (ActiveLaunch launch : active) {
            launch.update(world);
        }
        // The inversion field receives the launch age and the blackhole states so it can take them
        // into account.
        for (ActiveLaunch launch : active) {
            if (launch.inversion != null) {
                launch.inversion.update(world, world.func_82737_E() - launch.state.getStartTick(), fields);
            }
        }
        // An Iterator is used so finished launches can be removed during the loop.
        Iterator<ActiveLaunch> it = active.iterator();
        while (it.hasNext()) {
            ActiveLaunch launch = it.next();
            long age = world.func_82737_E() - launch.state.getStartTick();
            // Removal is the only place COMPLETE is broadcast while running, because
            // ActiveLaunch.update maps COMPLETE to AFTERMATH until the total time is reached.
            if (age >= LaunchTimeline.totalTicks(launch.state.getAttack())) {
                if (launch.inversion != null) {
                    launch.inversion.finish();
                }
                SpaceNetwork.sendStateToDimension(launch.state.withPhase(LaunchPhase.COMPLETE));
                it.remove();
            }
        }
    }

    /**
     * Carrier and blackhole state are restored with the login flag before replay, so the client
     * then receives current strike states and the remote selection.
     */
    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            CarrierGunnerySession.recover((EntityPlayerMP) event.player, true);
        }
        if (event.player instanceof EntityPlayerMP) {
            blackholes.recoverPlayer((EntityPlayerMP) event.player, true);
        }
        replay(event.player);
    }

    /**
     * Only the server side queues recovery, for any entity and not only players.
     */
    @SubscribeEvent
    public void joinedWorld(EntityJoinWorldEvent event) {
        if (!event.getWorld().field_72995_K) {
            blackholes.queueMountRecovery(event.getEntity());
        }
    }

    /**
     * Leaving a dimension ends the carrier session and blackhole hold without the return flag,
     * then replays states for the new dimension.
     */
    @SubscribeEvent
    public void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        releaseCarrier(event.player, false);
        blackholes.release(event.player, false);
        replay(event.player);
    }

    @SubscribeEvent
    public void respawn(PlayerEvent.PlayerRespawnEvent event) {
        replay(event.player);
    }

    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        releaseCarrier(event.player, true);
        blackholes.release(event.player, true);
    }

    /**
     * The original player's carrier and blackhole holds are released, and the new player object
     * recovers them with the flag false.
     */
    @SubscribeEvent
    public void clonePlayer(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        releaseCarrier(event.getOriginal(), false);
        if (event.getEntityPlayer() instanceof EntityPlayerMP) {
            CarrierGunnerySession.recover((EntityPlayerMP) event.getEntityPlayer(), false);
        }
        blackholes.release(event.getOriginal(), false);
        if (event.getEntityPlayer() instanceof EntityPlayerMP) {
            blackholes.recoverPlayer((EntityPlayerMP) event.getEntityPlayer(), false);
        }
    }

    /**
     * Players ending a carrier session on death pass true, while the blackhole release for any
     * living entity passes false.
     */
    @SubscribeEvent
    public void death(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof EntityPlayer) {
            releaseCarrier((EntityPlayer) event.getEntityLiving(), true);
        }
        blackholes.release(event.getEntityLiving(), false);
    }

    /**
     * Cancels fall damage completely when either a blackhole hold or a gravity-inversion field
     * claims the entity.
     */
    @SubscribeEvent
    public void fall(LivingFallEvent event) {
        if (blackholes.protectFall(event.getEntityLiving())
                || GravityInversionField.protectFall(event.getEntityLiving())) {
            event.setDamageMultiplier(0.0F);
        }
    }

    /**
     * Only server players are sent data. The states come from the player's current dimension, and
     * a selection is sent only when the player holds a remote.
     */
    private void replay(EntityPlayer player) {
        if (!(player instanceof EntityPlayerMP)) {
            return;
        }
        List<ActiveLaunch> active = launches.get(player.field_71093_bK);
        if (active != null) {
            for (ActiveLaunch launch : active) {
                SpaceNetwork.sendState((EntityPlayerMP) player, launch.state);
            }
        }
        if (!remote(player).func_190926_b()) {
            SpaceNetwork.sendSelection((EntityPlayerMP) player, ItemOrbitalRemote.selected(remote(player)));
        }
    }

    /**
     * Unloading a server world ends its strikes through cancel.
     */
    @SubscribeEvent
    public void unload(WorldEvent.Unload event) {
        if (!event.getWorld().field_72995_K) {
            cancel(event.getWorld());
        }
    }

    /**
     * Passes the chunk's coordinates so blackhole effects can deal with that chunk unloading.
     */
    @SubscribeEvent
    public void unloadChunk(ChunkEvent.Unload event) {
        if (!event.getWorld().field_72995_K) {
            blackholes.unloadChunk(event.getWorld(), event.getChunk().field_76635_g, event.getChunk().field_76647_h);
        }
    }

    @SubscribeEvent
    public void savedChunk(ChunkDataEvent.Save event) {
        if (!event.getWorld().field_72995_K) {
            blackholes.savedChunk(event.getWorld(), event.getData());
        }
    }

    /**
     * The dimension's list is removed before its launches are finished, so later ticks no longer
     * see them. Every launch receives a COMPLETE broadcast.
     */
    public void cancel(World world) {
        blackholes.cancel(world);
        List<ActiveLaunch> active = launches.remove(world.field_73011_w.getDimension());
        if (active == null) {
            return;
        }
        for (ActiveLaunch launch : active) {
            if (launch.carrier != null) {
                launch.carrier.finish(true);
            }
            if (launch.inversion != null) {
                launch.inversion.finish();
            }
            SpaceNetwork.sendStateToDimension(launch.state.withPhase(LaunchPhase.COMPLETE));
        }
    }

    /**
     * Most figures are read from the rules classes. The durations and the supernova damage are
     * still literals and must be changed in step with them.
     */
    public String status() {
        // Counts launches across all dimensions.
        int active = 0;
        for (List<ActiveLaunch> list : launches.values()) {
            active += list.size();
        }
        return "Beyond The Space: " + active + " launches. Railgun radius=" + AttackParameters.RAILGUN_RADIUS_BLOCKS
                + ", damage ramps 0-" + AttackParameters.RAILGUN_PEAK_DAMAGE_PER_SECOND
                + "/s over " + 3.0D + "s / "
                + (LaunchTimeline.totalTicks(AttackId.RAILGUN) / 20.0D)
                + "s total. Blackhole radius=" + AttackParameters.BLACKHOLE_RADIUS_BLOCKS
                + ", space Y=" + AttackParameters.BLACKHOLE_SPACE_Y
                + ". Asteroid Puller radius=" + AttackParameters.STRIKE_RADIUS_BLOCKS
                + ", damage=" + AttackParameters.STRIKE_DAMAGE_PER_SECOND
                + "/s during 4s impact / "
                + (LaunchTimeline.totalTicks(AttackId.ASTEROID_PULLER) / 20.0D)
                + "s total. Supernova scope=all loaded living entities in this dimension, damage="
                + 100.0F + "/s during 4s irradiation / 32s total. "
                + "Broadside Command: 30s manual control of " + BroadsideBatteries.COUNT
                + " ventral batteries, " + CarrierGunneryRules.DAMAGE + "/shell on landing, radius="
                + CarrierGunneryRules.BLAST_RADIUS
                + ". Kinetic Rain: " + KineticRainRules.COUNT + " rods, " + KineticRainRules.ROD_DAMAGE
                + " each, radius=" + KineticRainRules.ROD_RADIUS + ", then the hammer "
                + KineticRainRules.HAMMER_DAMAGE + ", radius=" + KineticRainRules.HAMMER_RADIUS
                + " / " + 23.0D
                + "s total. Gravity Inversion radius=" + GravityInversionRules.RADIUS + ", "
                + GravityInversionRules.DAMAGE_PER_SECOND + "/s while lifted, "
                + GravityInversionRules.COLLAPSE_DAMAGE + " on collapse / "
                + 19.0D
                + "s total. Terrain unchanged.";
    }

    /**
     * Carriers end with the return flag before the tables are cleared. Resetting serverTicks to 0
     * is consistent only because cooldowns, which hold absolute serverTicks values, are cleared as
     * well.
     */
    @Override
    public void serverStopped() {
        for (List<ActiveLaunch> list : launches.values()) {
            for (ActiveLaunch launch : list) {
                if (launch.carrier != null) {
                    launch.carrier.finish(true);
                }
            }
        }
        blackholes.clear();
        launches.clear();
        cooldowns.clear();
        serverTicks = 0L;
    }

    /**
     * One running strike. The state is replaced on each phase change, while carrier and inversion
     * are fixed at creation and are non-null only for their own attack.
     */
    private static final class ActiveLaunch {
        LaunchState state;
        /**
         * Set on the first impact tick so the impact sound plays once per launch.
         */
        boolean impactPlayed;
        final CarrierGunnerySession carrier;
        final GravityInversionField inversion;

        ActiveLaunch(LaunchState state, EntityPlayerMP owner) {
            this.state = state;
            carrier = state.getAttack() == AttackId.CARRIER_GUNNERY
                    ? new CarrierGunnerySession(owner, state)
                    : null;
            inversion = state.getAttack() == AttackId.GRAVITY_INVERSION ? new GravityInversionField(state) : null;
        }

        /**
         * The carrier updates every tick whatever the phase. Each attack family then returns from
         * its own branch, so only one damage path runs per tick.
         */
        void update(WorldServer world) {
            AttackId attack = state.getAttack();
            long age = world.func_82737_E() - state.getStartTick();
            if (carrier != null) {
                carrier.update(world);
            }
            // COMPLETE is held back as AFTERMATH so clients receive it only once, when the
            // controller removes the launch.
            LaunchPhase phase = LaunchTimeline.phaseAt(attack, age);
            if (phase == LaunchPhase.COMPLETE) {
                phase = LaunchPhase.AFTERMATH;
            }
            if (phase != state.getPhase()) {
                state = state.withPhase(phase);
                SpaceNetwork.sendStateToDimension(state);
            }
            // Supernova damage runs whenever SupernovaPhysics reports a pulse for this age, with
            // no target or radius involved.
            if (attack == AttackId.SUPERNOVA) {
                if (SupernovaPhysics.damagePulse(age)) {
                    strikeDimension(world);
                }
                return;
            }
            if (attack == AttackId.KINETIC_RAIN) {
                // A negative value means no salvo on this tick. Otherwise the ARMS rods from that
                // index fire together, so with ARMS equal to 3 and a first index of 6 the rods are
                // 6, 7 and 8.
                int first = KineticRainRules.salvo(age);
                if (first >= 0) {
                    for (int rod = first; rod < first + KineticRainRules.ARMS; rod++) {
                        double[] mark = KineticRainRules.mark(state, rod);
                        blast(world, mark[0], mark[1], KineticRainRules.ROD_RADIUS,
                                KineticRainRules.ROD_DAMAGE, 0.9D,
                                0.45D);
                    }
                }
                BlockTarget target = state.getTarget();
                // Age rises by one per world tick, so the hammer strikes on exactly one tick,
                // centred on the target block.
                if (age == KineticRainRules.HAMMER_IMPACT) {
                    blast(world, target.getX() + 0.5D, target.getZ() + 0.5D,
                            KineticRainRules.HAMMER_RADIUS, KineticRainRules.HAMMER_DAMAGE,
                            2.2D, 0.9D);
                }
                return;
            }
            if (attack != AttackId.RAILGUN && attack != AttackId.ASTEROID_PULLER) {
                return;
            }
            // Converts the age into ticks since IMPACT began. Ticks outside the IMPACT phase do
            // nothing.
            long impactAge = age - LaunchTimeline.phaseStartTicks(attack, LaunchPhase.IMPACT);
            if (impactAge < 0 || impactAge >= LaunchTimeline.durationTicks(attack, LaunchPhase.IMPACT)) {
                return;
            }

            BlockTarget target = state.getTarget();
            if (!impactPlayed) {
                impactPlayed = true;
                sound(world, target.getX(), target.getY(), target.getZ(), 0.5F);
            }
            // Pulses land at impactAge 0 and every DAMAGE_INTERVAL_TICKS after, so an interval of
            // 20 gives 0, 20, 40 and so on. Railgun damage depends on impactAge, while the
            // asteroid puller deals a fixed amount per pulse.
            if (impactAge % AttackParameters.DAMAGE_INTERVAL_TICKS == 0L) {
                strikeEntities(world, target, attack,
                        attack == AttackId.RAILGUN ? AttackParameters.railgunPulseDamage(impactAge) : AttackParameters.STRIKE_DAMAGE_PER_PULSE);
            }
        }

        /**
         * Plays two sounds at the same block with volume 16 and the given pitch.
         */
        private static void sound(WorldServer world, int x, int y, int z, float pitch) {
            world.func_184133_a(null, new BlockPos(x, y, z), SoundEvents.field_187539_bB,
                    SoundCategory.PLAYERS, 16.0F, pitch);
            world.func_184133_a(null, new BlockPos(x, y, z), SoundEvents.field_187754_de,
                    SoundCategory.PLAYERS, 16.0F, pitch);
        }

        /**
         * A coarse box query from Y 0 up to the attack's damage ceiling is narrowed by the exact
         * AttackGeometry test for each entity.
         */
        private static void strikeEntities(WorldServer world, BlockTarget target, AttackId attack, float damage) {
            boolean railgun = attack == AttackId.RAILGUN;
            int radius = railgun ? AttackParameters.RAILGUN_RADIUS_BLOCKS : AttackParameters.STRIKE_RADIUS_BLOCKS;
            int top = railgun ? AttackParameters.RAILGUN_DAMAGE_MAX_Y : AttackParameters.STRIKE_MAX_Y;
            double x = target.getX() + 0.5D;
            double z = target.getZ() + 0.5D;
            for (EntityLivingBase entity : world.func_72872_a(EntityLivingBase.class,
                    new AxisAlignedBB(x - radius, 0.0D, z - radius, x + radius, top, z + radius))) {
                if (!entity.func_70089_S()) {
                    continue;
                }
                boolean inside = railgun
                        ? AttackGeometry.railgunContains(target, entity.field_70165_t, entity.field_70163_u, entity.field_70161_v)
                        : AttackGeometry.strikeContains(target, entity.field_70165_t, entity.field_70163_u, entity.field_70161_v);
                if (inside) {
                    damageEntity(entity, damage);
                }
            }
        }

        /**
         * Hits every living entity in this world's loaded-entity list whose chunk is loaded, each
         * for the one-argument damage of 10.
         */
        private static void strikeDimension(WorldServer world) {
            // Iterates over a copy because damage can kill entities and change the world's list
            // mid-loop.
            for (Entity entity : new ArrayList<>(world.field_72996_f)) {
                // Chunk indices come from floored coordinates shifted by 4. An entity at x = -0.5
                // floors to -1 and lands in chunk -1, not chunk 0.
                if (entity.field_70170_p != world || !(entity instanceof EntityLivingBase)
                        || !entity.func_70089_S()
                        || world.func_72863_F().func_186026_b(MathHelper.func_76128_c(entity.field_70165_t) >> 4,
                        MathHelper.func_76128_c(entity.field_70161_v) >> 4) == null) {
                    continue;
                }
                damageEntity((EntityLivingBase) entity);
            }
        }

        /**
         * Damages living entities within the radius with falloff from the centre, then pushes the
         * survivors outward and upward, scaled by their knockback resistance.
         */
        private static void blast(WorldServer world, double x, double z, double radius, float damage,
                double push, double lift) {
            for (EntityLivingBase entity : world.func_72872_a(EntityLivingBase.class,
                    new AxisAlignedBB(x - radius, 0.0D, z - radius, x + radius, 512.0D, z + radius))) {
                // Distance is horizontal only, so height inside the 0 to 512 band does not reduce
                // damage.
                double dx = entity.field_70165_t - x;
                double dz = entity.field_70161_v - z;
                double distance = Math.sqrt(dx * dx + dz * dz);
                double share = KineticRainRules.falloff(distance, radius);
                if (!entity.func_70089_S() || share <= 0.0D || entity.field_70163_u < 0.0D || entity.field_70163_u > 512.0D) {
                    continue;
                }
                if (!damageEntity(entity, (float) (damage * share))) {
                    continue;
                }
                if (!entity.func_70089_S()) {
                    continue;
                }
                // Hold is 1 minus knockback resistance, so a fully resistant entity takes damage
                // but is not moved.
                double hold = 1.0D - entity.func_110148_a(SharedMonsterAttributes.field_111266_c)
                        .func_111126_e();
                if (hold <= 0.0D) {
                    continue;
                }
                // At the exact axis there is no outward direction to follow, so only lift applies.
                double out = distance < 0.5D ? 0.0D : push * share * hold / distance;
                // Dividing dx and dz by the distance makes the horizontal push about push × share
                // × hold. For example, push 0.9, share 0.5 and hold 1 give 0.45 outward and, with
                // lift 0.45, 0.225 upward.
                entity.func_70024_g(dx * out, lift * share * hold, dz * out);
                entity.field_70133_I = true;
            }
        }

        /**
         * Fixed amount used by the supernova sweep.
         */
        private static void damageEntity(EntityLivingBase entity) {
            damageEntity(entity, 10.0F);
        }

        /** @return false when the target is a creative or spectator player and was spared. */
        private static boolean damageEntity(EntityLivingBase entity, float amount) {
            // Creative and spectator players are spared, which also stops blast from pushing them.
            if (entity instanceof EntityPlayer && (((EntityPlayer) entity).func_184812_l_()
                    || ((EntityPlayer) entity).func_175149_v())) {
                return false;
            }
            // The hurt-immunity counter is cleared so closely spaced pulses still land, then
            // restored to the larger of its old value and the value after the hit.
            int previousImmunity = entity.field_70172_ad;
            entity.field_70172_ad = 0;
            // The finally block restores the counter even if the damage call throws.
            try {
                entity.func_70097_a(DamageSource.field_76377_j, amount);
            } finally {
                entity.field_70172_ad = Math.max(previousImmunity, entity.field_70172_ad);
            }
            return true;
        }
    }
}
