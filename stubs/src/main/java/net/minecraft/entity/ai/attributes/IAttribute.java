// Stand-in of the host (Minecraft 1.12.2): an entity attribute with its default value.
package net.minecraft.entity.ai.attributes;

public interface IAttribute {
    double getDefaultValue();
}
