// Stand-in of the host (Forge 14.23.5.2859): item models mods assign, checked against assets/<domain>/models/item.
package net.minecraftforge.client.model;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.item.Item;

/** A model whose JSON is not on the class path is reported when it is assigned. */
public class ModelLoader {
    public static void setCustomModelResourceLocation(Item item, int metadata, ModelResourceLocation model) {
        String path = "assets/" + model.getDomain() + "/models/item/" + model.getPath() + ".json";
        try (InputStream in = ModelLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) System.out.println("[model] missing " + path + " for " + model);
            else System.out.println("[model] " + item.getRegistryName() + " meta " + metadata + " -> " + model);
        } catch (IOException e) {
            System.out.println("[model] unreadable " + path + ": " + e);
        }
    }
}
