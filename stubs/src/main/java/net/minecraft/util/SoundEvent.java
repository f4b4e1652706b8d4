// Stand-in of the host (Minecraft 1.12.2): a sound event named by a resource location.
package net.minecraft.util;

public class SoundEvent {
    private final ResourceLocation name;

    public SoundEvent(ResourceLocation name) { this.name = name; }

    @Override public String toString() { return name.toString(); }
}
