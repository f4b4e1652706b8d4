// Stand-in of the host (Minecraft 1.12.2): block tints; no block has a colour handler here, so none is tinted.
package net.minecraft.client.renderer.color;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockColors {
    /** -1, meaning no tint, as for any block without a colour handler. */
    public int func_186724_a(IBlockState state, IBlockAccess world, BlockPos pos, int tintIndex) {
        return -1;
    }
}
