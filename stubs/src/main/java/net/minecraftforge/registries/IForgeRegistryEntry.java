// Stand-in of the host (Forge 14.23.5.2859): something stored in a registry under a name.
package net.minecraftforge.registries;

import net.minecraft.util.ResourceLocation;

public interface IForgeRegistryEntry<V> {
    ResourceLocation getRegistryName();

    Class<V> getRegistryType();

    /** Keeps the registry name for subclasses. */
    abstract class Impl<T extends IForgeRegistryEntry<T>> implements IForgeRegistryEntry<T> {
        private ResourceLocation registryName;

        @SuppressWarnings("unchecked")
        public final T setRegistryName(String domain, String path) { return setRegistryName(new ResourceLocation(domain, path)); }

        @SuppressWarnings("unchecked")
        public final T setRegistryName(ResourceLocation name) {
            if (registryName != null) throw new IllegalStateException("Registry name already set: " + registryName);
            registryName = name;
            return (T) this;
        }

        @Override public final ResourceLocation getRegistryName() { return registryName; }
    }
}
