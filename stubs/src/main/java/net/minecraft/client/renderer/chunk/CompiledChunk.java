// Stand-in of the host (Minecraft 1.12.2): which block layers of a 16^3 section have anything to draw.
package net.minecraft.client.renderer.chunk;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.util.BlockRenderLayer;

public class CompiledChunk {
    private final Set<BlockRenderLayer> layers;

    public CompiledChunk(Set<BlockRenderLayer> layers) {
        this.layers = EnumSet.noneOf(BlockRenderLayer.class);
        this.layers.addAll(layers);
    }

    public boolean func_178491_b(BlockRenderLayer layer) {
        return !layers.contains(layer);
    }
}
