// Stand-in of the host (Minecraft 1.12.2): the block atlas, a 16 x 16 grid handing one cell to each sprite name.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

public class TextureMap {
    public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");
    private static final int GRID = 16;
    private final Map<String, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    /** The sprite of that name; a new name takes the next free cell (the grid wraps when full). */
    public TextureAtlasSprite sprite(String name) {
        return sprites.computeIfAbsent(name, key -> {
            int cell = sprites.size() % (GRID * GRID);
            float u = (float) (cell % GRID) / GRID;
            float v = (float) (cell / GRID) / GRID;
            return new TextureAtlasSprite(key, u, u + 1F / GRID, v, v + 1F / GRID);
        });
    }
}
