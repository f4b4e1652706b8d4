// Stand-in of the host (Minecraft 1.12.2): loads each PNG from assets/<domain>/<path> on the class path once.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.opengl.GL11;

/**
 * A texture that cannot be loaded is reported once and replaced by one shared "missing" texture,
 * as the host does. The block atlas is registered from the start and loads nothing.
 */
public class TextureManager {
    private final Map<ResourceLocation, Integer> textures = new HashMap<>();
    private final TextureMap blocks = new TextureMap();
    private int missing;

    public TextureManager() {
        textures.put(TextureMap.field_110575_b, GL11.glGenTextures());
    }

    public void func_110577_a(ResourceLocation location) {
        Integer texture = textures.get(location);
        if (texture == null) {
            texture = load(location);
            textures.put(location, texture);
        }
        GlStateManager.func_179144_i(texture);
    }

    public TextureMap blocks() {
        return blocks;
    }

    private int load(ResourceLocation location) {
        String path = "assets/" + location.getDomain() + "/" + location.getPath();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                System.out.println("[texture] missing " + location);
                return missing();
            }
            if (ImageIO.read(in) == null) {
                System.out.println("[texture] unreadable " + location);
                return missing();
            }
            return GL11.glGenTextures();
        } catch (IOException e) {
            System.out.println("[texture] unreadable " + location + ": " + e);
            return missing();
        }
    }

    private int missing() {
        if (missing == 0) missing = GL11.glGenTextures();
        return missing;
    }
}
