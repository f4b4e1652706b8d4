// Stand-in of the host (Forge 14.23.5.2859): a registry of named entries.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

public interface IForgeRegistry<V extends IForgeRegistryEntry<V>> {
    void register(V value);

    V getValue(ResourceLocation name);

    /** Plain map-backed registry; a duplicate or unnamed entry throws. */
    final class Simple<V extends IForgeRegistryEntry<V>> implements IForgeRegistry<V> {
        private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();

        @Override public void register(V value) {
            ResourceLocation name = value.getRegistryName();
            if (name == null) throw new IllegalArgumentException("Entry has no registry name: " + value);
            if (entries.containsKey(name)) throw new IllegalArgumentException("Duplicate registry name: " + name);
            entries.put(name, value);
            // Each registration is printed to standard output, which Forge's registry does not do:
            // the type's simple name in lower case, then the entry name.
            System.out.println("[registry] " + value.getRegistryType().getSimpleName().toLowerCase() + " " + name);
        }

        @Override public V getValue(ResourceLocation name) { return entries.get(name); }
    }
}
