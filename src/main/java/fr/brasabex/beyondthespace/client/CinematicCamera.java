/*
 * Flies a private camera entity along scripted paths while a launch cinema screen is open, and
 * changes client render settings only for the frames it draws. The constructor records the
 * player's starting eye point and registers on the Forge event bus. At the start of each render
 * tick, frame() picks a pose routine by cinema type; that routine places and aims View, saves the
 * current settings, then swaps View in as the render view. The camera, FOV and fog handlers then
 * apply roll, field of view, depth range and fog to that view. At the end of the tick
 * restoreFrame() puts every saved value back, and close() must be called to unregister and
 * restore.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderBlockOverlayEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Launch camera actor and client frame overrides for cinematic displays. */
final class CinematicCamera {

    /**
     * Looked up once by either of two names and then read and written by reflection, because the
     * render distance lives in a non-public field of the renderer.
     */
    private static final Field FAR_PLANE =
        ReflectionHelper.findField(EntityRenderer.class, "farPlaneDistance", "field_78530_s");

    /**
     * The same client instance is used by every handler, and all of them run on the render thread.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final GuiScreen cinema;
    private final LaunchState launch;
    private final Entity player;
    private final View view;
    /**
     * Eye position of the player when the camera was built, 1.6 above the feet; the path layouts
     * are measured from this point.
     */
    private final double originX;
    private final double originY;
    private final double originZ;

    /**
     * Render-view entity saved at the start of a frame. It is non-null only between a pose routine
     * and the END restore, and entities() uses that as its "camera active" test.
     */
    private Entity framePrevious;
    private int frameThirdPerson;
    /**
     * Each boxed field holds a value saved before an override; null means nothing was changed this
     * frame, so restoreFrame() skips it.
     */
    private Float frameFarPlane;
    private Boolean frameOcclusion;
    private Integer frameClouds;
    private Integer frameFogMode;
    private double terrainContext = -1.0;
    /**
     * Roll and FOV from the latest pose; camera(), fov() and project() read them, so all three
     * agree on the same frame.
     */
    private double roll;
    private double fov = 60.0;
    private RailgunCameraPath.Layout railgunLayout;
    private AsteroidPullerCamera.Layout asteroidLayout;
    private CarrierFlight.Plan asteroidPlan;
    private double[] supernovaOffset;
    /**
     * NaN until the first inversion frame fixes the heading, after which it stays constant for the
     * whole cinema.
     */
    private double inversionHeading = Double.NaN;

    /**
     * Must run while a player and world exist, since it reads both; the View is tied to the world
     * current at this moment.
     */
    CinematicCamera(GuiScreen cinema, LaunchState launch) {
        this.cinema = cinema;
        this.launch = launch;
        this.player = mc.field_71439_g;
        this.originX = mc.field_71439_g.field_70165_t;
        this.originY = mc.field_71439_g.field_70163_u + 1.6D;
        this.originZ = mc.field_71439_g.field_70161_v;
        this.view = new View(mc.field_71441_e);
        MinecraftForge.EVENT_BUS.register(this);
    }

    /**
     * Unregisters first so no later event re-applies an override, then restores anything still
     * saved. func_72712_a on mc.field_71438_f is called only when the world has not changed since
     * the camera was built.
     */
    void close() {
        MinecraftForge.EVENT_BUS.unregister(this);
        restoreFrame();
        if (mc.field_71441_e == view.field_70170_p) mc.field_71438_f.func_72712_a();
    }

