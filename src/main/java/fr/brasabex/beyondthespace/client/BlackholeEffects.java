/*
 * Adds client-side black hole visuals and sound on top of a LocalClientBridge, and passes every
 * ClientBridge call on to that bridge. Each client tick picks the nearest active BLACKHOLE launch
 * for the soundtrack. Each render tick may briefly make a SpaceView entity the view entity for an
 * orbiting reveal shot, which restoreCamera undoes. Living-entity render events open stacked
 * ModelStretch scopes that bind TidalShader or load a warped modelview matrix, and record Stream
 * entries that renderWorld draws later. The scopes must be closed, in stack order, before the
 * frame ends. renderSpace, renderWorld and renderLens draw the sky, the hole mesh and the screen
 * lens, and overlay events add letterbox bars and a tunnel vignette.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.AttackParameters;
import fr.brasabex.beyondthespace.api.BlackholeTides;
import fr.brasabex.beyondthespace.api.CarrierShot;
import fr.brasabex.beyondthespace.api.ClientBridge;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.LaunchTimeline;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

final class BlackholeEffects implements ClientBridge {
    private static final double TAU = Math.PI * 2.0D;
    /**
     * Sine and cosine for 192 equal steps around the circle, with 193 entries so that index 192 (a
     * full turn) exists and segment + 1 lookups from segment 191 need no wrap-around; the static
     * block at the end fills them.
     */
    private static final double[] DISK_SEGMENT_SINES = new double[193];
    private static final double[] DISK_SEGMENT_COSINES = new double[193];
    /**
     * Packed RGB gold shared by the accretion strands and the tunnel streaks.
     */
    private static final int GOLD = 0xFFB04A;
    /**
     * Every ClientBridge override forwards here, and its launches map is read directly to find the
     * active launches.
     */
    private final LocalClientBridge bridge;
    private final BlackholeSoundtrack soundtrack = new BlackholeSoundtrack();
    /**
     * Launch ids whose reveal and soundtrack are suppressed; tick trims it to ids still in
     * bridge.launches, and onLaunchState removes an id when that launch completes.
     */
    private final Set<UUID> skipped = new HashSet<UUID>();
    /**
     * 2800 fixed sky points, each holding a unit-sphere direction in slots 0–2 and a brightness in
     * [0, 1) in slot 3, which picks point size, colour and alpha.
     */
    private final double[][] stars = new double[2800][4];
    /**
     * Stack of open model scopes, newest on top; pushed by stretchModel and popped by closeModel
     * or restoreModels, and it must be empty again before the frame ends.
     */
    private final Deque<ModelStretch> modelStretches = new ArrayDeque<ModelStretch>();
    /**
     * Scratch buffer reused both to read the current modelview matrix and to load the fallback
     * warped one.
     */
    private final FloatBuffer stretchMatrix = BufferUtils.createFloatBuffer(16);
    /**
     * Double copy of a modelview matrix in OpenGL column-major order, shared by stretchModel and
     * renderLens and overwritten on each use.
     */
    private final double[] view = new double[16];
    /**
     * Keyed by object identity and cleared at the start of each render tick; stretchModel stores
     * at most one Stream per entity per frame and matterStreams draws them.
     */
    private final Map<EntityLivingBase, Stream> streams = new IdentityHashMap<EntityLivingBase, Stream>();
    /**
     * Scratch buffer for renderLens, first holding the modelview matrix and then the projection
     * matrix.
     */
    private final FloatBuffer lensMatrix = BufferUtils.createFloatBuffer(16);
    private final float[] lensProjection = new float[16];
    /**
     * Modelview stack depth recorded at render-tick start, or -1 outside a frame; forced unwinding
     * pops back to it as a final step.
     */
    private int frameModelviewDepth = -1;
    /**
     * Last seen field_71441_e, compared each tick so that a change of world clears all per-world
     * state.
     */
    private WorldClient world;
    /**
     * Camera entity for the reveal shot, created lazily and rebuilt when it belongs to an older
     * world.
     */
    private SpaceView spaceView;
    /**
     * View entity in place before the swap to spaceView; non-null only while the swap is live, and
     * hand, cinemaHud, starfield and tunnel read it as "reveal camera active".
     */
    private Entity framePrevious;
    /**
     * Value of field_74320_O saved before spaceCamera forces it to 0, put back by restoreCamera.
     */
    private int frameThirdPerson;
    /**
     * Launch the reveal was last started for; a different id restarts the reveal timing.
     */
    private UUID revealLaunch;
    /**
     * Launch age in ticks when the reveal began; approach is measured from it.
     */
    private double revealStart;
    /**
     * Weight from 0 to 1 between the player's own view and the orbiting camera pose; values over
     * 0.5 also hide the hand and parts of the HUD.
     */
    private double revealBlend;
    /**
     * Camera yaw tracked continuously through unwrapAngle, so blending towards it does not take
     * the long way round at the ±180 degree seam.
     */
    private double revealYaw;
    /**
     * Player yaw tracked the same way, used as the start point of the yaw blend.
     */
    private double revealPlayerYaw;

    BlackholeEffects(LocalClientBridge bridge) {
        this.bridge = bridge;
        // A fixed seed gives the same star layout on every run and every client.
        Random random = new Random(5460738L);
        for (double[] star : stars) {
            double azimuth = random.nextDouble() * TAU;
            // A uniform height in [-1, 1) with a uniform azimuth spreads points evenly over the
            // unit sphere; for example vertical 0.6 gives ring 0.8, so the point still has length
            // 1.
            double vertical = random.nextDouble() * 2.0D - 1.0D;
            double ring = Math.sqrt(1.0D - vertical * vertical);
            star[0] = Math.cos(azimuth) * ring;
            star[1] = vertical;
            star[2] = Math.sin(azimuth) * ring;
            star[3] = random.nextDouble();
        }
    }

    /**
     * This override and the four after it pass the call to bridge unchanged.
     */
    @Override
    public void enqueue(Runnable task) {
        bridge.enqueue(task);
    }

    @Override
    public void onSelection(AttackId attack) {
        bridge.onSelection(attack);
    }

    @Override
    public void onPresentationState(LaunchState state) {
        bridge.onPresentationState(state);
    }

    @Override
    public void onCarrierShot(CarrierShot shot) {
        bridge.onCarrierShot(shot);
    }

    @Override
    public void onCarrierAim(UUID launch, boolean valid, double x, double y, double z) {
        bridge.onCarrierAim(launch, valid, x, y, z);
    }

    @Override
    public void onLaunchState(LaunchState state) {
        // Only a completed BLACKHOLE launch tells the soundtrack to finish, and this happens
        // before the bridge records the new state.
        if (state.getAttack() == AttackId.BLACKHOLE && state.getPhase() == LaunchPhase.COMPLETE) {
            soundtrack.finish(state.getLaunchId());
        }
        bridge.onLaunchState(state);
        // Any completed launch loses its skip mark here, and tick also drops ids that leave
        // bridge.launches.
        if (state.getPhase() == LaunchPhase.COMPLETE) {
            skipped.remove(state.getLaunchId());
        }
    }

    @Override
    public void preparePresentation() {
        bridge.preparePresentation();
    }

    @Override
    public void stopPresentation() {
        // Skip marks every current black hole launch so that the reveal camera and soundtrack do
        // not start again, and the camera is restored before the bridge stops its own
        // presentation.
        skipBlackholes();
        restoreCamera();
        bridge.stopPresentation();
    }

    /**
     * Marks every BLACKHOLE launch in bridge.launches regardless of phase or dimension; active()
     * still filters them when they are drawn.
     */
    private void skipBlackholes() {
        soundtrack.stop();
        for (LaunchState active : bridge.launches.values()) {
            if (active.getAttack() == AttackId.BLACKHOLE) {
                skipped.add(active.getLaunchId());
            }
        }
    }

    @Override
    public void reset() {
        soundtrack.stop();
        restoreCamera();
        skipped.clear();
        // With world null, the next END tick sees a differing field_71441_e and runs the
        // world-change reset again before caching the new one.
        world = null;
        revealLaunch = null;
        spaceView = null;
        bridge.reset();
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Works once per tick, in the END phase, after the bridge's launch data for that tick is
        // in place.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // A new or unloaded world invalidates the camera swap, the skip marks, the reveal timing
        // and the SpaceView, which is tied to the old world.
        if (world != minecraft.field_71441_e) {
            soundtrack.stop();
            restoreCamera();
            skipped.clear();
            revealLaunch = null;
            spaceView = null;
            world = minecraft.field_71441_e;
        }
        // Drops skip marks for launches the bridge no longer tracks.
        skipped.retainAll(bridge.launches.keySet());
        // While field_71439_g exists but func_70089_S is false, every black hole launch is marked
        // skipped, so no reveal resumes for those launches.
        if (minecraft.field_71439_g != null && !minecraft.field_71439_g.func_70089_S()) {
            skipBlackholes();
        }
        if (minecraft.field_71441_e == null || minecraft.field_71439_g == null
                || !minecraft.field_71439_g.func_70089_S() || !LocalClientBridge.filmsEnabled) {
            soundtrack.stop();
            return;
        }
        // When field_71462_r is non-null the soundtrack is only suspended, not stopped, unlike the
        // cases above.
        if (minecraft.field_71462_r != null) {
            soundtrack.suspend();
            return;
        }
        LaunchState current = audible();
        if (current == null) {
            // With no audible launch the soundtrack still receives an update carrying a null state
            // and zero levels.
            soundtrack.update(null, 0.0D, 0.0D, 0.0D, 0.0D, false);
            return;
        }
        double age = age(current, 0.0D);
        // The reveal flag turns true 110 ticks after the reveal began for this same launch, the
        // point where spaceCamera stops swapping the camera.
        boolean reveal = current.getLaunchId().equals(revealLaunch)
                && age - revealStart >= 110.0D;
        soundtrack.update(current, age, localStrength(current, 0.0D), deformation(current, 0.0D),
                entry(current, 0.0D), reveal);
    }

    /**
     * Returns null whenever func_184812_l_ or func_175149_v is true for field_71439_g; otherwise
     * the nearest non-skipped active launch by horizontal distance to the target block centre,
     * limited to under 1000 blocks. For example dx 600 and dz 800 give exactly 1,000,000 squared,
     * which is excluded.
     */
    private LaunchState audible() {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71439_g.func_184812_l_() || minecraft.field_71439_g.func_175149_v()) {
            return null;
        }
        LaunchState best = null;
        double bestSquared = Double.POSITIVE_INFINITY;
        for (LaunchState state : bridge.launches.values()) {
            if (!active(state, age(state, 0.0D)) || skipped.contains(state.getLaunchId())) {
                continue;
            }
            double dx = minecraft.field_71439_g.field_70165_t - state.getTarget().getX() - 0.5D;
            double dz = minecraft.field_71439_g.field_70161_v - state.getTarget().getZ() - 0.5D;
            double distanceSquared = dx * dx + dz * dz;
            if (distanceSquared < 1_000_000.0D && distanceSquared < bestSquared) {
                bestSquared = distanceSquared;
                best = state;
            }
        }
        return best;
    }

    /**
     * Picks the active launch with the highest localStrength, keeping the earlier one on ties, or
     * null when none is above zero. It also returns null without a world or field_71439_g, when
     * func_70089_S is false, when the view entity is neither field_71439_g nor spaceView, or while
     * one of the three cinema screens is open. With placeCamera it also needs no open screen,
     * films enabled, and ignores skipped launches; without it, skipped launches still tint fog and
     * the sky.
     */
    private LaunchState local(double partial, boolean placeCamera) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71441_e == null || minecraft.field_71439_g == null
                || !minecraft.field_71439_g.func_70089_S()
                || minecraft.func_175606_aa() != minecraft.field_71439_g
                && minecraft.func_175606_aa() != spaceView
                || minecraft.field_71462_r instanceof RailgunCinema
                || minecraft.field_71462_r instanceof SupernovaCinema
                || minecraft.field_71462_r instanceof GravityInversionCinema) {
            return null;
        }
        if (placeCamera && (minecraft.field_71462_r != null || !LocalClientBridge.filmsEnabled)) {
            return null;
        }
        LaunchState best = null;
        double bestStrength = 0.0D;
        for (LaunchState state : bridge.launches.values()) {
            if (!active(state, age(state, partial)) || placeCamera && skipped.contains(state.getLaunchId())) {
                continue;
            }
            double strength = localStrength(state, partial);
            if (strength > bestStrength) {
                bestStrength = strength;
                best = state;
            }
        }
        return best;
    }

    /**
     * Active means a BLACKHOLE launch in the current dimension, not COMPLETE, with age in [0,
     * totalTicks) for its attack.
     */
    private static boolean active(LaunchState state, double age) {
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft.field_71441_e != null && state.getAttack() == AttackId.BLACKHOLE
                && state.getDimension() == minecraft.field_71441_e.field_73011_w.getDimension()
                && state.getPhase() != LaunchPhase.COMPLETE && age >= 0.0D
                && age < LaunchTimeline.totalTicks(state.getAttack());
    }

    /**
     * Needs a non-null field_71441_e; for example func_82737_E 1200, start tick 1100 and partial
     * 0.25 give age 100.25.
     */
    private static double age(LaunchState state, double partial) {
        return Minecraft.func_71410_x().field_71441_e.func_82737_E() - state.getStartTick() + partial;
    }

    /**
     * Linear interpolation between two tick values: previous 10, current 12 and partial 0.25 give
     * 10.5.
     */
    private static double position(double previous, double current, double partial) {
        return previous + (current - previous) * partial;
    }

    /**
     * Product of three BlackholeVisualMath factors, one for launch age, one for horizontal
     * distance from the hole column and one for feet height against the space layer, so a zero
     * from any one of them gives zero. The hole column is measured to the target block's centre,
     * hence the +0.5.
     */
    private static double localStrength(LaunchState state, double partial) {
        Entity player = Minecraft.func_71410_x().field_71439_g;
        double dx = position(player.field_70142_S, player.field_70165_t, partial) - state.getTarget().getX() - 0.5D;
        double dz = position(player.field_70136_U, player.field_70161_v, partial) - state.getTarget().getZ() - 0.5D;
        double height = position(player.field_70137_T, player.field_70163_u, partial);
        return BlackholeVisualMath.visibility(age(state, partial))
                * BlackholeVisualMath.range(Math.hypot(dx, dz), AttackParameters.BLACKHOLE_RADIUS_BLOCKS)
                * BlackholeVisualMath.space(height, AttackParameters.BLACKHOLE_SPACE_Y);
    }

    /**
     * Uses the full 3D distance from the eye to the hole centre, unlike localStrength, which uses
     * the feet height. The squared tide is mapped onto 0.04–1, so even a tide of 0 keeps 4% of
     * localStrength times pull; for example a tide of 0.5 gives 0.04 + 0.96 × 0.25 = 0.28.
     */
    private static double deformation(LaunchState state, double partial) {
        Entity player = Minecraft.func_71410_x().field_71439_g;
        double dx = position(player.field_70142_S, player.field_70165_t, partial) - state.getTarget().getX() - 0.5D;
        double dz = position(player.field_70136_U, player.field_70161_v, partial) - state.getTarget().getZ() - 0.5D;
        double eye = position(player.field_70137_T, player.field_70163_u, partial) + player.func_70047_e();
        double distance = Math.sqrt(
                dx * dx + (eye - AttackParameters.BLACKHOLE_CENTER_Y) * (eye - AttackParameters.BLACKHOLE_CENTER_Y) + dz * dz);
        double tide = BlackholeVisualMath.tidal(distance, BlackholeVisualMath.horizonRadius(age(state, partial), AttackParameters.BLACKHOLE_HORIZON_RADIUS));
        return localStrength(state, partial) * BlackholeVisualMath.pull(age(state, partial)) * (0.04D + 0.96D * tide * tide);
    }

    /**
     * Same eye-to-centre distance as deformation, paired with the horizon radius for the current
     * age and handed to BlackholeVisualMath.entry.
     */
    private static double entry(LaunchState state, double partial) {
        Entity player = Minecraft.func_71410_x().field_71439_g;
        double dx = position(player.field_70142_S, player.field_70165_t, partial) - state.getTarget().getX() - 0.5D;
        double eye = position(player.field_70137_T, player.field_70163_u, partial) + player.func_70047_e()
                - AttackParameters.BLACKHOLE_CENTER_Y;
        double dz = position(player.field_70136_U, player.field_70161_v, partial) - state.getTarget().getZ() - 0.5D;
        return BlackholeVisualMath.entry(Math.sqrt(dx * dx + eye * eye + dz * dz),
                BlackholeVisualMath.horizonRadius(age(state, partial), AttackParameters.BLACKHOLE_HORIZON_RADIUS));
    }

    /**
     * One open scope per living-entity render: depth is the modelview stack depth before this
     * scope's push, or -1 for a marker that pushed nothing, and program is the bound TidalShader
     * id, or -1 once unbound or when none was bound.
     */
    private static final class ModelStretch {
        final RenderLivingEvent.Pre<?> event;
        final int depth;
        int program = -1;

        ModelStretch(RenderLivingEvent.Pre<?> event, int depth) {
            this.event = event;
            this.depth = depth;
        }
    }

    /**
     * Per-frame record of one entity being pulled: body centre, unit direction to the hole centre,
     * tether length, tide and torn strengths, and the entity's func_145782_y value as a seed for
     * strand variation.
     */
    private static final class Stream {
        final LaunchState state;
        final double x;
        final double y;
        final double z;
        final double ax;
        final double ay;
        final double az;
        final double tip;
        final double tide;
        final double torn;
        final int seed;

        Stream(LaunchState state, double x, double y, double z, double ax, double ay, double az,
                double tip, double tide, double torn, int seed) {
            this.state = state;
            this.x = x;
            this.y = y;
            this.z = z;
            this.ax = ax;
            this.ay = ay;
            this.az = az;
            this.tip = tip;
            this.tide = tide;
            this.torn = torn;
            this.seed = seed;
        }
    }

    @SubscribeEvent
    public void spaceCamera(TickEvent.RenderTickEvent event) {
        // Runs at both phases, so a swap made at START lasts only until this tick's END event puts
        // the old view entity back.
        restoreCamera();
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        LaunchState state = local(event.renderTickTime, true);
        if (state == null) {
            return;
        }
        double age = age(state, event.renderTickTime);
        double playerYaw = position(minecraft.field_71439_g.field_70126_B,
                BlackholeVisualMath.unwrapAngle(minecraft.field_71439_g.field_70177_z,
                        minecraft.field_71439_g.field_70126_B),
                event.renderTickTime);
        // A new launch restarts the reveal and seeds both yaw trackers with the current player
        // yaw, so the blend starts from the player's own view.
        if (!state.getLaunchId().equals(revealLaunch)) {
            revealLaunch = state.getLaunchId();
            revealStart = age;
            revealPlayerYaw = revealYaw = playerYaw;
        }
        revealPlayerYaw = BlackholeVisualMath.unwrapAngle(playerYaw, revealPlayerYaw);
        // Ticks since the reveal began; from 110 on the camera is no longer swapped, matching the
        // reveal flag sent to the soundtrack in tick.
        double approach = age - revealStart;
        if (approach >= 110.0D) {
            return;
        }
        // The swap happens only while field_74320_O is 0.
        if (minecraft.field_71474_y.field_74320_O != 0) {
            return;
        }
        // Product of a fade-in term on approach / 14 and a fade-out term on (approach − 82) / 28,
        // whose argument reaches 1 at approach 110, the cutoff above.
        revealBlend = BlackholeVisualMath.smooth(approach / 14.0D)
                * (1.0D - BlackholeVisualMath.smooth((approach - 82.0D) / 28.0D));
        if (revealBlend <= 0.001D) {
            return;
        }
        // SpaceView is bound to the world it was built in, so a new one is made whenever
        // field_71441_e differs from its field_70170_p.
        if (spaceView == null || spaceView.field_70170_p != minecraft.field_71441_e) {
            spaceView = new SpaceView(minecraft.field_71441_e);
        }
        double centerX = state.getTarget().getX() + 0.5D;
        double centerZ = state.getTarget().getZ() + 0.5D;
        double x = position(minecraft.field_71439_g.field_70142_S, minecraft.field_71439_g.field_70165_t,
                event.renderTickTime);
        double y = position(minecraft.field_71439_g.field_70137_T, minecraft.field_71439_g.field_70163_u,
                event.renderTickTime) + minecraft.field_71439_g.func_70047_e();
        double z = position(minecraft.field_71439_g.field_70136_U, minecraft.field_71439_g.field_70161_v,
                event.renderTickTime);
        // The camera circles the hole centre starting 0.45 rad off the player's own bearing,
        // turning 0.0011 rad per tick, while its orbit radius starts 110 blocks beyond the
        // player's horizontal distance and shrinks by 0.3 per tick; at approach 100 it is 80
        // blocks beyond.
        double angle = Math.atan2(z - centerZ, x - centerX) - 0.45D + approach * 0.0011D;
        double radius = Math.hypot(x - centerX, z - centerZ) + 110.0D - approach * 0.3D;
        double cameraX = x + (centerX + Math.cos(angle) * radius - x) * revealBlend;
        // The target height is 65 above the eye, capped at 485; each axis blends from the player's
        // eye (revealBlend 0) to the orbit point (revealBlend 1).
        double cameraY = y + (Math.min(485.0D, y + 65.0D) - y) * revealBlend;
        double cameraZ = z + (centerZ + Math.sin(angle) * radius - z) * revealBlend;
        spaceView.func_70107_b(cameraX, cameraY, cameraZ);
        // Setting the previous-tick coordinates to the same point makes any interpolation this
        // frame land exactly on the camera position.
        spaceView.field_70169_q = spaceView.field_70142_S = cameraX;
        spaceView.field_70167_r = spaceView.field_70137_T = cameraY;
        spaceView.field_70166_s = spaceView.field_70136_U = cameraZ;
        // The aim point lies 65% of the way to the hole centre and 35% to the player horizontally,
        // and weights the centre height 55% against the eye height.
        double directionX = centerX * 0.65D + x * 0.35D - cameraX;
        double directionY = AttackParameters.BLACKHOLE_CENTER_Y * 0.55D + y * 0.45D - cameraY;
        double directionZ = centerZ * 0.65D + z * 0.35D - cameraZ;
        // Subtracting 90 degrees turns the atan2 bearing into the entity yaw convention; the
        // result is unwrapped against the last revealYaw so the blend stays continuous.
        double yaw = Math.toDegrees(Math.atan2(directionZ, directionX)) - 90.0D;
        revealYaw = BlackholeVisualMath.unwrapAngle(yaw, revealYaw);
        spaceView.field_70177_z = spaceView.field_70126_B = (float) (revealPlayerYaw
                + (revealYaw - revealPlayerYaw) * revealBlend);
        double playerPitch = position(minecraft.field_71439_g.field_70127_C, minecraft.field_71439_g.field_70125_A,
                event.renderTickTime);
        // The sign is flipped so that an aim point above the camera gives a negative pitch, and
        // the result is blended with the player's interpolated pitch.
        double pitch = -Math.toDegrees(Math.atan2(directionY, Math.hypot(directionX, directionZ)));
        spaceView.field_70125_A = spaceView.field_70127_C = (float) (playerPitch
                + (pitch - playerPitch) * revealBlend);
        // The current view entity and field_74320_O are saved before the swap, because
        // restoreCamera needs both to undo it.
        framePrevious = minecraft.func_175606_aa();
        frameThirdPerson = minecraft.field_71474_y.field_74320_O;
        minecraft.field_71474_y.field_74320_O = 0;
        minecraft.func_175607_a(spaceView);
    }

    /**
     * Does nothing unless a swap is live. The view entity is reset only if spaceView still holds
     * it; it falls back to field_71439_g when the world changed or framePrevious has field_70128_L
     * set. field_74320_O is always put back.
     */
    private void restoreCamera() {
        if (framePrevious == null) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.func_175606_aa() == spaceView) {
            Entity restore = minecraft.field_71441_e == spaceView.field_70170_p && !framePrevious.field_70128_L
                    ? framePrevious : minecraft.field_71439_g;
            minecraft.func_175607_a(restore);
        }
        minecraft.field_71474_y.field_74320_O = frameThirdPerson;
        framePrevious = null;
    }

    @SubscribeEvent
    public void hand(RenderHandEvent event) {
        // Hides the hand only once the reveal camera is more than halfway blended in.
        if (framePrevious != null && revealBlend > 0.5D) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void cinemaHud(RenderGameOverlayEvent.Pre event) {
        // Same threshold as the hand: below a blend of 0.5 the HUD is left untouched, above it the
        // listed elements are cancelled.
        if (framePrevious == null || revealBlend <= 0.5D) {
            return;
        }
        RenderGameOverlayEvent.ElementType element = event.getType();
        if (element == RenderGameOverlayEvent.ElementType.HOTBAR
                || element == RenderGameOverlayEvent.ElementType.CROSSHAIRS
                || element == RenderGameOverlayEvent.ElementType.HEALTH
                || element == RenderGameOverlayEvent.ElementType.FOOD
                || element == RenderGameOverlayEvent.ElementType.ARMOR
                || element == RenderGameOverlayEvent.ElementType.EXPERIENCE) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs before other handlers of the same tick: at START it discards scopes and streams left
     * from the previous frame and records the stack depth to unwind to; at END it unwinds and
     * marks the frame as closed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void modelFrame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            restoreModels(true);
            streams.clear();
            frameModelviewDepth = GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH);
            return;
        }
        restoreModels(true);
        frameModelviewDepth = -1;
    }

    /**
     * Also receives cancelled events, so before any living render it pops top scopes whose own
     * render was cancelled and will therefore get no Post event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void beforeModel(RenderLivingEvent.Pre<?> event) {
        restoreModels(false);
    }

    /**
     * Runs last among Pre handlers, so a render cancelled by another handler gets no scope. It
     * picks the launch acting most strongly on this entity, rescales by how large the body
     * appears, may record a Stream, and opens a ModelStretch scope that either binds TidalShader
     * or loads a warped matrix; afterModel or restoreModels must close it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void stretchModel(RenderLivingEvent.Pre<?> event) {
        if (event.isCanceled()) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        EntityLivingBase living = event.getEntity();
        double partial = event.getPartialRenderTick();
        double[] axis = bodyAxis(living, partial);
        // The centre sits half of field_70131_O along the body axis, so an entity lying down
        // during death has its centre beside its feet rather than above them.
        double half = living.field_70131_O * 0.5D;
        double bodyX = position(living.field_70142_S, living.field_70165_t, partial);
        double bodyY = position(living.field_70137_T, living.field_70163_u, partial);
        double bodyZ = position(living.field_70136_U, living.field_70161_v, partial);
        double centerX = bodyX + axis[0] * half;
        double centerY = bodyY + axis[1] * half;
        double centerZ = bodyZ + axis[2] * half;
        LaunchState strongest = null;
        double strength = 0.0D;
        double torn = 0.0D;
        // Candidates must be in the current world, not have field_70128_L set, not be nested in a
        // scope with a bound shader, be in render pass 0 or later, and have feet at or above the
        // space layer.
        if (minecraft.field_71441_e != null && living.field_70170_p == minecraft.field_71441_e
                && !living.field_70128_L
                && !insideTidalScope() && MinecraftForgeClient.getRenderPass() >= 0
                && bodyY >= AttackParameters.BLACKHOLE_SPACE_Y) {
            // Ratio of func_110143_aJ to func_110138_aP, falling back to 1 when the latter is 0 so
            // the division cannot blow up; deathDeform grows by 1 per 20 ticks of field_70725_aQ,
            // for example 10 plus partial 0.5 gives 0.525.
            double life = living.func_110138_aP() > 0.0F
                    ? living.func_110143_aJ() / living.func_110138_aP() : 1.0D;
            double deathDeform = living.field_70725_aQ > 0 ? (living.field_70725_aQ + partial) / 20.0D : 0.0D;
            for (LaunchState state : bridge.launches.values()) {
                double age = age(state, partial);
                if (!active(state, age)) {
                    continue;
                }
                double dx = state.getTarget().getX() + 0.5D - centerX;
                double dy = AttackParameters.BLACKHOLE_CENTER_Y - centerY;
                double dz = state.getTarget().getZ() + 0.5D - centerZ;
                double horizontal = Math.hypot(dx, dz);
                double sourceDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double candidate = BlackholeVisualMath.modelStrength(age, bodyY,
                        horizontal, sourceDistance, AttackParameters.BLACKHOLE_RADIUS_BLOCKS,
                        AttackParameters.BLACKHOLE_SPACE_Y, AttackParameters.BLACKHOLE_HORIZON_RADIUS);
                double candidateTorn = BlackholeVisualMath.visibility(age)
                        * BlackholeVisualMath.space(bodyY, AttackParameters.BLACKHOLE_SPACE_Y)
                        * BlackholeVisualMath.range(horizontal, AttackParameters.BLACKHOLE_RADIUS_BLOCKS)
                        * BlackholeVisualMath.unravel(
                        BlackholeTides.exposure(age, sourceDistance), life, deathDeform);
                // Launches compete on the sum of stretch and tear, so a strong tear can win even
                // where the plain stretch is weaker.
                if (candidate + candidateTorn > strength + torn) {
                    strongest = state;
                    strength = candidate;
                    torn = candidateTorn;
                }
            }
        }
        // With no launch but an open outer scope, a marker with depth -1 is pushed so this
        // entity's Post event finds its own entry; popping the marker restores nothing.
        if (strongest == null) {
            if (!modelStretches.isEmpty()) {
                modelStretches.push(new ModelStretch(event, -1));
            }
            return;
        }
        // The live modelview matrix is copied so that positions relative to the camera can be
        // moved into eye space.
        stretchMatrix.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, stretchMatrix);
        for (int i = 0; i < view.length; i++) {
            view[i] = stretchMatrix.get(i);
        }
        // Event coordinates are relative to the camera; adding the same half-height offset along
        // the axis gives the body centre there, and its eye-space distance feeds the size-based
        // scaling.
        double renderedX = event.getX() + axis[0] * half;
        double renderedY = event.getY() + axis[1] * half;
        double renderedZ = event.getZ() + axis[2] * half;
        double[] renderedEye = eye(view, renderedX, renderedY, renderedZ, 1.0D);
        // Body radius is half the larger of field_70131_O and field_70130_N, never below 0.3.
        double bodyRadius = Math.max(0.3D, 0.5D * Math.max(living.field_70131_O, living.field_70130_N));
        double scopePresence = BlackholeVisualMath.readableModelStrength(1.0D, length(renderedEye), bodyRadius * 2.0D);
        strength *= scopePresence;
        torn *= scopePresence;
        // Direction from the body centre to the hole centre, with its length floored at 0.001 so
        // the later divisions stay finite.
        double toCenterX = strongest.getTarget().getX() + 0.5D - centerX;
        double toCenterY = AttackParameters.BLACKHOLE_CENTER_Y - centerY;
        double toCenterZ = strongest.getTarget().getZ() + 0.5D - centerZ;
        double centerDistance = Math.max(0.001D,
                Math.sqrt(toCenterX * toCenterX + toCenterY * toCenterY + toCenterZ * toCenterZ));
        double matterAmount = BlackholeVisualMath.spaghettiAmount(strength, torn);
        // Streams are recorded only in render pass 0 and only above a combined strength of 0.08,
        // and an entity rendered again in the same frame overwrites its own entry.
        if (strength + torn > 0.08D && MinecraftForgeClient.getRenderPass() == 0) {
            // The tether is capped at 80% of the distance so its tip stays short of the hole
            // centre; at a distance of 10 it is at most 8 blocks.
            double tether = Math.min(centerDistance * 0.8D,
                    BlackholeVisualMath.spaghettiAlong(BlackholeVisualMath.SPAGHETTI_LEAD, matterAmount) * bodyRadius);
            streams.put(living, new Stream(strongest, centerX, centerY, centerZ,
                    toCenterX / centerDistance, toCenterY / centerDistance, toCenterZ / centerDistance,
                    tether, strength, torn, living.func_145782_y()));
        }
        // The depth is read before the push, so closing the scope pops back to it and removes this
        // push along with anything the renderer leaves pushed.
        int matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        int depth = GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH);
        GL11.glPushMatrix();
        ModelStretch stretch = new ModelStretch(event, depth);
        modelStretches.push(stretch);
        try {
            // A w of 0 moves directions without the translation; the side vector is world (z, 0,
            // -x), horizontal and square to the pull direction (for example (1, 0, 0) gives (0, 0,
            // -1)), then its component along horizonLocal is removed.
            double[] horizonLocal = normalized(eye(view, toCenterX, toCenterY, toCenterZ, 0.0D));
            double[] sideDirection = eye(view, toCenterZ, 0.0D, -toCenterX, 0.0D);
            double projection = dot(sideDirection, horizonLocal);
            sideDirection = new double[] {
                    sideDirection[0] - horizonLocal[0] * projection,
                    sideDirection[1] - horizonLocal[1] * projection,
                    sideDirection[2] - horizonLocal[2] * projection
            };
            // The negated comparison also catches NaN; the fallback (0, h2, -h1) is always square
            // to horizonLocal, since its dot product is h1·h2 − h2·h1 = 0.
            if (!(length(sideDirection) > 1.0e-6D)) {
                sideDirection = new double[] { 0.0D, horizonLocal[2], -horizonLocal[1] };
            }
            sideDirection = normalized(sideDirection);
            double[] renderedAxis = normalized(eye(view, axis[0], axis[1], axis[2], 0.0D));
            double[] aligned = BlackholeVisualMath.alignTo(renderedAxis[0], renderedAxis[1], renderedAxis[2],
                    horizonLocal[0], horizonLocal[1], horizonLocal[2],
                    BlackholeVisualMath.spaghettiAlignment(strength, torn));
            // A negative program id means no shader was bound, so the fallback loads a matrix
            // warped by tidalInView, with its strength capped at 1, in place of the pushed copy.
            stretch.program = TidalShader.bind(renderedEye, horizonLocal, sideDirection, aligned,
                    bodyRadius, matterAmount,
                    BlackholeVisualMath.spaghettiBend(bodyRadius, strength, torn),
                    BlackholeVisualMath.spaghettiFloor(torn), bodyRadius * 0.05D * (strength + torn),
                    minecraft.field_71441_e.func_82737_E() + partial);
            if (stretch.program < 0) {
                double[] stretched = BlackholeVisualMath.tidalInView(view, toCenterX, toCenterY, toCenterZ,
                        renderedX, renderedY, renderedZ, Math.min(1.0D, strength + torn));
                stretchMatrix.clear();
                for (double component : stretched) {
                    stretchMatrix.put((float) component);
                }
                stretchMatrix.flip();
                GL11.glLoadMatrix(stretchMatrix);
            }
        } finally {
            // Only the matrix mode is restored here; the pushed modelview matrix, and any shader,
            // stay live until the scope is closed.
            GL11.glMatrixMode(matrixMode);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beforeLabel(RenderLivingEvent.Specials.Pre<?> event) {
        ModelStretch top = modelStretches.peek();
        if (top != null && top.program >= 0 && top.event.getEntity() == event.getEntity()) {
            TidalShader.unbind(top.program);
            top.program = -1;
        }
    }

    /**
     * Unit vector from feet to head: straight up while field_70725_aQ is 0 or less, then tipping
     * over along the body yaw. Fall reaches π/2 once (t − 1) / 20 × 1.6 reaches 1, that is t =
     * 13.5, so the body then lies flat. The yaw interpolates field_70760_ar towards field_70761_aq
     * using the difference wrapped by func_76142_g.
     */
    private static double[] bodyAxis(EntityLivingBase living, double partial) {
        if (living.field_70725_aQ <= 0) {
            return new double[] { 0.0D, 1.0D, 0.0D };
        }
        double fall = Math.min(1.0D,
                Math.sqrt(Math.max(0.0D, (living.field_70725_aQ + partial - 1.0D) / 20.0D * 1.6D)))
                * Math.PI / 2.0D;
        double yaw = Math.toRadians(180.0D - (living.field_70760_ar + MathHelper.func_76142_g(
                living.field_70761_aq - living.field_70760_ar) * partial));
        double horizontal = -Math.sin(fall);
        return new double[] {
                horizontal * Math.cos(yaw),
                Math.cos(fall),
                -horizontal * Math.sin(yaw)
        };
    }

    /**
     * True while any open scope, not just the top one, holds a bound shader; stretchModel uses it
     * to leave nested renders unstretched.
     */
    private boolean insideTidalScope() {
        for (ModelStretch stretch : modelStretches) {
            if (stretch.program >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Multiplies a column-major 4×4 matrix, as glGetFloat returns it, by (x, y, z, w) and keeps
     * the first three rows; w 1 moves a point, w 0 a direction.
     */
    private static double[] eye(double[] matrix, double x, double y, double z, double w) {
        return new double[] {
                matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12] * w,
                matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13] * w,
                matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14] * w
        };
    }

    private static double dot(double[] first, double[] second) {
        return first[0] * second[0] + first[1] * second[1] + first[2] * second[2];
    }

    private static double length(double[] value) {
        return Math.sqrt(dot(value, value));
    }

    /**
     * Vectors shorter than 1e-9 become straight up instead of dividing by almost zero.
     */
    private static double[] normalized(double[] value) {
        double size = length(value);
        return size > 1.0e-9D ? new double[] {
                value[0] / size, value[1] / size, value[2] / size
        } : new double[] { 0.0D, 1.0D, 0.0D };
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void afterModel(RenderLivingEvent.Post<?> event) {
        // Closes the scope opened for this exact entity and renderer, along with any left open
        // above it.
        closeModel(event.getEntity(), event.getRenderer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void afterPlayerModel(RenderPlayerEvent.Post event) {
        // Non-forced: pops only cancelled scopes at the top of the stack.
        restoreModels(false);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void afterWorldModels(RenderWorldLastEvent event) {
        // Forced unwinding before world-last rendering, so entity scopes cannot leak into later
        // passes; at HIGHEST it runs before cinematicEntities at HIGH.
        restoreModels(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void cinematicEntities(RenderWorldLastEvent event) {
        // Extra entities are drawn only while the reveal camera is swapped in, using spaceView for
        // the interpolation.
        if (framePrevious == null) {
            return;
        }
        CinematicEntities.render(spaceView, event.getPartialTicks());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void beforeHudModels(RenderGameOverlayEvent.Pre event) {
        // Forced unwinding before the HUD, for scopes still open when the overlay begins.
        if (event.getType() == RenderGameOverlayEvent.ElementType.ALL) {
            restoreModels(true);
        }
    }

    /**
     * Searches from the top of the stack for the matching entry, then pops and restores everything
     * down to and including it, so inner scopes never closed by their own Post event are cleaned
     * up too; without a match the stack is untouched.
     */
    private void closeModel(EntityLivingBase living, Object renderer) {
        ModelStretch match = null;
        for (ModelStretch stretch : modelStretches) {
            if (stretch.event.getEntity() == living && stretch.event.getRenderer() == renderer) {
                match = stretch;
                break;
            }
        }
        if (match == null) {
            return;
        }
        ModelStretch closed;
        do {
            closed = modelStretches.pop();
            restoreModel(closed);
        } while (closed != match);
    }

    /**
     * Forced mode empties the whole stack; otherwise only a run of cancelled entries at the top is
     * popped. After a forced pop of a scope that pushed a matrix, the stack is also brought back
     * to the depth recorded at frame start.
     */
    private void restoreModels(boolean forced) {
        if (modelStretches.isEmpty()) {
            return;
        }
        boolean popped = false;
        while (!modelStretches.isEmpty() && (forced || modelStretches.peek().event.isCanceled())) {
            ModelStretch stretch = modelStretches.pop();
            popped |= stretch.depth >= 0;
            restoreModel(stretch);
        }
        if (forced && popped && frameModelviewDepth >= 0) {
            popModelviewTo(frameModelviewDepth);
        }
    }

    /**
     * Unbinds before popping the matrix, and marks the program unbound so a second restore does
     * not unbind again.
     */
    private static void restoreModel(ModelStretch stretch) {
        if (stretch.program >= 0) {
            TidalShader.unbind(stretch.program);
            stretch.program = -1;
        }
        if (stretch.depth >= 0) {
            popModelviewTo(stretch.depth);
        }
    }

    /**
     * Pops until the stack is at depth; with a current depth of 5 and a target of 3 it pops twice,
     * and if already at or below the target it pops nothing.
     */
    private static void popModelviewTo(int depth) {
        int matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        try {
            int current = GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH);
            while (current-- > depth) {
                GL11.glPopMatrix();
            }
        } finally {
            GL11.glMatrixMode(matrixMode);
        }
    }

    @SubscribeEvent
    public void camera(EntityViewRenderEvent.CameraSetup event) {
        LaunchState state = local(event.getRenderPartialTicks(), true);
        if (state == null) {
            return;
        }
        if (event.getEntity() == spaceView) {
            // On the reveal camera the roll is replaced by a slow sway of up to 2 degrees, scaled
            // by revealBlend.
            event.setRoll((float) (Math.sin(age(state, event.getRenderPartialTicks()) * 0.008D)
                    * 2.0D * revealBlend));
            return;
        }
        if (event.getEntity() != Minecraft.func_71410_x().field_71439_g) {
            return;
        }
        double tide = deformation(state, event.getRenderPartialTicks());
        double age = age(state, event.getRenderPartialTicks());
        double blend = localStrength(state, event.getRenderPartialTicks());
        // On field_71439_g the roll gains up to 1.4 degrees from localStrength plus up to 5.5
        // degrees times the deformation, and the pitch gains up to 0.7 degrees times the
        // deformation, all as slow sine waves of the age.
        event.setRoll(event.getRoll() + (float) (blend * Math.sin(age * 0.009D) * 1.4D
                + tide * (5.0D * Math.sin(age * 0.025D) + 0.5D * Math.sin(age * 0.13D))));
        event.setPitch(event.getPitch() + (float) (tide * Math.sin(age * 0.035D) * 0.7D));
    }

    @SubscribeEvent
    public void fov(EntityViewRenderEvent.FOVModifier event) {
        LaunchState state = local(event.getRenderPartialTicks(), true);
        if (state == null) {
            return;
        }
        if (event.getEntity() == spaceView) {
            // The reveal camera's field of view blends towards 58 as revealBlend rises.
            event.setFOV((float) (event.getFOV() + (58.0F - event.getFOV()) * revealBlend));
            return;
        }
        if (event.getEntity() != Minecraft.func_71410_x().field_71439_g) {
            return;
        }
        double tide = deformation(state, event.getRenderPartialTicks());
        double blend = localStrength(state, event.getRenderPartialTicks());
        // The field of view narrows by up to 4 with strength and widens with deformation, then is
        // clamped to 30–110; for example 70 with strength 1 and deformation 0.5 gives about 75,
        // varying by 0.75.
        event.setFOV((float) Math.max(30.0D, Math.min(110.0D,
                event.getFOV() - blend * 4.0D
                        + tide * (18.0D + 1.5D * Math.sin(age(state, event.getRenderPartialTicks()) * 0.04D)))));
    }

    @SubscribeEvent
    public void fog(EntityViewRenderEvent.FogColors event) {
        // Uses placeCamera false, so fog still darkens while a launch is skipped or a screen is
        // open.
        LaunchState state = local(event.getRenderPartialTicks(), false);
        if (state == null) {
            return;
        }
        float strength = (float) localStrength(state, event.getRenderPartialTicks());
        // Each channel moves linearly towards a near-black blue; at strength 1 the fog is exactly
        // (0.008, 0.010, 0.025).
        event.setRed(event.getRed() * (1.0F - strength) + 0.008F * strength);
        event.setGreen(event.getGreen() * (1.0F - strength) + 0.010F * strength);
        event.setBlue(event.getBlue() * (1.0F - strength) + 0.025F * strength);
    }

    /**
     * Draws the space backdrop: a dark gradient quad over the whole screen, then the stars and
     * planet around the camera, each faded by localStrength. All GL state it changes is pushed
     * first and restored in the finally block.
     */
    void renderSpace(float partial) {
        LaunchState state = local(partial, false);
        if (state == null) {
            return;
        }
        double blend = localStrength(state, partial);
        int textureSlot = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glOrtho(-1.0D, 1.0D, -1.0D, 1.0D, -1.0D, 1.0D);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        try {
            untextured();
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // Depth range pinned to the far plane with LEQUAL and no depth writes, so the backdrop
            // shows only where nothing nearer has been drawn.
            GL11.glDepthRange(1.0D, 1.0D);
            GL11.glDepthMask(false);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            EffectMesh.vertex(buffer, -1.0D, -1.0D, 0.0D, 0x080915, (float) blend);
            EffectMesh.vertex(buffer, 1.0D, -1.0D, 0.0D, 0x080915, (float) blend);
            EffectMesh.vertex(buffer, 1.0D, 1.0D, 0.0D, 0x010107, (float) blend);
            EffectMesh.vertex(buffer, -1.0D, 1.0D, 0.0D, 0x010107, (float) blend);
            Tessellator.func_178181_a().func_78381_a();
            // Popping and pushing again restores the caller's projection and modelview for the
            // stars while keeping the stack balanced for the pops in finally.
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glPushMatrix();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glPushMatrix();
            Entity camera = Minecraft.func_71410_x().func_175606_aa();
            // The two translations cancel in x and z, leaving only a lift by the camera's
            // func_70047_e.
            GL11.glTranslated(-position(camera.field_70142_S, camera.field_70165_t, partial),
                    -position(camera.field_70137_T, camera.field_70163_u, partial),
                    -position(camera.field_70136_U, camera.field_70161_v, partial));
            GL11.glTranslated(position(camera.field_70142_S, camera.field_70165_t, partial),
                    position(camera.field_70137_T, camera.field_70163_u, partial) + camera.func_70047_e(),
                    position(camera.field_70136_U, camera.field_70161_v, partial));
            // Additive blending, so stars and planet brighten the backdrop rather than cover it.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            starfield(state, partial, blend);
            spacePlanet(age(state, partial), blend);
        } finally {
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(matrixMode);
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            GL13.glActiveTexture(textureSlot);
        }
    }

    private void starfield(LaunchState state, float partial, double blend) {
        double age = age(state, partial);
        // Star streaks appear only with films enabled, the launch not skipped and no camera swap;
        // they scale with the deformation times entry squared.
        double approach = LocalClientBridge.filmsEnabled && !skipped.contains(state.getLaunchId())
                && framePrevious == null ? deformation(state, partial) * Math.pow(entry(state, partial), 2.0D) : 0.0D;
        Entity player = Minecraft.func_71410_x().field_71439_g;
        double toHoleX = state.getTarget().getX() + 0.5D - position(player.field_70142_S, player.field_70165_t, partial);
        double toHoleY = AttackParameters.BLACKHOLE_CENTER_Y - position(player.field_70137_T, player.field_70163_u, partial)
                - player.func_70047_e();
        double toHoleZ = state.getTarget().getZ() + 0.5D - position(player.field_70136_U, player.field_70161_v, partial);
        // The sky sphere radius is 12 blocks per unit of field_151451_c, never below 32; for
        // example 8 gives 96.
        double radius = Math.max(32, Minecraft.func_71410_x().field_71474_y.field_151451_c * 12);
        nebula(radius, blend);
        drawStars(age, approach, toHoleX, toHoleY, toHoleZ, radius, blend);
    }

    /**
     * Draws an Earth model at a fixed offset from the sky centre, tilted 23 degrees and sized at
     * 15% of the sky radius, spinning with age; it is skipped when strength is below 0.001.
     */
    private static void spacePlanet(double age, double strength) {
        if (strength < 0.001D) {
            return;
        }
        double radius = Math.max(32, Minecraft.func_71410_x().field_71474_y.field_151451_c * 12);
        GL11.glPushMatrix();
        try {
            GL11.glTranslated(-radius * 0.34D, -radius * 0.23D, radius * 0.58D);
            GL11.glRotated(23.0D, 0.0D, 0.0D, 1.0D);
            CelestialModels.earth(radius * 0.15D, age * 0.12D, (float) strength);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * Draws a faint band of large smooth points from the stars near the plane y + 0.34x = 0, with
     * alpha falling quadratically to 0 at distance 0.24 from it; point smoothing stays on for
     * drawStars, which turns it off.
     */
    private void nebula(double radius, double blend) {
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        GL11.glEnable(GL11.GL_POINT_SMOOTH);
        GL11.glPointSize(18.0F);
        buffer.func_181668_a(GL11.GL_POINTS, DefaultVertexFormats.field_181706_f);
        for (double[] star : stars) {
            double band = Math.abs(star[1] + star[0] * 0.34D);
            if (band > 0.24D) {
                continue;
            }
            float alpha = (float) (blend * Math.pow(1.0D - band / 0.24D, 2.0D) * 0.032D * (0.4D + 0.6D * star[3]));
            EffectMesh.vertex(buffer, star[0] * radius, star[1] * radius, star[2] * radius,
                    star[3] < 0.6D ? 0x556F9C : 0x95736F, alpha);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Draws stars in three batches because point size is fixed per draw: brightness under 0.78 is
     * small, under 0.975 medium, the rest large. Alpha flickers by about ±3%, and stars with x <
     * -0.45 are bluish.
     */
    private void drawStars(double age, double approach, double toHoleX, double toHoleY, double toHoleZ,
            double radius, double blend) {
        double distance = Math.max(1.0D, Math.sqrt(toHoleX * toHoleX + toHoleY * toHoleY + toHoleZ * toHoleZ));
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        for (int size = 0; size < 3; size++) {
            GL11.glPointSize(size == 0 ? 1.15F : size == 1 ? 2.0F : 3.4F);
            buffer.func_181668_a(GL11.GL_POINTS, DefaultVertexFormats.field_181706_f);
            for (double[] star : stars) {
                int brightness = star[3] < 0.78D ? 0 : star[3] < 0.975D ? 1 : 2;
                if (brightness != size) {
                    continue;
                }
                float alpha = (float) (blend * (0.25D + 0.65D * star[3])
                        * (0.97D + 0.03D * Math.sin(age * 0.009D + star[3] * 30.0D)));
                EffectMesh.vertex(buffer, star[0] * radius, star[1] * radius, star[2] * radius,
                        star[0] < -0.45D ? 0xBACFFF : 0xFFF0DD, alpha);
            }
            Tessellator.func_178181_a().func_78381_a();
        }
        GL11.glDisable(GL11.GL_POINT_SMOOTH);
        // Streak lines are drawn only when approach is above 0.001.
        if (approach <= 0.001D) {
            return;
        }
        buffer.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        for (double[] star : stars) {
            // Removing the component along the star's own direction leaves the part of the hole
            // direction that is tangent to the sky, so each streak points across the sky towards
            // the hole; its length is approach times 0.01–0.04 by brightness.
            double alignment = (star[0] * toHoleX + star[1] * toHoleY + star[2] * toHoleZ) / distance;
            double trail = approach * (0.01D + star[3] * 0.03D);
            float alpha = (float) (blend * (0.20D + 0.20D * star[3])
                    * (0.88D + 0.12D * Math.sin(age * 0.018D + star[3] * 30.0D)));
            int color = star[3] < 0.2D ? 0x9FBAFF : 0xFFF0D9;
            EffectMesh.vertex(buffer, star[0] * radius, star[1] * radius, star[2] * radius, color, alpha);
            EffectMesh.vertex(buffer,
                    (star[0] + (toHoleX / distance - star[0] * alignment) * trail + 0.0015D) * radius,
                    (star[1] + (toHoleY / distance - star[1] * alignment) * trail) * radius,
                    (star[2] + (toHoleZ / distance - star[2] * alignment) * trail) * radius,
                    color, alpha * 0.35F);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Draws one launch's scene in world space: the recorded matter streams, then the hole mesh,
     * with the shadow flag dimming the streams to 45%. Nothing is drawn for inactive launches or
     * zero visibility.
     */
    void renderWorld(LaunchState state, double age, Entity camera, float partial, boolean shadow) {
        if (!active(state, age)) {
            return;
        }
        float alpha = (float) BlackholeVisualMath.visibility(age);
        if (alpha <= 0.0F) {
            return;
        }
        matterStreams(state, age, alpha * (shadow ? 0.45F : 1.0F));
        double centerX = state.getTarget().getX() + 0.5D;
        double centerY = AttackParameters.BLACKHOLE_CENTER_Y;
        double centerZ = state.getTarget().getZ() + 0.5D;
        double eyeX = position(camera.field_70142_S, camera.field_70165_t, partial);
        double eyeY = position(camera.field_70137_T, camera.field_70163_u, partial) + camera.func_70047_e();
        double eyeZ = position(camera.field_70136_U, camera.field_70161_v, partial);
        double eyeDistance = Math.sqrt((eyeX - centerX) * (eyeX - centerX)
                + (eyeY - centerY) * (eyeY - centerY) + (eyeZ - centerZ) * (eyeZ - centerZ));
        // The draw distance is 32 blocks per unit of field_151451_c minus 24, at least 48.
        double renderDistance = Math.max(48, Minecraft.func_71410_x().field_71474_y.field_151451_c * 32 - 24);
        // Scaling about the eye pulls the mesh closer without changing its apparent size; for
        // example a draw distance of 360 and an eye distance of 216 give 360 / 720 = 0.5, so the
        // mesh is drawn at half size and half distance.
        double inViewScale = Math.min(1.0D, renderDistance / (eyeDistance + 504.0D));
        double radius = BlackholeVisualMath.horizonRadius(age, AttackParameters.BLACKHOLE_HORIZON_RADIUS);
        GL11.glPushMatrix();
        try {
            GL11.glTranslated(eyeX, eyeY, eyeZ);
            GL11.glScaled(inViewScale, inViewScale, inViewScale);
            GL11.glTranslated(centerX - eyeX, centerY - eyeY, centerZ - eyeZ);
            celestialMesh(radius, age, state.getSeed(), alpha, eyeX - centerX, eyeY - centerY, eyeZ - centerZ, shadow);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * Draws up to 64 streams belonging to this launch, each as three strands of 24 line segments
     * spiralling from the tether tip to a ring near the centre, at most 30% of the horizon radius.
     * Easing with 1 − (1 − u)^1.6 pulls most of the inward motion forward (u 0.5 gives about
     * 0.67), and alpha fades to 0 at the inner end.
     */
    private void matterStreams(LaunchState state, double age, float alpha) {
        if (streams.isEmpty()) {
            return;
        }
        double centerX = state.getTarget().getX() + 0.5D;
        double centerY = AttackParameters.BLACKHOLE_CENTER_Y;
        double centerZ = state.getTarget().getZ() + 0.5D;
        double horizon = BlackholeVisualMath.horizonRadius(age, AttackParameters.BLACKHOLE_HORIZON_RADIUS);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        int drawn = 0;
        for (Stream stream : streams.values()) {
            double amount = alpha * (0.2D * stream.tide + 0.8D * stream.torn);
            // Short-circuiting means drawn counts only streams that pass the launch and alpha
            // checks, so the cap is 64 drawn streams.
            if (stream.state != state || amount < 0.01D || drawn++ >= 64) {
                continue;
            }
            double handleX = stream.x + stream.ax * stream.tip;
            double handleY = stream.y + stream.ay * stream.tip;
            double handleZ = stream.z + stream.az * stream.tip;
            double source = Math.max(1.0D, Math.hypot(handleX - centerX, handleZ - centerZ));
            double baseAngle = Math.atan2(handleZ - centerZ, handleX - centerX);
            double depth = Math.min(source * 0.35D, horizon * 0.3D);
            for (int strand = 0; strand < 3; strand++) {
                // The low bits of the seed vary the turn count and phase per entity, so streams
                // from different entities do not line up.
                double turns = 1.1D + strand * 0.35D + (stream.seed & 7) * 0.05D;
                double spread = (strand - 1) * 0.05D;
                double phase = strand * 2.1D + (stream.seed & 31);
                double previousX = handleX;
                double previousY = handleY;
                double previousZ = handleZ;
                float previousAlpha = (float) (amount * (0.55D + 0.45D * Math.sin(phase - age * 0.5D)));
                int previousColor = plasmaColor(0.30D, 0.0D);
                for (int seg = 1; seg <= 24; seg++) {
                    double u = seg / 24.0D;
                    double nonlinear = 1.0D - Math.pow(1.0D - u, 1.6D);
                    double ring = source + (depth - source) * nonlinear;
                    double sweep = baseAngle + (turns + spread) * u;
                    double nextX = centerX + Math.cos(sweep) * ring;
                    double nextZ = centerZ + Math.sin(sweep) * ring;
                    double nextY = handleY + (centerY - handleY) * nonlinear;
                    float segAlpha = (float) (amount * (0.55D + 0.45D * Math.sin(u * 26.0D + phase - age * 0.5D))
                            * Math.pow(1.0D - u, 0.7D));
                    int color = plasmaColor(0.30D + 0.65D * u, 0.0D);
                    EffectMesh.vertex(buffer, previousX, previousY, previousZ, previousColor, previousAlpha);
                    EffectMesh.vertex(buffer, nextX, nextY, nextZ, color, segAlpha);
                    previousX = nextX;
                    previousY = nextY;
                    previousZ = nextZ;
                    previousAlpha = segAlpha;
                    previousColor = color;
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Picks the visible launch with the highest lens strength times visibility, then draws the
     * full-screen lens for it with SpacetimeLens. The modelview matrix is read once, only after a
     * candidate is found, and the projection matrix only after a winner is chosen.
     */
    void renderLens(float partial) {
        Minecraft minecraft = Minecraft.func_71410_x();
        Entity camera = minecraft.func_175606_aa();
        if (minecraft.field_71441_e == null || camera == null) {
            return;
        }
        double cameraX = position(camera.field_70142_S, camera.field_70165_t, partial);
        double cameraY = position(camera.field_70137_T, camera.field_70163_u, partial);
        double cameraZ = position(camera.field_70136_U, camera.field_70161_v, partial);
        boolean viewRead = false;
        double[] strongest = null;
        double[] strongestAngles = null;
        double strongestBlend = 0.0D;
        double strongestScore = 0.0D;
        double strongestAge = 0.0D;
        for (LaunchState state : bridge.launches.values()) {
            double age = age(state, partial);
            if (!active(state, age)) {
                continue;
            }
            // Both shaders are warmed up for every active launch, even when its visibility is too
            // low to draw.
            SpacetimeLens.warmUp();
            TidalShader.warmUp();
            double blend = BlackholeVisualMath.visibility(age);
            if (blend <= 0.001D) {
                continue;
            }
            if (!viewRead) {
                viewRead = true;
                lensMatrix.clear();
                GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, lensMatrix);
                for (int i = 0; i < view.length; i++) {
                    view[i] = lensMatrix.get(i);
                }
            }
            double[] centerInView = eye(view,
                    state.getTarget().getX() + 0.5D - cameraX,
                    AttackParameters.BLACKHOLE_CENTER_Y - cameraY,
                    state.getTarget().getZ() + 0.5D - cameraZ, 1.0D);
            double[] angles = BlackholeVisualMath.lensAngles(length(centerInView),
                    BlackholeVisualMath.horizonRadius(age, AttackParameters.BLACKHOLE_HORIZON_RADIUS));
            double candidateScore = angles[1] * blend;
            if (candidateScore > strongestScore) {
                strongest = centerInView;
                strongestAngles = angles;
                strongestBlend = blend;
                strongestScore = candidateScore;
                strongestAge = age;
            }
        }
        if (strongest == null) {
            return;
        }
        lensMatrix.clear();
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, lensMatrix);
        lensMatrix.get(lensProjection);
        double[] toHole = normalized(strongest);
        // World (0, -DISK_COS, -DISK_SIN) is the negated normal of the tilted disk drawn by
        // diskVertex, moved into eye space; its dot with the hole direction sets one lens term.
        double[] diskPlane = normalized(eye(view, 0.0D, -BlackholeVisualMath.DISK_COS, -BlackholeVisualMath.DISK_SIN, 0.0D));
        double[] ripple = BlackholeVisualMath.ripple(strongestAge);
        // -strongest[2] is the hole's depth in front of the camera, since OpenGL eye space looks
        // down negative z.
        SpacetimeLens.render(lensProjection, toHole, strongestAngles[0], strongestAngles[1],
                -0.35D * dot(diskPlane, toHole), strongestBlend, -strongest[2], strongestAngles[2],
                ripple[0] * strongestBlend, strongestAngles[0] + ripple[1]);
    }

    /**
     * Draws the horizon sphere, accretion disk, lens ring and strands around the local origin,
     * with all GL attributes pushed and restored. The horizon is skipped in the shadow pass and
     * when its opacity is 0; depth writes turn on for it only at 0.99 opacity or more, so a
     * translucent horizon does not hide the disk behind it.
     */
    private static void celestialMesh(double radius, double age, long seed, float alpha,
            double cameraX, double cameraY, double cameraZ, boolean shadow) {
        double cameraDistance = Math.sqrt(cameraX * cameraX + cameraY * cameraY + cameraZ * cameraZ);
        float horizonAlpha = alpha * (float) BlackholeVisualMath.horizonOpacity(cameraDistance, radius);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            if (horizonAlpha > 0.0F && !shadow) {
                GL11.glEnable(GL11.GL_CULL_FACE);
                GL11.glCullFace(GL11.GL_BACK);
                GL11.glFrontFace(GL11.GL_CCW);
                GL11.glDepthMask(horizonAlpha >= 0.99F);
                horizon(radius, horizonAlpha);
            }
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(false);
            double[] diskView = BlackholeVisualMath.diskView(cameraX, cameraY, cameraZ);
            disk(radius, age, seed, alpha * (shadow ? 0.32F : 1.0F), diskView[0], diskView[2]);
            double projectedLens = BlackholeVisualMath.lensRadius(cameraDistance, radius);
            // With the camera inside the horizon radius, the lens ring radius is capped at half
            // the camera distance.
            if (cameraDistance <= radius) {
                projectedLens = Math.min(projectedLens, cameraDistance * 0.5D);
            }
            lens(projectedLens, cameraX, cameraY, cameraZ, age, alpha * (shadow ? 0.38F : 1.0F));
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            strands(radius, age, seed, alpha * (shadow ? 0.08F : 0.22F));
        } finally {
            GL11.glPopAttrib();
        }
    }

    /**
     * Black sphere of 32 latitude by 64 longitude quads; sphereVertex maps latitude 0–32 to polar
     * angle 0–π, with y as the pole axis.
     */
    private static void horizon(double radius, float alpha) {
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int latitude = 0; latitude < 32; latitude++) {
            for (int longitude = 0; longitude < 64; longitude++) {
                sphereVertex(buffer, radius, latitude, longitude, alpha);
                sphereVertex(buffer, radius, latitude, longitude + 1, alpha);
                sphereVertex(buffer, radius, latitude + 1, longitude + 1, alpha);
                sphereVertex(buffer, radius, latitude + 1, longitude, alpha);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    private static void sphereVertex(BufferBuilder buffer, double radius, int latitude, int longitude,
            float alpha) {
        double azimuth = longitude * TAU / 64.0D;
        double polar = latitude * Math.PI / 32.0D;
        EffectMesh.vertex(buffer, Math.cos(azimuth) * Math.sin(polar) * radius, Math.cos(polar) * radius,
                Math.sin(azimuth) * Math.sin(polar) * radius, 0x000000, alpha);
    }

    /**
     * Two layers of 32 rings by 192 segments, placed slightly above and below the mid-plane by
     * side, for 12,288 quads in one draw.
     */
    private static void disk(double radius, double age, long seed, float alpha, double cameraX, double cameraZ) {
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int rawSide = -1; rawSide <= 1; rawSide += 2) {
            for (int ring = 0; ring < 32; ring++) {
                for (int segment = 0; segment < 192; segment++) {
                    diskVertex(buffer, radius, ring, segment, age, seed, alpha, rawSide, cameraX, cameraZ);
                    diskVertex(buffer, radius, ring + 1, segment, age, seed, alpha, rawSide, cameraX, cameraZ);
                    diskVertex(buffer, radius, ring + 1, segment + 1, age, seed, alpha, rawSide, cameraX, cameraZ);
                    diskVertex(buffer, radius, ring, segment + 1, age, seed, alpha, rawSide, cameraX, cameraZ);
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * The ring fraction u runs 0–1 and places the radius from 1.10 to 4.45 horizon radii. The
     * swirl has 17 arms that turn more slowly further out, divided by (1 + 3.35u)^1.5. Recession
     * is the dot of the orbit tangent (-sin, cos) with diskView's x and z, so one side brightens;
     * doppler spans 0.36–1.0 when recession lies in [-1, 1].
     */
    private static void diskVertex(BufferBuilder buffer, double radius, int ring, int segment,
            double age, long seed, float alpha, int side, double cameraX, double cameraZ) {
        double u = ring / 32.0D;
        double angle = segment * TAU / 192.0D;
        double sine = DISK_SEGMENT_SINES[segment];
        double cosine = DISK_SEGMENT_COSINES[segment];
        double distance = radius * (1.10D + u * 3.35D);
        double sweep = angle * 17.0D - age * (0.07D / Math.pow(1.0D + u * 3.35D, 1.5D))
                + (seed & 1023L) * 0.01D;
        double turbulence = Math.sin(sweep + u * 172.0D + Math.sin(angle * 7.0D - age * 0.012D) * 1.8D);
        double grain = 0.62D + 0.22D * turbulence + 0.16D * Math.sin(u * 290.0D - sweep * 2.3D);
        double heat = BlackholeVisualMath.diskHeat(u);
        double recession = (-sine * cameraX) + cosine * cameraZ;
        double doppler = 0.68D + 0.32D * recession;
        // Alpha fades in over the first 4% of u and out from u 0.55 to 1, and the vertical
        // thickness flattens over the same outer range.
        double innerFade = BlackholeVisualMath.smooth(u / 0.04D);
        double outerFade = 1.0D - BlackholeVisualMath.smooth((u - 0.55D) / 0.45D);
        int color = plasmaColor(heat, recession);
        double orbitalX = cosine * distance;
        double orbitalY = radius * (side * 0.016D + turbulence * 0.006D * (1.0D + u));
        double orbitalZ = sine * distance;
        orbitalY *= 1.0D - BlackholeVisualMath.smooth((u - 0.55D) / 0.45D);
        // Rotates the flat disk about the x axis by the DISK_COS and DISK_SIN tilt.
        double renderedY = orbitalY * BlackholeVisualMath.DISK_COS - orbitalZ * BlackholeVisualMath.DISK_SIN;
        double renderedZ = orbitalY * BlackholeVisualMath.DISK_SIN + orbitalZ * BlackholeVisualMath.DISK_COS;
        EffectMesh.vertex(buffer, orbitalX, renderedY, renderedZ, color,
                alpha * (float) (innerFade * outerFade * (doppler * grain) * (0.95D - u * 0.62D)));
    }

    /**
     * Temperature drives a red-to-white ramp, and a positive recession adds up to 12 blue; each
     * channel is capped at 255 before packing. With whiteHot 1, temperature 1 and recession 1,
     * green is 55 + 120 + 80 = 255 and blue 14 + 63 + 166 + 12 = 255.
     */
    private static int plasmaColor(double temperature, double recession) {
        double whiteHot = BlackholeVisualMath.smooth((temperature - 0.42D) / 0.48D);
        int red = (int) (166.0D + 89.0D * BlackholeVisualMath.smooth(temperature * 2.0D));
        int green = (int) (55.0D + 120.0D * temperature + 80.0D * whiteHot);
        int blue = (int) (14.0D + 63.0D * temperature + 166.0D * whiteHot + Math.max(0.0D, recession) * 12.0D);
        return Math.min(255, red) << 16 | Math.min(255, green) << 8 | Math.min(255, blue);
    }

    /**
     * Draws a glowing ring on the sphere's silhouette as seen from the camera: for radius r at
     * distance d the tangent circle has radius r√(1 − (r/d)²) and sits r²/d towards the camera.
     * For example r 3 and d 5 give ratio 0.6, circle radius 2.4 and offset 1.8. The ratio cap of
     * 0.999 keeps the square root real with the camera inside.
     */
    private static void lens(double radius, double cameraX, double cameraY, double cameraZ, double age, float alpha) {
        double cameraDistance = Math.max(0.001D, Math.sqrt(cameraX * cameraX + cameraY * cameraY + cameraZ * cameraZ));
        double forwardX = cameraX / cameraDistance;
        double forwardY = cameraY / cameraDistance;
        double forwardZ = cameraZ / cameraDistance;
        double[] basis = BlackholeVisualMath.lensBasis(forwardX, forwardY, forwardZ);
        double rightX = basis[0];
        double rightY = basis[1];
        double rightZ = basis[2];
        double upX = basis[3];
        double upY = basis[4];
        double upZ = basis[5];
        double inclination = basis[6];
        double silhouetteRatio = Math.min(0.999D, radius / cameraDistance);
        double silhouetteRadius = radius * Math.sqrt(1.0D - silhouetteRatio * silhouetteRatio);
        double silhouetteDepth = radius * silhouetteRatio;
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        int radialSegments = 24;
        for (int ring = 0; ring < radialSegments; ring++) {
            for (int segment = 0; segment < 192; segment++) {
                lensVertex(buffer, silhouetteRadius, silhouetteDepth, ring, segment, rightX, rightY, rightZ,
                        upX, upY, upZ, forwardX, forwardY, forwardZ, inclination, age, alpha);
                lensVertex(buffer, silhouetteRadius, silhouetteDepth, ring + 1, segment, rightX, rightY, rightZ,
                        upX, upY, upZ, forwardX, forwardY, forwardZ, inclination, age, alpha);
                lensVertex(buffer, silhouetteRadius, silhouetteDepth, ring + 1, segment + 1, rightX, rightY, rightZ,
                        upX, upY, upZ, forwardX, forwardY, forwardZ, inclination, age, alpha);
                lensVertex(buffer, silhouetteRadius, silhouetteDepth, ring, segment + 1, rightX, rightY, rightZ,
                        upX, upY, upZ, forwardX, forwardY, forwardZ, inclination, age, alpha);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Ring u spans 1.012–1.912 silhouette radii. A sharp glow hugs the inner edge (e^(-1500u²) is
     * about 0.074 by the second ring), and a band peaks at u 0.12. The arc brightens towards the
     * top and bottom, scaled by inclination; the lower half is dimmed by up to 28%, and intensity
     * is capped at 1.
     */
    private static void lensVertex(BufferBuilder buffer, double radius, double silhouetteDepth,
            int ring, int segment, double rightX, double rightY, double rightZ, double upX, double upY,
            double upZ, double forwardX, double forwardY, double forwardZ, double inclination,
            double age, float alpha) {
        double u = ring / 24.0D;
        double angle = segment * TAU / 192.0D;
        double sine = DISK_SEGMENT_SINES[segment];
        double cosine = DISK_SEGMENT_COSINES[segment];
        double verticalSeam = Math.abs(sine);
        double orbit = radius * (1.012D + u * 0.90D);
        double localRight = cosine * orbit;
        double localUp = sine * orbit;
        double orbitalPull = Math.exp(-u * u * 1500.0D);
        double diskRing = Math.exp(-Math.pow((u - 0.12D) / 0.085D, 2.0D));
        double arc = inclination * Math.pow(verticalSeam, 1.5D)
                * (0.14D * Math.pow(1.0D - u, 3.0D) + 1.35D * diskRing);
        double weave = 0.72D + 0.18D * Math.sin(u * 170.0D + angle * 13.0D - age * 0.032D)
                + 0.10D * Math.sin(u * 310.0D - angle * 9.0D + age * 0.015D);
        double recession = cosine * inclination;
        double doppler = 0.75D + 0.25D * recession;
        int color = plasmaColor(1.0D - u * 0.65D, recession);
        double front = sine < 0.0D ? 1.0D - 0.28D * inclination : 1.0D;
        float intensity = (float) Math.min(1.0D, (orbitalPull * 0.90D + arc * weave) * doppler * front);
        EffectMesh.vertex(buffer, rightX * localRight + upX * localUp + forwardX * silhouetteDepth,
                rightY * localRight + upY * localUp + forwardY * silhouetteDepth,
                rightZ * localRight + upZ * localUp + forwardZ * silhouetteDepth, color, alpha * intensity);
    }

    /**
     * 40 strands each cycle through lifetime 0–1 every 250 ticks, offset by the golden-ratio
     * fraction, and spread in angle by the golden angle. Each one falls from 6.40 to 1.30 horizon
     * radii over its life; alpha sin(lifetime·π) is 0 at both ends, so the restart is invisible.
     */
    private static void strands(double radius, double age, long seed, float alpha) {
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        for (int index = 0; index < 40; index++) {
            double lifetime = (age * 0.004D + index * 0.61803398875D) % 1.0D;
            double angle = index * 2.399963D + age * 0.018D + (seed & 255L) * 0.01D;
            double startRadius = radius * (1.30D + (1.0D - lifetime) * 5.10D);
            double tilt = Math.sin(index * 7.1D) * radius * (1.0D - lifetime) * 1.8D;
            for (int step = 0; step < 14; step++) {
                for (int end = 0; end < 2; end++) {
                    double u = (step + end) / 14.0D;
                    double theta = angle - u * (0.18D + lifetime * 0.65D);
                    double r = startRadius + u * radius * (0.20D + lifetime * 0.90D);
                    float strandAlpha = alpha * (float) (Math.sin(lifetime * Math.PI) * (1.0D - u) * 0.65D);
                    EffectMesh.vertex(buffer, Math.cos(theta) * r, tilt + u * tilt * 0.3D, Math.sin(theta) * r,
                            (index % 4 == 0) ? 0xBFCFFF : GOLD, strandAlpha);
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Adds cinema bars and, when the deformation is strong enough, a dark vignette and spiral
     * streaks over the screen; it runs only after the full HUD, in first person (field_74320_O 0)
     * and for a local launch with placeCamera true.
     */
    @SubscribeEvent
    public void tunnel(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }
        LaunchState state = local(event.getPartialTicks(), true);
        Minecraft minecraft = Minecraft.func_71410_x();
        if (state == null || minecraft.field_71474_y.field_74320_O != 0) {
            return;
        }
        double blend = localStrength(state, event.getPartialTicks());
        // The vignette and streaks are off while the reveal camera is swapped in, though the bars
        // still show.
        double tide = framePrevious == null ? deformation(state, event.getPartialTicks()) * entry(state, event.getPartialTicks()) : 0.0D;
        if (blend <= 0.001D) {
            return;
        }
        double age = age(state, event.getPartialTicks());
        double width = event.getResolution().func_78326_a();
        double height = event.getResolution().func_78328_b();
        int textureSlot = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        try {
            untextured();
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            // Each bar is 5.5% of the scaled height times strength; at height 240 and full
            // strength that is 13.2 units.
            double cinemaBar = height * 0.055D * blend;
            buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            for (int side = 0; side < 2; side++) {
                double top = side == 0 ? 0.0D : height - cinemaBar;
                EffectMesh.vertex(buffer, 0.0D, top, 0.0D, 0x000000, 1.0F);
                EffectMesh.vertex(buffer, width, top, 0.0D, 0x000000, 1.0F);
                EffectMesh.vertex(buffer, width, top + cinemaBar, 0.0D, 0x000000, 1.0F);
                EffectMesh.vertex(buffer, 0.0D, top + cinemaBar, 0.0D, 0x000000, 1.0F);
            }
            Tessellator.func_178181_a().func_78381_a();
            // Returning here still runs the finally block, so the pushed attributes and texture
            // unit are restored.
            if (tide <= 0.001D) {
                return;
            }
            buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            // 96 quads run from a transparent inner ellipse at 0.32 to an edge at 1.50 with alpha
            // of 0.68 times tide, darkening the edges of the screen.
            for (int segment = 0; segment < 96; segment++) {
                double startAngle = segment * TAU / 96.0D;
                double endAngle = (segment + 1) * TAU / 96.0D;
                screenVertex(buffer, width, height, startAngle, 0.32D, 0x080312, 0.0F);
                screenVertex(buffer, width, height, endAngle, 0.32D, 0x080312, 0.0F);
                screenVertex(buffer, width, height, endAngle, 1.50D, 0x020207, (float) (tide * 0.68D));
                screenVertex(buffer, width, height, startAngle, 1.50D, 0x020207, (float) (tide * 0.68D));
            }
            Tessellator.func_178181_a().func_78381_a();
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            buffer.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
            // 40 streaks cycle every 1 / 0.009 ≈ 111 ticks, moving outwards from the middle, and
            // curl and lengthen as tide grows.
            for (int index = 0; index < 40; index++) {
                double lifetime = (age * 0.009D + index * 0.61803398875D) % 1.0D;
                double angle = index * 2.399963D + age * 0.004D;
                double startRadius = 0.12D + lifetime * 1.3D;
                float streakAlpha = (float) (tide * Math.sin(lifetime * Math.PI) * 0.16D);
                for (int step = 0; step < 8; step++) {
                    double progress = step / 8.0D;
                    int color = index % 3 == 0 ? GOLD : 0xA9BFFF;
                    screenVertex(buffer, width, height, angle + progress * tide * 0.4D,
                            startRadius + progress * (0.10D + tide * 0.55D), color,
                            streakAlpha * (float) (1.0D - progress));
                    double next = (step + 1) / 8.0D;
                    screenVertex(buffer, width, height, angle + next * tide * 0.4D,
                            startRadius + next * (0.10D + tide * 0.55D), color,
                            streakAlpha * (float) (1.0D - next));
                }
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            GL13.glActiveTexture(textureSlot);
        }
    }

    /**
     * Point on an ellipse around the screen centre with half-axes of 0.55 of the width and 0.70 of
     * the height times vignette; angle 0 with vignette 1 lands at 1.05 of the width, just off the
     * right edge.
     */
    private static void screenVertex(BufferBuilder buffer, double width, double height, double angle,
            double vignette, int rgb, float alpha) {
        EffectMesh.vertex(buffer, width * 0.5D + Math.cos(angle) * width * 0.55D * vignette,
                height * 0.5D + Math.sin(angle) * height * 0.70D * vignette, 0.0D, rgb, alpha);
    }

    /**
     * Turns off texturing on units 1 and 0, leaving unit 0 active, and sets plain blended
     * smooth-shaded drawing; callers push attributes first so that all of this is undone.
     */
    private static void untextured() {
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_FOG);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glLineWidth(1.5F);
    }

    /**
     * Bare entity used only as a view entity, with empty data and NBT hooks; func_70047_e returns
     * 0, so the positions spaceCamera sets, which already include the player's eye height, are
     * used as the eye point.
     */
    private static final class SpaceView extends Entity {
        SpaceView(World world) {
            super(world);
            func_70105_a(0.1F, 0.1F);
        }

        @Override
        protected void func_70088_a() {
        }

        @Override
        protected void func_70037_a(NBTTagCompound compound) {
        }

        @Override
        protected void func_70014_b(NBTTagCompound compound) {
        }

        @Override
        public float func_70047_e() {
            return 0.0F;
        }
    }

    static {
        // Index 192 repeats the full-turn angle, so segment + 1 never runs past the table.
        for (int index = 0; index <= 192; index++) {
            double angle = TAU * index / 192.0D;
            DISK_SEGMENT_SINES[index] = Math.sin(angle);
            DISK_SEGMENT_COSINES[index] = Math.cos(angle);
        }
    }
}
