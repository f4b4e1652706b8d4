/*
 * Draws the world-space visuals of every active launch in a render-last event handler, and warms
 * up bloom and textures while no launch is active. The render method passes the GL state to draw
 * twice per launch: once normally and once inside an emission bloom pass with only emissive parts.
 * Most attacks go to their own scene classes. The railgun also gets a ground overlay, built each
 * frame from the terrain sections the renderer is drawing and kept per launch state, which
 * groundLayer then draws as disk, rim and warm-rim quads.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackFamily;
import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.AttackParameters;
import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.LaunchTimeline;
import fr.brasabex.beyondthespace.common.ItemOrbitalRemote;
import fr.brasabex.beyondthespace.common.LaunchController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** Renders every active attack in the world. */
final class WorldEffects {
    /**
     * Cached once because values() returns a new array on each call, and the layer loop runs for
     * every visible chunk.
     */
    private static final BlockRenderLayer[] RENDER_LAYERS = BlockRenderLayer.values();
    /**
     * Half-width of the rim band around the railgun radius, used both for culling columns and for
     * the per-cell rim test.
     */
    private static final double RIM_WIDTH = 3.55D;
    private static final double DISK_EDGE = 0.75D;
    private static final double WARM_INNER = 1.65D;
    private static final double WARM_OUTER = 2.65D;

    private final LocalClientBridge bridge;
    private final BlackholeEffects blackhole;
    /**
     * Origins of visible terrain sections (multiples of 16 on all three axes), refilled by
     * collectRenderedGround.
     */
    private final Set<BlockPos> renderedGround = new HashSet<>();
    /**
     * Same sections reduced to their column origin at y = 0, so a column can be looked up before
     * the surface height is known.
     */
    private final Set<BlockPos> renderedColumns = new HashSet<>();
    /**
     * Mutable positions reused by groundHeight on every call, so the method must not be called
     * again while one call is still running.
     */
    private final BlockPos.MutableBlockPos surfacePos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos sectionPos = new BlockPos.MutableBlockPos();
    /**
     * Keyed by the identity of each launch state; the lists are kept across frames and only
     * cleared, so their arrays are not reallocated each frame.
     */
    private final Map<LaunchState, GroundSurfaces> groundSurfaces =
            new IdentityHashMap<>();
    /**
     * Set once the bloom pass reports ready after warm-up, so the warm-up runs each idle frame
     * until it succeeds and then stops; the flags are never reset.
     */
    private boolean moonBloomPrepared;
    private boolean supernovaBloomPrepared;

    WorldEffects(LocalClientBridge bridge, BlackholeEffects blackhole) {
        this.bridge = bridge;
        this.blackhole = blackhole;
    }

    /** Returns the effect color of an attack. */
    static int color(AttackId attack) {
        // The family test comes first, so every carrier-family attack gets the same color before
        // the specific checks; anything not matched falls back to the railgun color.
        return attack.getFamily() == AttackFamily.CARRIER ? 0xB68BFF
                : attack == AttackId.SUPERNOVA ? 0xFFD28C
                : attack == AttackId.GRAVITY_INVERSION ? 0xFF5AD9
                : attack == AttackId.BLACKHOLE ? 0xFFB04A : AttackParameters.RAILGUN_COLOR_RGB;
    }