    /**
     * Undoes overrides in a fixed order and clears each slot. The render view goes back to
     * framePrevious only if the world and player are unchanged and framePrevious.field_70128_L is
     * false; otherwise it goes back to the current player.
     */
    private void restoreFrame() {
        if (frameFogMode != null) {
            // Saved values are raw GL constants, so they are mapped back to enum values; anything
            // that is neither EXP nor EXP2 becomes LINEAR.
            GlStateManager.func_187430_a(frameFogMode == GL11.GL_EXP
                ? GlStateManager.FogMode.EXP
                : frameFogMode == GL11.GL_EXP2 ? GlStateManager.FogMode.EXP2 : GlStateManager.FogMode.LINEAR);
            frameFogMode = null;
        }
        if (frameClouds != null) {
            mc.field_71474_y.field_74345_l = frameClouds;
            frameClouds = null;
        }
        if (frameOcclusion != null) {
            mc.field_175612_E = frameOcclusion;
            frameOcclusion = null;
        }
        if (frameFarPlane != null) {
            setFarPlane(frameFarPlane);
            frameFarPlane = null;
        }
        if (framePrevious == null) return;
        if (mc.func_175606_aa() == view) {
            mc.func_175607_a(mc.field_71441_e == view.field_70170_p
                && mc.field_71439_g == player && !framePrevious.field_70128_L
                    ? framePrevious : mc.field_71439_g);
        }
        mc.field_71474_y.field_74320_O = frameThirdPerson;
        framePrevious = null;
    }

    /** Projects coordinates given relative to the block target onto the screen. */
    double[] project(double x, double y, double z, double width, double height) {
        // Uses the yaw convention the pose routines write, where yaw 0 faces +z. Points within 0.1
        // of the eye plane or behind it give null. Example: fov 60 gives tan(30°) ≈ 0.577, so with
        // height 480 the scale is about 415.7, and a point whose right offset equals its depth
        // lands 415.7 px right of center.
        double yaw = Math.toRadians(view.field_70177_z);
        double pitch = Math.toRadians(view.field_70125_A);
        // Input coordinates are offsets from the target anchor, which is the block center raised
        // 1.1, the same anchor every pose routine uses.
        double dx = launch.getTarget().getX() + .5D + x - view.field_70165_t;
        double dy = launch.getTarget().getY() + 1.1D + y - view.field_70163_u;
        double dz = launch.getTarget().getZ() + .5D + z - view.field_70161_v;
        double forward = -Math.sin(yaw) * dx + Math.cos(yaw) * dz;
        double depth = Math.cos(pitch) * forward - Math.sin(pitch) * dy;
        if (depth <= .1D) return null;
        double screenRight = -Math.cos(yaw) * dx - Math.sin(yaw) * dz;
        double screenUp = Math.sin(pitch) * forward + Math.cos(pitch) * dy;
        // Roll turns the screen axes by the same angle camera() passes to setRoll, so projected
        // points stay on rolled geometry.
        double tilt = Math.toRadians(roll);
        double rolledRight = screenRight * Math.cos(tilt) - screenUp * Math.sin(tilt);
        double rolledUp = screenRight * Math.sin(tilt) + screenUp * Math.cos(tilt);
        double scale = height / (2D * Math.tan(Math.toRadians(fov) / 2D));
        return new double[] {
            width * .5D + rolledRight / depth * scale,
            height * .5D - rolledUp / depth * scale
        };
    }

    /**
     * Inverse of the anchor offset in project(): the camera eye given relative to the target
     * anchor.
     */
    double[] eyeLocal() {
        return new double[] {
            view.field_70165_t - launch.getTarget().getX() - .5D,
            view.field_70163_u - launch.getTarget().getY() - 1.1D,
            view.field_70161_v - launch.getTarget().getZ() - .5D
        };
    }

    double fov() { return fov; }

