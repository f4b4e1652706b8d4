// Stand-in of the host (Minecraft 1.12.2): a block type with a single state.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class Block {
    private static final AxisAlignedBB FULL = new AxisAlignedBB(0, 0, 0, 1, 1, 1);
    private final String name;
    private final Material material;
    private final IBlockState state = new IBlockState() {
        @Override public Block func_177230_c() { return Block.this; }
        @Override public Material func_185904_a() { return material; }
        // Null unless the material blocks movement, and world and position are ignored;
        // Minecraft's default block bounding box is a full cube.
        @Override public AxisAlignedBB func_185900_c(IBlockAccess world, BlockPos pos) { return material.func_76230_c() ? FULL : null; }
        @Override public EnumBlockRenderType func_185901_i() { return material == Material.AIR ? EnumBlockRenderType.INVISIBLE : EnumBlockRenderType.MODEL; }
        @Override public boolean func_185914_p() { return material.func_76220_a(); }
        @Override public String toString() { return name; }
    };

    public Block(String name, Material material) { this.name = name; this.material = material; }

    public IBlockState func_176223_P() { return state; }
    @Override public String toString() { return name; }
}