    @SubscribeEvent
    public void render(RenderWorldLastEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        Entity view = minecraft.func_175606_aa();
        if (minecraft.field_71441_e == null || view == null) {
            return;
        }
        // With no launches, nothing is drawn; the code only preloads models, textures and the
        // bloom pipeline for the attack selected on the player's remote.
        if (bridge.launches.isEmpty()) {
            if (!moonBloomPrepared && minecraft.field_71439_g != null) {
                AttackId selected = ItemOrbitalRemote
                        .selected(LaunchController.remote(minecraft.field_71439_g));
                if (selected.getFamily() == AttackFamily.CARRIER) {
                    CelestialModels.prepareEarth();
                    AsteroidModel.prepareTextures();
                    // An empty draw callback runs the bloom pass once so its resources exist
                    // before the first real launch.
                    EmissionBloom.render(() -> { });
                    moonBloomPrepared = EmissionBloom.isReady();
                }
            }
            if (!supernovaBloomPrepared && minecraft.field_71439_g != null) {
                AttackId selected = ItemOrbitalRemote
                        .selected(LaunchController.remote(minecraft.field_71439_g));
                if (selected == AttackId.SUPERNOVA) {
                    SupernovaModel.prepareTextures();
                    EmissionBloom.render(() -> { });
                    supernovaBloomPrepared = EmissionBloom.isReady();
                }
            }
            return;
        }
        float partial = event.getPartialTicks();
        // Both black hole passes run before the GL state below is pushed, so they work in whatever
        // state the frame already has.
        blackhole.renderSpace(partial);
        blackhole.renderLens(partial);
        // Visible terrain is read only when a railgun launch exists, since only its ground overlay
        // needs it.
        if (bridge.launches.values().stream()
                .anyMatch(launch -> launch.getAttack() == AttackId.RAILGUN)) {
            collectRenderedGround(minecraft);
        }
        // Drops overlay lists whose launch state is gone from the bridge, so the map cannot
        // outgrow the active launches.
        groundSurfaces.keySet().retainAll(bridge.launches.values());
        // The active texture unit is saved by hand and restored in the finally block, because the
        // code below switches units.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushMatrix();
        try {
            // Translate by the interpolated camera position so effects are drawn in world coordinates.
            double x = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partial;
            double y = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partial;
            double z = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partial;
            GL11.glTranslated(-x, -y, -z);
            // Texturing is turned off on units 1 and 0, so the vertex colors alone decide the
            // output.
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glShadeModel(GL11.GL_SMOOTH);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // Additive blending with depth test on and depth writes off: effects are hidden by
            // terrain but do not hide each other, and overlapping glows add up.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            GL11.glDepthMask(false);
            GL11.glLineWidth(2.0F);
            for (LaunchState state : bridge.launches.values()) {
                // Age in ticks since launch, including the partial tick; for example, start tick
                // 1000, world time 1040 and partial 0.5 give 40.5.
                double age = minecraft.field_71441_e.func_82737_E() - state.getStartTick() + partial;
                if (age > LaunchTimeline.totalTicks(state.getAttack())) {
                    continue;
                }
                if (state.getAttack() == AttackId.RAILGUN) {
                    // Ground cells are gathered only in this first pass; the emissive pass below
                    // reuses the same lists.
                    collectGroundSurfaces(state, age);
                }
                draw(state, age, false);
            }
            // Second pass with only emissive parts, wrapped by the bloom renderer; it applies the
            // same age cutoff as the first loop.
            EmissionBloom.render(() -> {
                for (LaunchState state : bridge.launches.values()) {
                    double age = minecraft.field_71441_e.func_82737_E() - state.getStartTick()
                            + partial;
                    if (age <= LaunchTimeline.totalTicks(state.getAttack())) {
                        draw(state, age, true);
                    }
                }
            });
        } finally {
            // Runs even if a scene throws, so the matrix and attribute stacks stay balanced.
            GL11.glPopMatrix();
            GL11.glPopAttrib();
            GL13.glActiveTexture(activeTexture);
        }
    }

