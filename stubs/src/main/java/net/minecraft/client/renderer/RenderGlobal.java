// Stand-in of the host (Minecraft 1.12.2): the visible terrain sections of the frame and the entity pass.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.client.MinecraftForgeClient;

/**
 * Each frame, the sections of the loaded chunks within the render distance whose box is in the
 * frustum are the visible ones (field_72755_R). The entity pass draws the entities whose chunk
 * section is visible; for the first two passes after (re)loading, the counter is still running.
 */
public class RenderGlobal {
    private final Minecraft mc;
    private List<ContainerLocalRenderInformation> field_72755_R = new ArrayList<>();
    private int field_72740_G = 2;
    private final Map<BlockPos, RenderChunk> compiled = new HashMap<>();
    private World compiledWorld;

    public RenderGlobal(Minecraft mc) {
        this.mc = mc;
    }

    /** Drops every compiled section; they are built again as they come into view. */
    public void func_72712_a() {
        compiled.clear();
        field_72740_G = 2;
    }

    /** Stand-in only: finds the visible sections for a camera at (x, y, z). */
    public void setupTerrain(World world, double x, double y, double z, Frustum frustum) {
        if (world != compiledWorld) {
            func_72712_a();
            compiledWorld = world;
        }
        List<ContainerLocalRenderInformation> infos = new ArrayList<>();
        int distance = mc.field_71474_y.field_151451_c;
        int cameraX = (int) Math.floor(x) >> 4, cameraZ = (int) Math.floor(z) >> 4;
        for (Chunk chunk : world.loadedChunks().values()) {
            if (Math.abs(chunk.field_76635_g - cameraX) > distance || Math.abs(chunk.field_76647_h - cameraZ) > distance)
                continue;
            for (int section = 0; section < 16; section++) {
                BlockPos pos = new BlockPos(chunk.field_76635_g * 16, section * 16, chunk.field_76647_h * 16);
                AxisAlignedBB box = new AxisAlignedBB(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                        pos.func_177958_n() + 16, pos.func_177956_o() + 16, pos.func_177952_p() + 16);
                if (!frustum.contains(box)) continue;
                RenderChunk renderChunk = compiled.computeIfAbsent(pos, key -> new RenderChunk(world, key));
                infos.add(new ContainerLocalRenderInformation(renderChunk));
            }
        }
        field_72755_R = infos;
    }

    /** Stand-in only: the entity pass of the current Forge render pass, for the given camera. */
    public void renderEntities(Entity view, Frustum frustum, float partialTicks) {
        int pass = MinecraftForgeClient.getRenderPass();
        if (field_72740_G > 0) {
            if (pass > 0) return;
            field_72740_G--;
        }
        World world = mc.field_71441_e;
        RenderManager manager = mc.func_175598_ae();
        double x = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partialTicks;
        double y = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partialTicks;
        double z = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partialTicks;
        manager.func_180597_a(world, mc.field_71466_p, view, mc.field_147125_j, mc.field_71474_y, partialTicks);
        manager.func_178628_a(x, y, z);
        Set<BlockPos> visible = new HashSet<>();
        for (ContainerLocalRenderInformation info : field_72755_R) visible.add(info.renderChunk.func_178568_j());
        for (Entity entity : new ArrayList<>(world.func_72910_y())) {
            if (!visible.contains(new BlockPos(entity.field_70176_ah * 16, entity.field_70162_ai * 16,
                    entity.field_70164_aj * 16))) continue;
            if (entity == view && mc.field_71474_y.field_74320_O == 0) continue;
            if (entity.shouldRenderInPass(pass) && manager.func_178635_a(entity, frustum, x, y, z))
                manager.func_188388_a(entity, partialTicks, false);
        }
    }

    class ContainerLocalRenderInformation {
        final RenderChunk renderChunk;

        ContainerLocalRenderInformation(RenderChunk renderChunk) {
            this.renderChunk = renderChunk;
        }
    }
}