    /**
     * START sets up a frame and END always restores it, even when setup was skipped, because
     * restoreFrame() ignores empty slots.
     */
    @SubscribeEvent
    public void frame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            restoreFrame();
            return;
        }
        // Nothing is overridden unless this cinema is the open screen and the world is still the
        // View's world.
        if (mc.field_71462_r != cinema || mc.field_71441_e != view.field_70170_p) return;
        // A different player entity means the session changed, so the screen is closed instead of
        // driving the camera.
        if (mc.field_71439_g != player) {
            mc.func_147108_a(null);
            return;
        }
        if (cinema instanceof SupernovaCinema) {
            double time = ((SupernovaCinema) cinema).age(event.renderTickTime);
            // During space shots the world camera is not used at all; the render view stays as it
            // is and terrainContext drops back to -1.
            if (SupernovaVisuals.isSpaceShot(time)) {
                terrainContext = -1;
                return;
            }
            supernovaFrame(time);
            return;
        }
        if (cinema instanceof GravityInversionCinema) {
            inversionFrame(((GravityInversionCinema) cinema).age(event.renderTickTime),
                event.renderTickTime);
            return;
        }
        if (cinema instanceof AsteroidPullerCinema) {
            double time = ((AsteroidPullerCinema) cinema).age(event.renderTickTime);
            if (AsteroidPullerCamera.isSpaceShot(time)) {
                terrainContext = -1;
                return;
            }
            asteroidFrame(time);
            return;
        }
        // Any cinema not matched above must be a RailgunCinema, or this cast throws.
        railgunFrame(((RailgunCinema) cinema).age(event.renderTickTime));
    }

    private void railgunFrame(double time) {
        BlockTarget target = launch.getTarget();
        double targetX = target.getX() + .5D;
        double targetY = target.getY() + 1.1D;
        double targetZ = target.getZ() + .5D;
        // The layout is computed once, from the player's start relative to the anchor and the
        // player's yaw. Its predicate turns layout offsets back into world coordinates to test
        // chunk loading.
        if (railgunLayout == null) {
            railgunLayout = RailgunCameraPath.layout(originX - targetX, originY - targetY,
                originZ - targetZ, player.field_70177_z,
                (x, z) -> terrainLoaded(targetX + x, targetZ + z));
        }
        RailgunCameraPath.Pose pose = RailgunCameraPath.pose(railgunLayout, time);
        double cameraX = targetX + pose.x;
        double cameraZ = targetZ + pose.z;
        int centerX = (int) Math.floor(cameraX);
        int centerZ = (int) Math.floor(cameraZ);
        // This is the highest of four terrain samples at the diagonal corners one block from the
        // camera block. cameraY then keeps the camera at least 1.8 above it.
        int ground = Math.max(Math.max(terrainHeight(centerX - 1, centerZ - 1),
            terrainHeight(centerX + 1, centerZ - 1)),
            Math.max(terrainHeight(centerX - 1, centerZ + 1),
                terrainHeight(centerX + 1, centerZ + 1)));
        // Example: if the path asks for y 70 and the highest corner sample is 72, the camera sits
        // at 73.8.
        double cameraY = Math.max(targetY + pose.y, ground + 1.8D);
        roll = pose.roll;
        fov = pose.fov;
        view.func_70107_b(cameraX, cameraY, cameraZ);
        // The same coordinate goes to func_70107_b and into both extra field pairs, so all copies
        // agree and nothing lies between them to blend.
        view.field_70142_S = view.field_70169_q = cameraX;
        view.field_70137_T = view.field_70167_r = cameraY;
        view.field_70136_U = view.field_70166_s = cameraZ;
        double dx = targetX + pose.targetX - cameraX;
        double dy = targetY + pose.targetY - cameraY;
        double dz = targetZ + pose.targetZ - cameraZ;
        // Yaw comes from the horizontal direction to the aim point, less 90: dx 0, dz 1 gives
        // atan2 90, so yaw 0; dx 1, dz 0 gives -90. Pitch is negative when the aim point is above
        // the camera.
        view.field_70177_z = view.field_70126_B =
            (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90D);
        view.field_70125_A = view.field_70127_C =
            (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // Settings are saved before each override so the END restore can undo them; third person
        // is forced to 0 while View is the render view.
        framePrevious = mc.func_175606_aa();
        frameThirdPerson = mc.field_71474_y.field_74320_O;
        mc.field_71474_y.field_74320_O = 0;
        mc.func_175607_a(view);
        frameOcclusion = mc.field_175612_E;
        mc.field_175612_E = false;
        frameClouds = mc.field_71474_y.field_74345_l;
        mc.field_71474_y.field_74345_l = 0;
        if (terrainContext < 0) terrainContext = 0;
    }

    /**
     * Unloaded chunks count as height 0. The shift by 4 gives the chunk index, so block -1 maps to
     * chunk -1.
     */
    private int terrainHeight(double x, double z) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        return mc.field_71441_e.func_72863_F().func_186026_b(blockX >> 4, blockZ >> 4) == null
            ? 0 : mc.field_71441_e.func_189649_b(blockX, blockZ);
    }

    private void supernovaFrame(double time) {
        BlockTarget target = launch.getTarget();
        double targetX = target.getX() + .5D;
        double targetY = target.getY() + 1.1D;
        double targetZ = target.getZ() + .5D;
        RailgunCameraPath.Pose pose;
        // For the first 60 time units the camera sits near the player's start, 2 blocks up and
        // looking 2 above the anchor. With yaw 0 it is offset 2 in x and -4 in z from the origin.
        if (time < 60D) {
            double yaw = Math.toRadians(player.field_70177_z);
            pose = new RailgunCameraPath.Pose(originX + Math.sin(yaw) * 4D + Math.cos(yaw) * 2D,
                originY + 2D, originZ - Math.cos(yaw) * 4D + Math.sin(yaw) * 2D,
                targetX, targetY + 2D, targetZ, 0D, 65D);
        } else {
            // The far viewpoint is fixed once: (135, 140) if that chunk is loaded, else the first
            // loaded ring point, else the player's own offset.
            if (supernovaOffset == null) {
                supernovaOffset = terrainLoaded(targetX + 135D, targetZ + 140D)
                    ? new double[] {135D, 140D}
                    : fallbackOffset((x, z) -> terrainLoaded(targetX + x, targetZ + z));
                if (supernovaOffset == null) {
                    supernovaOffset = new double[] {originX - targetX, originZ - targetZ};
                }
            }
            double cameraX = targetX + supernovaOffset[0];
            double cameraZ = targetZ + supernovaOffset[1];
            // Unlike the railgun path, this pose is converted to world coordinates here, so later
            // code uses pose.x and pose.z directly.
            RailgunCameraPath.Pose local = SupernovaVisuals.groundCamera(time,
                supernovaOffset[0], supernovaOffset[1],
                terrainHeight(cameraX, cameraZ) + 6 - targetY);
            pose = new RailgunCameraPath.Pose(targetX + local.x, targetY + local.y,
                targetZ + local.z, targetX + local.targetX, targetY + local.targetY,
                targetZ + local.targetZ, local.roll, local.fov);
        }
        roll = pose.roll;
        fov = pose.fov;
        // Whatever the pose asks for, the camera stays at least 6 above the terrain under it.
        double cameraY = Math.max(pose.y, terrainHeight(pose.x, pose.z) + 6);
        view.func_70107_b(pose.x, cameraY, pose.z);
        view.field_70169_q = view.field_70142_S = pose.x;
        view.field_70167_r = view.field_70137_T = cameraY;
        view.field_70166_s = view.field_70136_U = pose.z;
        double dx = pose.targetX - pose.x;
        double dy = pose.targetY - cameraY;
        double dz = pose.targetZ - pose.z;
        view.field_70177_z = view.field_70126_B =
            (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90D);
        view.field_70125_A = view.field_70127_C =
            (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        framePrevious = mc.func_175606_aa();
        frameThirdPerson = mc.field_71474_y.field_74320_O;
        mc.field_71474_y.field_74320_O = 0;
        mc.func_175607_a(view);
        frameOcclusion = mc.field_175612_E;
        mc.field_175612_E = false;
        frameClouds = mc.field_71474_y.field_74345_l;
        mc.field_71474_y.field_74345_l = 0;
        if (terrainContext < 0) terrainContext = 0;
    }

    private void inversionFrame(double time, float partial) {
        BlockTarget target = launch.getTarget();
        double targetX = target.getX() + .5D;
        double targetY = target.getY() + 1.1D;
        double targetZ = target.getZ() + .5D;
        if (Double.isNaN(inversionHeading)) {
            double dx = originX - targetX;
            double dz = originZ - targetZ;
            // Within 2 blocks (squared distance under 4) the offset direction is unreliable, so
            // the player's yaw is used. The +90 turns it into the same atan2 angle as the offset.
            inversionHeading = dx * dx + dz * dz < 4D
                ? Math.toRadians(player.field_70177_z + 90F)
                : Math.atan2(dz, dx);
        }
        double[] captured = null;
        // The player's position is blended by the partial tick, with half of player.field_70131_O
        // added to y, so the captured point moves smoothly between ticks.
        double playerX = player.field_70142_S +
            (player.field_70165_t - player.field_70142_S) * partial;
        double playerY = player.field_70137_T +
            (player.field_70163_u - player.field_70137_T) * partial + player.field_70131_O * .5D;
        double playerZ = player.field_70136_U +
            (player.field_70161_v - player.field_70136_U) * partial;
        // The local player point is passed only while the ride reports the player as captured;
        // otherwise the visuals get null.
        if (GravityInversionRide.captured(launch, player, time)) {
            captured = new double[] {playerX - targetX, playerY - targetY, playerZ - targetZ};
        }
        RailgunCameraPath.Pose local = GravityInversionVisuals.camera(launch.getSeed(),
            time, inversionHeading, captured);
        double cameraX = targetX + local.x;
        double cameraZ = targetZ + local.z;
        int centerX = (int) Math.floor(cameraX);
        int centerZ = (int) Math.floor(cameraZ);
        int ground = Math.max(Math.max(terrainHeight(centerX - 1, centerZ - 1),
            terrainHeight(centerX + 1, centerZ - 1)),
            Math.max(terrainHeight(centerX - 1, centerZ + 1),
                terrainHeight(centerX + 1, centerZ + 1)));
        // Low poses (local.y under 12) sit at that height above the higher of terrain or anchor:
        // local.y 5, ground 80 and anchor 65.1 give 85. Higher poses keep at least 4 above the
        // ground.
        double cameraY = local.y < 12D ? Math.max(ground + local.y, targetY + local.y)
            : Math.max(targetY + local.y, ground + 4D);
        roll = local.roll;
        fov = local.fov;
        view.func_70107_b(cameraX, cameraY, cameraZ);
        view.field_70169_q = view.field_70142_S = cameraX;
        view.field_70167_r = view.field_70137_T = cameraY;
        view.field_70166_s = view.field_70136_U = cameraZ;
        double dx = targetX + local.targetX - cameraX;
        double dy = targetY + local.targetY - cameraY;
        double dz = targetZ + local.targetZ - cameraZ;
        view.field_70177_z = view.field_70126_B =
            (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90D);
        view.field_70125_A = view.field_70127_C =
            (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        framePrevious = mc.func_175606_aa();
        frameThirdPerson = mc.field_71474_y.field_74320_O;
        mc.field_71474_y.field_74320_O = 0;
        mc.func_175607_a(view);
        frameOcclusion = mc.field_175612_E;
        mc.field_175612_E = false;
        // Clouds are hidden only from time 316 on; before that the normal cloud setting still
        // draws.
        if (time >= 316D) {
            frameClouds = mc.field_71474_y.field_74345_l;
            mc.field_71474_y.field_74345_l = 0;
        }
        if (terrainContext < 0) terrainContext = 0;
    }

    private void asteroidFrame(double time) {
        BlockTarget target = launch.getTarget();
        double targetX = target.getX() + .5D;
        double targetY = target.getY() + 1.1D;
        double targetZ = target.getZ() + .5D;
        // The plan and layout are built once per camera; the layout also holds the loaded-terrain
        // scale from reach().
        if (asteroidPlan == null) asteroidPlan = AsteroidPullerLance.plan(launch);
        if (asteroidLayout == null) {
            asteroidLayout = new AsteroidPullerCamera.Layout(originX - targetX,
                originY - targetY, originZ - targetZ, player.field_70177_z,
                reach(targetX, targetZ));
        }
        RailgunCameraPath.Pose pose =
            AsteroidPullerCamera.world(asteroidPlan, asteroidLayout, time);
        double cameraX = targetX + pose.x;
        double cameraZ = targetZ + pose.z;
        int centerX = (int) Math.floor(cameraX);
        int centerZ = (int) Math.floor(cameraZ);
        int ground = Math.max(Math.max(terrainHeight(centerX - 1, centerZ - 1),
            terrainHeight(centerX + 1, centerZ - 1)),
            Math.max(terrainHeight(centerX - 1, centerZ + 1),
                terrainHeight(centerX + 1, centerZ + 1)));
        double cameraY = Math.max(targetY + pose.y, ground + 1.8D);
        roll = pose.roll;
        fov = pose.fov;
        view.func_70107_b(cameraX, cameraY, cameraZ);
        view.field_70142_S = view.field_70169_q = cameraX;
        view.field_70137_T = view.field_70167_r = cameraY;
        view.field_70136_U = view.field_70166_s = cameraZ;
        double dx = targetX + pose.targetX - cameraX;
        double dy = targetY + pose.targetY - cameraY;
        double dz = targetZ + pose.targetZ - cameraZ;
        view.field_70177_z = view.field_70126_B =
            (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90D);
        view.field_70125_A = view.field_70127_C =
            (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        framePrevious = mc.func_175606_aa();
        frameThirdPerson = mc.field_71474_y.field_74320_O;
        mc.field_71474_y.field_74320_O = 0;
        mc.func_175607_a(view);
        frameOcclusion = mc.field_175612_E;
        // Unlike the other routines, this one leaves the cloud setting as it is.
        mc.field_175612_E = false;
        if (terrainContext < 0) terrainContext = 0;
    }

    /** Largest scale at which every station offset around the target is loaded. */
    private double reach(double targetX, double targetZ) {
        // Offsets are scaled together, so at 0.8 the point (95, 225) becomes (76, 180).
        double[][] required = {
            {18, 27}, {-12, 30}, {-24, 8}, {3, 24}, {40, 180}, {95, 225}
        };
        // Scales are tried largest first, and the first one whose six points are all loaded wins;
        // 0.55 is returned even when some of its points are unloaded.
        for (double scale : new double[] {1, .8, .65, .55}) {
            boolean available = true;
            for (double[] offset : required) {
                available &= terrainLoaded(targetX + offset[0] * scale, targetZ + offset[1] * scale);
            }
            if (available) return scale;
        }
        return .55;
    }

    /**
     * Searches rings of radius 70 down to 40, with 16 directions per ring starting at 45° and
     * stepping 22.5°. The first candidate is about (49.5, 49.5). Returns null when none of the 64
     * points is loaded.
     */
    static double[] fallbackOffset(BiPredicate<Double, Double> loaded) {
        for (double radius : new double[] {70D, 60D, 50D, 40D}) {
            for (int direction = 0; direction < 16; direction++) {
                double angle = Math.PI / 4D + direction * Math.PI * 2D / 16D;
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                if (loaded.test(x, z)) return new double[] {x, z};
            }
        }
        return null;
    }

    /**
     * Tests only whether the chunk holding the point is loaded, not its height.
     */
    private boolean terrainLoaded(double x, double z) {
        return mc.field_71441_e.func_72863_F().func_186026_b(
            (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4) != null;
    }

    /**
     * Extra entities are drawn only while this camera is the render view for the frame.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void entities(RenderWorldLastEvent event) {
        if (framePrevious != null) CinematicEntities.render(view, event.getPartialTicks());
    }

    @SubscribeEvent
    public void camera(EntityViewRenderEvent.CameraSetup event) {
        // Only frames rendered from View are changed, so views from any other entity keep their
        // normal projection.
        if (mc.field_71462_r != cinema || event.getEntity() != view) return;
        event.setRoll((float) roll);
        // Widen the far plane for this frame and rebuild the projection's depth range.
        float previous = getFarPlane();
        // Saved only once per frame, so a second CameraSetup in one frame does not save the raised
        // value as the original.
        if (frameFarPlane == null) frameFarPlane = previous;
        setFarPlane(Math.max(previous, 1450F));
        FloatBuffer projection = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
        // For a standard perspective matrix, entry 14 divided by (entry 10 minus 1) gives the near
        // distance. Only the two depth entries are rewritten, so the field of view and aspect stay
        // the same.
        float near = projection.get(14) / (projection.get(10) - 1F);
        // Far plane read here is already at least 1450, so supernova and inversion get at least
        // 2900, asteroid at least 4096, and railgun a fixed 2048.
        float far = cinema instanceof AsteroidPullerCinema
            ? Math.max(getFarPlane() * 2F, 4096F)
            : cinema instanceof SupernovaCinema || cinema instanceof GravityInversionCinema
                ? getFarPlane() * 2F : 2048F;
        projection.put(10, -(far + near) / (far - near));
        projection.put(14, -2F * far * near / (far - near));
        // The projection stack is replaced, then the mode goes back to modelview, which the rest
        // of the frame expects.
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadMatrix(projection);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
    }

    /**
     * Reads from mc.field_71460_t, so the renderer must exist; an access failure becomes an
     * unchecked error.
     */
    private float getFarPlane() {
        try {
            return FAR_PLANE.getFloat(mc.field_71460_t);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot read cinematic far plane", exception);
        }
    }

    private void setFarPlane(float value) {
        try {
            FAR_PLANE.setFloat(mc.field_71460_t, value);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot restore cinematic far plane", exception);
        }
    }

    @SubscribeEvent
    public void fov(EntityViewRenderEvent.FOVModifier event) {
        if (mc.field_71462_r == cinema && event.getEntity() == view)
            event.setFOV((float) fov);
    }

    @SubscribeEvent
    public void hud(RenderGameOverlayEvent.Pre event) {
        // Cancelling the ALL element skips the whole overlay while the cinema is open.
        if (mc.field_71462_r == cinema && event.getType() == RenderGameOverlayEvent.ElementType.ALL)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public void hand(RenderHandEvent event) {
        if (mc.field_71462_r == cinema) event.setCanceled(true);
    }

    @SubscribeEvent
    public void blockOverlay(RenderBlockOverlayEvent event) {
        if (mc.field_71462_r == cinema) event.setCanceled(true);
    }

    @SubscribeEvent
    public void fog(EntityViewRenderEvent.FogDensity event) {
        // The GL fog mode is saved once per frame, before it is forced to EXP; the event is
        // cancelled so the density set here takes effect.
        if (mc.field_71462_r != cinema || event.getEntity() != view) return;
        if (frameFogMode == null) frameFogMode = GL11.glGetInteger(GL11.GL_FOG_MODE);
        GlStateManager.func_187430_a(GlStateManager.FogMode.EXP);
        // Density is 0.025 only for a supernova viewpoint closer than 125 blocks; otherwise it is
        // 0.
        event.setDensity(limitedNovaTerrain() ? .025F : 0F);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void fogColor(EntityViewRenderEvent.FogColors event) {
        // Fog color follows the sky only while the fog is on, so distant terrain fades into the
        // sky.
        if (mc.field_71462_r != cinema || event.getEntity() != view || !limitedNovaTerrain())
            return;
        Vec3d sky =
            mc.field_71441_e.func_72948_g((float) event.getRenderPartialTicks());
        event.setRed((float) sky.field_72450_a);
        event.setGreen((float) sky.field_72448_b);
        event.setBlue((float) sky.field_72449_c);
    }

    /**
     * The default offset (135, 140) lies about 194.5 away and does not qualify; ring fallbacks of
     * radius 70 or less always do.
     */
    private boolean limitedNovaTerrain() {
        return cinema instanceof SupernovaCinema && supernovaOffset != null
            && Math.hypot(supernovaOffset[0], supernovaOffset[1]) < 125D;
    }

    /**
     * Entity with no synced data and nothing saved, used only as a movable render view in the
     * camera's world.
     */
    private static final class View extends Entity {
        View(World world) {
            super(world);
            // The entity size is tiny, and eye height 0 makes the entity position the
            // exact camera eye.
            func_70105_a(.1F, .1F);
        }
        @Override
        protected void func_70088_a() {}
        @Override
        protected void func_70037_a(NBTTagCompound tag) {}
        @Override
        protected void func_70014_b(NBTTagCompound tag) {}
        @Override
        public float func_70047_e() { return 0F; }
    }
}