    private void draw(LaunchState state, double age, boolean emissiveOnly) {
        AttackId attack = state.getAttack();
        BlockTarget target = state.getTarget();
        // Each named attack goes to its own scene and returns; only attacks matched by none of
        // these checks reach the railgun drawing at the end.
        if (attack == AttackId.BLACKHOLE) {
            Minecraft minecraft = Minecraft.func_71410_x();
            blackhole.renderWorld(state, age, minecraft.func_175606_aa(),
                    minecraft.func_184121_ak(), emissiveOnly);
            return;
        }
        if (attack == AttackId.ASTEROID_PULLER) {
            // While this launch's cinema screen is open and its camera is in the space shot, the
            // world copy is skipped.
            if (Minecraft.func_71410_x().field_71462_r instanceof AsteroidPullerCinema
                    && AsteroidPullerCamera.isSpaceShot(age)
                    && ((AsteroidPullerCinema) Minecraft.func_71410_x().field_71462_r)
                    .matches(state.getLaunchId())) {
                return;
            }
            AsteroidPullerScene.draw(state, age, emissiveOnly);
            return;
        }
        if (attack == AttackId.CARRIER_GUNNERY) {
            CarrierGunneryScene.draw(state, age, emissiveOnly);
            return;
        }
        if (attack == AttackId.KINETIC_RAIN) {
            KineticRainScene.draw(state, age, emissiveOnly);
            return;
        }
        if (attack == AttackId.GRAVITY_INVERSION) {
            GravityInversionScene.draw(state, age, emissiveOnly);
            return;
        }
        if (attack == AttackId.SUPERNOVA) {
            if (Minecraft.func_71410_x().field_71462_r instanceof SupernovaCinema
                    && SupernovaVisuals.isSpaceShot(age)
                    && ((SupernovaCinema) Minecraft.func_71410_x().field_71462_r)
                    .matches(state.getLaunchId())) {
                return;
            }
            SupernovaScene.draw(state, age, emissiveOnly);
            return;
        }
        // The effect is centered on the middle of the target block and raised 1.1 blocks above its
        // base.
        double x = target.getX() + 0.5D;
        double z = target.getZ() + 0.5D;
        double y = target.getY() + 1.1D;
        // May be null when no ground cells were collected for this state, in which case only the
        // scene is drawn.
        GroundSurfaces surfaces = groundSurfaces.get(state);
        if (surfaces != null) {
            groundLayer(surfaces, x, y, z, age, emissiveOnly);
        }
        RailgunScene.draw(state, x, y, z, age, emissiveOnly);
    }

