// Stand-in of the host (Minecraft 1.12.2): a 16^3 section of terrain, compiled from the world's blocks.
package net.minecraft.client.renderer.chunk;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Model blocks go to SOLID, liquids to TRANSLUCENT. */
public class RenderChunk {
    private final BlockPos position;
    private final CompiledChunk compiled;

    /**
     * Compiles at once in the constructor, unlike the host, which starts sections empty and
     * compiles them later on worker threads.
     */
    public RenderChunk(World world, BlockPos position) {
        this.position = position;
        Set<BlockRenderLayer> layers = EnumSet.noneOf(BlockRenderLayer.class);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16 && layers.size() < 2; x++)
            for (int y = 0; y < 16 && layers.size() < 2; y++)
                for (int z = 0; z < 16 && layers.size() < 2; z++) {
                    EnumBlockRenderType type = world.func_180495_p(pos.func_181079_c(position.func_177958_n() + x,
                            position.func_177956_o() + y, position.func_177952_p() + z)).func_185901_i();
                    if (type == EnumBlockRenderType.MODEL) layers.add(BlockRenderLayer.SOLID);
                    if (type == EnumBlockRenderType.LIQUID) layers.add(BlockRenderLayer.TRANSLUCENT);
                }
        compiled = new CompiledChunk(layers);
    }

    public BlockPos func_178568_j() {
        return position;
    }

    public CompiledChunk func_178571_g() {
        return compiled;
    }
}
