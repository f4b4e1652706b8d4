// Stand-in of the host (Minecraft 1.12.2): a block with its properties.
package net.minecraft.block.state;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public interface IBlockState {
    Block func_177230_c();

    Material func_185904_a();

    /** The block's shape in block-local coordinates, or null when it has none. */
    AxisAlignedBB func_185900_c(IBlockAccess world, BlockPos pos);

    EnumBlockRenderType func_185901_i();

    boolean func_185914_p();
}