    private void groundLayer(GroundSurfaces surfaces, double x, double y, double z,
            double age, boolean emissiveOnly) {
        double radius = RailgunVisualTiming.RADIUS;
        float rim = (float) RailgunVisualTiming.rim(age);
        float glass = (float) RailgunVisualTiming.glass(age);
        // The rim is drawn in both passes, its alpha set to 0.55 plus 0.30 times the designation
        // value, and it is revealed by angle according to the trace value.
        if (rim > 0.0F) {
            double designation = RailgunVisualTiming.designation(age);
            drawGroundSurfaces(surfaces.rim, x, z, radius, 1.4D, AttackParameters.RAILGUN_COLOR_RGB,
                    rim * (0.55F + 0.30F * (float) designation),
                    RailgunVisualTiming.trace(age));
        }
        if (glass <= 0.0F) {
            return;
        }
        // The darkening, the tint and the sparks are drawn only in the normal pass; the emissive
        // pass gets the rim and warm rim alone.
        if (!emissiveOnly) {
            // Darken the disk with normal blending, then add the glass tint additively on top.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            drawGroundSurfaces(surfaces.disk, x, z, radius, 0.0D, 0x0C3322,
                    glass * 0.50F, 1.0D);
            // Restores additive blending, which the rest of the frame expects.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        drawGroundSurfaces(surfaces.disk, x, z, radius, 0.0D, 0x1FBF6E,
            glass * (0.16F + 0.04F * (float) Math.sin(age * 0.21D)), 1.0D);
            glassSparks(x, y, z, age, glass);
        }
        // Drawn in both passes, centered half a block outside the radius with a band width of
        // 0.70.
        drawGroundSurfaces(surfaces.warmRim, x, z, radius + 0.5D, 0.70D, 0xD2FFE6,
                glass * 0.75F, 1.0D);
    }

    /**
     * Holding the fields in a nested class delays the lookups until the first railgun frame reads
     * them; if a lookup throws, that class's initialization fails and later uses fail too.
     */
    private static final class TerrainReflection {
        private static final Field RENDER_INFOS = ReflectionHelper.findField(RenderGlobal.class,
                "renderInfos", "field_72755_R");
        private static final Field INFO_CHUNK = renderInfoChunkField();
    }

    /**
     * Takes the first RenderChunk-typed field found in any nested class of RenderGlobal; the JDK
     * gives no fixed order for these reflective lists, so this relies on only one such field
     * existing.
     */
    private static Field renderInfoChunkField() {
        for (Class<?> nested : RenderGlobal.class.getDeclaredClasses()) {
            for (Field field : nested.getDeclaredFields()) {
                if (field.getType() == RenderChunk.class) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalStateException("Cannot find visible terrain chunk field");
    }

    /**
     * Rebuilds both sets from the renderer's visible chunk list each time it runs.
     */
    private void collectRenderedGround(Minecraft minecraft) {
        renderedGround.clear();
        renderedColumns.clear();
        try {
            Iterable<?> infos = (Iterable<?>) TerrainReflection.RENDER_INFOS.get(minecraft.field_71438_f);
            for (Object info : infos) {
                RenderChunk chunk = (RenderChunk) TerrainReflection.INFO_CHUNK.get(info);
                for (BlockRenderLayer layer : RENDER_LAYERS) {
                    // A chunk is added as soon as one layer passes the check, and the break keeps
                    // it from being tested again.
                    if (!chunk.func_178571_g().func_178491_b(layer)) {
                        renderedGround.add(chunk.func_178568_j().func_185334_h());
                        renderedColumns.add(new BlockPos(chunk.func_178568_j().func_177958_n(), 0,
                                chunk.func_178568_j().func_177952_p()));
                        break;
                    }
                }
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot read visible terrain chunks", exception);
        }
    }

    /**
     * Returns the height where an overlay quad goes for the block column at x, z, or NaN to skip
     * the cell.
     */
    private double groundHeight(double x, double z) {
        Minecraft minecraft = Minecraft.func_71410_x();
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        if (!groundLoaded(x, z)) return Double.NaN;
        // Shifting right then left by 4 rounds down to a multiple of 16, negatives included: block
        // -3 gives -16 and block 37 gives 32.
        if (!renderedColumns.contains(sectionPos.func_181079_c(blockX >> 4 << 4, 0,
                blockZ >> 4 << 4))) {
            // Skip columns the renderer is not drawing.
            return Double.NaN;
        }
        // Starts one below the height the world reports for the column and walks down while the
        // material passes neither check, stopping at y = 0.
        BlockPos.MutableBlockPos top = surfacePos.func_181079_c(blockX, minecraft.field_71441_e
                .func_189649_b(blockX, blockZ) - 1, blockZ);
        IBlockState surface = minecraft.field_71441_e.func_180495_p(top);
        while (top.func_177956_o() > 0 && !surface.func_185904_a().func_76220_a()
                && !surface.func_185904_a().func_76224_d()) {
            top.func_181079_c(blockX, top.func_177956_o() - 1, blockZ);
            surface = minecraft.field_71441_e.func_180495_p(top);
        }
        // The section holding the found surface must itself be visible; a visible column can still
        // have that section hidden.
        BlockPos visibleSection = sectionPos.func_181079_c(blockX >> 4 << 4,
                top.func_177956_o() >> 4 << 4, blockZ >> 4 << 4);
        if (!renderedGround.contains(visibleSection)) {
            return Double.NaN;
        }
        if (surface.func_185904_a().func_76224_d()) {
            // A block whose material passes the second check gets a flat height 1.02 above its
            // base, without looking at its shape.
            return top.func_177956_o() + 1.02D;
        }
        AxisAlignedBB shape = surface.func_185900_c(minecraft.field_71441_e, top);
        // Other blocks must have a box that fills the whole cell from 0 to 1 in x and z; partial
        // shapes are skipped so no quad hangs over empty space.
        if (shape == null || !surface.func_185904_a().func_76220_a() || shape.field_72340_a > 0.0D
                || shape.field_72339_c > 0.0D || shape.field_72336_d < 1.0D
                || shape.field_72334_f < 1.0D) {
            return Double.NaN;
        }
        // The 0.02 lift keeps the quad just above the block's top face instead of on it.
        return top.func_177956_o() + shape.field_72337_e + 0.02D;
    }

    /**
     * Floors before shifting, so x = -0.5 gives block -1 and chunk -1, not chunk 0.
     */
    private static boolean groundLoaded(double x, double z) {
        return Minecraft.func_71410_x().field_71441_e.func_72863_F()
                .func_186026_b((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4) != null;
    }

    /**
     * Clears last frame's cells first, so an early return leaves empty lists rather than stale
     * ones.
     */
    private void collectGroundSurfaces(LaunchState state, double age) {
        GroundSurfaces surfaces = groundSurfaces.get(state);
        if (surfaces != null) {
            surfaces.clear();
        }
        if (RailgunVisualTiming.rim(age) <= 0.0D || renderedColumns.isEmpty()) {
            return;
        }
        if (surfaces == null) {
            surfaces = new GroundSurfaces();
            groundSurfaces.put(state, surfaces);
        }
        double x = state.getTarget().getX() + 0.5D;
        double z = state.getTarget().getZ() + 0.5D;
        double radius = RailgunVisualTiming.RADIUS;
        double outer = radius + RIM_WIDTH;
        double inner = radius - RIM_WIDTH;
        double outer2 = outer * outer;
        boolean diskVisible = RailgunVisualTiming.glass(age) > 0.0D;
        double inner2 = inner * inner;
        Minecraft minecraft = Minecraft.func_71410_x();
        for (BlockPos column : renderedColumns) {
            // Distance from the center to the nearest edge of the 16-block column along each axis,
            // 0 when inside; center x 100.5 and column 64 give max(-36.5, 20.5) = 20.5.
            double dx = Math.max(column.func_177958_n() - x,
                    Math.max(0.0, x - column.func_177958_n() - 16.0));
            double dz = Math.max(column.func_177952_p() - z,
                    Math.max(0.0, z - column.func_177952_p() - 16.0));
            // Distance to the farthest edge along each axis; with the same numbers, max(36.5,
            // 20.5) = 36.5.
            double dx2 = Math.max(Math.abs(column.func_177958_n() - x),
                    Math.abs(column.func_177958_n() + 16 - x));
            double dz2 = Math.max(Math.abs(column.func_177952_p() - z),
                    Math.abs(column.func_177952_p() + 16 - z));
            // A column is skipped when even its nearest point lies beyond the outer rim, or when
            // the disk is hidden and its farthest point lies inside the rim's hole.
            if (dx * dx + dz * dz > outer2
                    || (!diskVisible && dx2 * dx2 + dz2 * dz2 < inner2)) {
                continue;
            }
            if (minecraft.field_71441_e.func_72863_F()
                    .func_186026_b(column.func_177958_n() >> 4, column.func_177952_p() >> 4) == null) {
                continue;
            }
            for (int worldX = column.func_177958_n(); worldX < column.func_177958_n() + 16;
                    worldX++) {
                for (int worldZ = column.func_177952_p(); worldZ < column.func_177952_p() + 16;
                        worldZ++) {
                    double cellX = worldX + 0.5D - x;
                    double cellZ = worldZ + 0.5D - z;
                    // Squared distance from the cell center, so each band test below compares it
                    // with squared bounds.
                    double distance = cellX * cellX + cellZ * cellZ;
                    boolean disk = diskVisible
                            && distance <= (radius + DISK_EDGE) * (radius + DISK_EDGE);
                    // The rim band spans the radius plus or minus RIM_WIDTH; a cell can fall in
                    // several bands and is then added to each list.
                    boolean rim = distance >= inner * inner && distance <= outer * outer;
                    boolean warm = diskVisible
                            && distance >= (radius - WARM_INNER) * (radius - WARM_INNER)
                            && distance <= (radius + WARM_OUTER) * (radius + WARM_OUTER);
                    if (!disk && !rim && !warm) {
                        continue;
                    }
                    // Height is looked up only for cells in at least one band, since each lookup
                    // walks down the world's blocks.
                    double height = groundHeight(worldX + 0.5D, worldZ + 0.5D);
                    if (!Double.isFinite(height)) {
                        continue;
                    }
                    if (disk) {
                        surfaces.disk.add(worldX, worldZ, height);
                    }
                    if (rim) {
                        surfaces.rim.add(worldX, worldZ, height);
                    }
                    if (warm) {
                        surfaces.warmRim.add(worldX, worldZ, height);
                    }
                }
            }
        }
    }

    private static void drawGroundSurfaces(SurfaceList surfaces, double x, double z,
            double radius, double width, int rgb, float alpha,
            double traceFraction) {
        // Returns before opening the buffer, so an empty or invisible list starts no draw call.
        if (surfaces.size == 0 || alpha <= 0.0F || traceFraction <= 0.0D) {
            return;
        }
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < surfaces.size; i++) {
            int blockX = surfaces.x[i];
            int blockZ = surfaces.z[i];
            // Below a trace fraction of 1, a cell is drawn only if the value for its angle around
            // the center does not exceed the fraction, which reveals the ring by angle.
            if (traceFraction < 1.0D
                    && RailgunVisualTiming.traceFraction(
                    Math.atan2(blockZ + 0.5D - z, blockX + 0.5D - x))
                    > traceFraction) {
                continue;
            }
            double height = surfaces.height[i];
            // One flat quad per cell at that cell's height, with alpha set for each corner, so the
            // fade is smooth across the cell.
            groundVertex(buffer, blockX, height, blockZ, x, z, radius, width, rgb, alpha);
            groundVertex(buffer, blockX, height, blockZ + 1.0D, x, z, radius, width, rgb, alpha);
            groundVertex(buffer, blockX + 1.0D, height, blockZ + 1.0D, x, z, radius, width,
                    rgb, alpha);
            groundVertex(buffer, blockX + 1.0D, height, blockZ, x, z, radius, width, rgb, alpha);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    private static final class GroundSurfaces {
        private final SurfaceList disk = new SurfaceList();
        private final SurfaceList rim = new SurfaceList();
        private final SurfaceList warmRim = new SurfaceList();

        private void clear() {
            disk.size = 0;
            rim.size = 0;
            warmRim.size = 0;
        }
    }

    private static final class SurfaceList {
        private int size;
        private int[] x = new int[256];
        private int[] z = new int[256];
        private double[] height = new double[256];

        private void add(int blockX, int blockZ, double blockHeight) {
            if (size == x.length) {
                // All three arrays double together, keeping index i aligned across x, z and
                // height; the 257th add grows them from 256 to 512.
                x = Arrays.copyOf(x, size * 2);
                z = Arrays.copyOf(z, size * 2);
                height = Arrays.copyOf(height, size * 2);
            }
            x[size] = blockX;
            z[size] = blockZ;
            height[size] = blockHeight;
            size++;
        }
    }

    private static void groundVertex(BufferBuilder buffer, double px, double py, double pz,
            double x, double z, double radius, double width, int rgb, float alpha) {
        double distance = Math.hypot(px - x, pz - z);
        EffectMesh.vertex(buffer, px, py, pz, rgb, alpha * (float)
                groundAlpha(distance, radius, width));
    }

    /**
     * With width 0 (the disk), the smoothing argument goes from 0 at 1.5 blocks inside the radius
     * to 1 at the radius; otherwise it is the distance from the radius over twice the width, so
     * width 1.4 reaches 1 at 2.8 blocks.
     */
    static double groundAlpha(double distance, double radius, double width) {
        return width == 0.0D
                ? 1.0D - RailgunCameraPath.smooth((distance - radius + 1.5D) / 1.5D)
                : 1.0D - RailgunCameraPath
                .smooth(Math.abs(distance - radius) / (width * 2.0D));
    }

    private void glassSparks(double x, double y, double z, double age, float alpha) {
        GL11.glPointSize(2.4F);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_POINTS, DefaultVertexFormats.field_181706_f);
        // 48 points; the square root of the index fraction spreads them over the disk's area, from
        // about 0.10 of the radius for i = 0 to about 0.995 for i = 47.
        for (int i = 0; i < 48; i++) {
            // Each point loops its phase from 0 to 1 once every 50 ticks, with its own offset by
            // index.
            double phase = (age * 0.020D + i * 0.6180339D) % 1.0D;
            double angle = i * 2.39996323D;
            double r = RailgunVisualTiming.RADIUS * Math.sqrt((i + 0.5D) / 48.0D);
            double px = x + Math.cos(angle) * r;
            double pz = z + Math.sin(angle) * r;
            // Sparks use the same ground lookup as the overlay, so none appear over hidden or
            // partial blocks.
            double py = groundHeight(px, pz);
            if (!Double.isFinite(py)) continue;
            // The sine to the fourth power is zero at both ends of the phase and peaks at half,
            // where the point is 1.3 blocks up and at 0.8 of the glass alpha.
            float fade = alpha * (float) Math.pow(Math.sin(phase * Math.PI), 4) * 0.8F;
            EffectMesh.vertex(buffer, px, py + 0.30D + phase * 2.0D, pz,
                    i % 3 == 0 ? 0xF2FFF7 : 0x8CFFC4, fade);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

}
