// Stand-in of the host (Minecraft 1.12.2): a block model ready to draw.
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

public interface IBakedModel {
    /** The quads culled against the given face, or the unculled ones for a null face. */
    List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand);

    TextureAtlasSprite func_177554_e();
}
