/*
 * Draws the loaded entities around a viewing entity that the normal entity pass has not already
 * drawn this frame. Reflection first reads the renderer's list of render infos and its startup
 * counter, and turns the infos into a set of section positions. Each entity in the world list is
 * then filtered: by identity, by a flag, by whether its chunk is loaded, and by a frustum placed
 * at the viewer's interpolated position. Entities that count as already drawn are skipped, and the
 * rest are rendered in Forge passes 0 and 1. Lighting, the Forge render pass and the manager's
 * view entity are put back in finally blocks.
 */
package fr.brasabex.beyondthespace.client;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Renders the loaded entities that the vanilla entity pass leaves out while the camera views from a cinematic entity.
 */
final class CinematicEntities {
    /**
     * ReflectionHelper.findField tries each listed name in turn, so the lookup works under either
     * naming of the field.
     */
    private static final Field RENDER_INFOS = ReflectionHelper.findField(RenderGlobal.class,
            "renderInfos", "field_72755_R");
    private static final Field STARTUP_COUNTER = ReflectionHelper.findField(RenderGlobal.class,
            "renderEntitiesStartupCounter", "field_72740_G");
    /**
     * Resolved once when the class loads; if the lookup fails, the class fails to initialise.
     */
    private static final Field INFO_CHUNK = renderChunkField();

    /**
     * Scans the nested classes of RenderGlobal and returns the first field whose type is exactly
     * RenderChunk. The JDK does not fix the order of declared classes or fields, so the code
     * relies on there being only one such field. setAccessible lets get work whatever the field's
     * access modifier is.
     */
    private static Field renderChunkField() {
        for (Class<?> type : RenderGlobal.class.getDeclaredClasses())
            for (Field field : type.getDeclaredFields())
                if (field.getType() == RenderChunk.class) {
                    field.setAccessible(true);
                    return field;
                }
        throw new IllegalStateException("Cannot find cinematic entity render sections");
    }

    static void render(Entity view, float partial) {
        Minecraft mc = Minecraft.func_71410_x();
        // Does nothing unless a world and a player exist, func_175606_aa() returns view itself,
        // and view belongs to that same world.
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_175606_aa() != view
                || view.field_70170_p != mc.field_71441_e) return;
        Set<BlockPos> sections = new HashSet<>();
        boolean vanillaReady;
        try {
            // Builds a set of the positions of every listed RenderChunk, so each entity lookup
            // below is a hash check. The lookup key is the entity's chunk coordinates times 16, so
            // only positions on those multiples can match.
            for (Object info : (List<?>) RENDER_INFOS.get(mc.field_71438_f))
                sections.add(((RenderChunk) INFO_CHUNK.get(info)).func_178568_j());
            // While the counter is nonzero, vanillaReady is false and no entity is treated as
            // already drawn, so every entity that passes the filters is drawn here.
            vanillaReady = STARTUP_COUNTER.getInt(mc.field_71438_f) == 0;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot inspect cinematic entity render sections", exception);
        }
        // Linear interpolation by the partial tick: with a stored value of 10, a current value of
        // 12 and partial 0.25, x is 10.5.
        double x = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partial;
        double y = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partial;
        double z = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partial;
        // The frustum is placed at the interpolated viewer point, so the culling below matches
        // what this camera sees.
        Frustum frustum = new Frustum();
        frustum.func_78547_a(x, y, z);
        RenderManager manager = mc.func_175598_ae();
        // Caches the world, font, view entity and options in the render manager, then moves its
        // render origin to the same interpolated point.
        manager.func_180597_a(mc.field_71441_e, mc.field_71466_p, view, mc.field_147125_j, mc.field_71474_y, partial);
        manager.func_178628_a(x, y, z);
        // Saved here so the outer finally block can restore the caller's pass, even though the
        // loop changes it for each entity.
        int previousPass = MinecraftForgeClient.getRenderPass();
        // These two calls switch lighting state on; the outer finally block undoes them in reverse
        // order.
        mc.field_71460_t.func_180436_i();
        RenderHelper.func_74519_b();
        try {
            // Skips the viewer itself, entities whose field_70128_L flag is set, entities whose
            // chunk the provider does not return, and entities outside the frustum at their own
            // current position.
            for (Entity entity : mc.field_71441_e.func_72910_y()) {
                if (entity == view || entity.field_70128_L
                        || mc.field_71441_e.func_72863_F().func_186026_b(entity.field_70176_ah, entity.field_70164_aj) == null
                        || !manager.func_178635_a(entity, frustum, entity.field_70165_t, entity.field_70163_u,
                        entity.field_70161_v)) continue;
                // Skip entities the vanilla entity pass has already drawn this frame.
                boolean vanillaRendered = vanillaReady && entity != mc.field_71439_g && sections.contains(new BlockPos(
                        entity.field_70176_ah * 16, entity.field_70162_ai * 16, entity.field_70164_aj * 16))
                        && (manager.func_178635_a(entity, frustum, x, y, z)
                        || entity.func_184215_y(mc.field_71439_g));
                // A drawn entity needs four things: vanillaReady, not being the player, its
                // section in the set, and either a frustum pass from the viewer point or a true
                // result from func_184215_y with the player.
                if (vanillaRendered) continue;
                // When the player itself is drawn, the manager's view entity is switched to the
                // player for that call. The finally block restores it even if a renderer throws.
                Entity previousView = manager.field_78734_h;
                if (entity == mc.field_71439_g) manager.field_78734_h = mc.field_71439_g;
                try {
                    // Sets the Forge pass before each render call, so the renderer sees the pass
                    // it is drawn in.
                    for (int pass = 0; pass <= 1; ++pass) {
                        if (entity.shouldRenderInPass(pass)) {
                            ForgeHooksClient.setRenderPass(pass);
                            manager.func_188388_a(entity, partial, false);
                        }
                    }
                    // An extra pass-0 call is made for entities where func_188390_b returns true.
                    if (entity.shouldRenderInPass(0) && manager.func_188390_b(entity)) {
                        ForgeHooksClient.setRenderPass(0);
                        manager.func_188389_a(entity, partial);
                    }
                } finally {
                    manager.field_78734_h = previousView;
                }
            }
        } finally {
            // Runs even if the loop throws, so a failure here cannot leave the pass or lighting
            // changed for the rest of the frame.
            ForgeHooksClient.setRenderPass(previousPass);
            RenderHelper.func_74518_a();
            mc.field_71460_t.func_175072_h();
        }
    }
}
