// Stand-in of the host (Forge 14.23.5.2859): item models mods assign, checked against assets/<domain>/models/item.
package net.minecraftforge.client.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.item.Item;

/** A model whose JSON is not on the class path is reported when it is assigned. */
public class ModelLoader {
    private static final Map<String, ModelResourceLocation> MODELS = new HashMap<>();

    public static void setCustomModelResourceLocation(Item item, int metadata, ModelResourceLocation model) {
        MODELS.put(item.getRegistryName() + "@" + metadata, model);
        String path = "assets/" + model.getDomain() + "/models/item/" + model.getPath() + ".json";
        try (InputStream in = ModelLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) System.out.println("[model] missing " + path + " for " + model);
        } catch (IOException e) {
            System.out.println("[model] unreadable " + path + ": " + e);
        }
    }

    /** Stand-in only: the model assigned to the item and metadata, or null. */
    public static ModelResourceLocation model(Item item, int metadata) {
        return MODELS.get(item.getRegistryName() + "@" + metadata);
    }
}
