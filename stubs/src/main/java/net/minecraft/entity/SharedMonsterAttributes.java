// Stand-in of the host (Minecraft 1.12.2): the attributes every living entity has.
package net.minecraft.entity;

import net.minecraft.entity.ai.attributes.IAttribute;

public class SharedMonsterAttributes {
    public static final IAttribute MAX_HEALTH = attribute(20.0D);
    /** Knockback resistance, 0 (full push) to 1 (none). */
    public static final IAttribute field_111266_c = attribute(0.0D);

    private SharedMonsterAttributes() {}

    private static IAttribute attribute(double value) {
        return new IAttribute() {
            @Override public double getDefaultValue() { return value; }
        };
    }
}
