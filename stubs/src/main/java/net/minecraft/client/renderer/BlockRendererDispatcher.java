// Stand-in of the host (Minecraft 1.12.2): gives each block a cube model skinned with its own atlas sprite.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;

/** Blocks drawn as a model get one untinted quad per face; the others an empty model. */
public class BlockRendererDispatcher {
    private final TextureMap atlas;

    public BlockRendererDispatcher(TextureMap atlas) {
        this.atlas = atlas;
    }

    /**
     * This stub builds a plain cube on every call, one untinted quad per face, instead of
     * returning the baked model Minecraft loads from blockstate and model files.
     */
    public IBakedModel func_184389_a(IBlockState state) {
        boolean cube = state.func_185901_i() == EnumBlockRenderType.MODEL;
        TextureAtlasSprite sprite = atlas.sprite(cube ? "blocks/" + state.func_177230_c() : "missingno");
        Map<EnumFacing, List<BakedQuad>> faces = new EnumMap<>(EnumFacing.class);
        for (EnumFacing face : EnumFacing.values()) {
            List<BakedQuad> quads = new ArrayList<>();
            if (cube) quads.add(new BakedQuad(face, -1, sprite));
            faces.put(face, quads);
        }
        return new IBakedModel() {
            @Override
            public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
                return side == null ? Collections.<BakedQuad>emptyList() : faces.get(side);
            }

            @Override
            public TextureAtlasSprite func_177554_e() {
                return sprite;
            }
        };
    }
}
