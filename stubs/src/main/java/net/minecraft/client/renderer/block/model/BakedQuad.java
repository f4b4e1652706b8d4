// Stand-in of the host (Minecraft 1.12.2): one face quad of a baked model.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

/**
 * Unlike the host's quad, this one carries no vertex data or format.
 */
public class BakedQuad {
    private final EnumFacing face;
    private final int tintIndex;
    private final TextureAtlasSprite sprite;

    public BakedQuad(EnumFacing face, int tintIndex, TextureAtlasSprite sprite) {
        this.face = face;
        this.tintIndex = tintIndex;
        this.sprite = sprite;
    }

    public EnumFacing func_178210_d() {
        return face;
    }

    public int func_178211_c() {
        return tintIndex;
    }

    public boolean func_178212_b() {
        return tintIndex != -1;
    }

    public TextureAtlasSprite func_187508_a() {
        return sprite;
    }
}
