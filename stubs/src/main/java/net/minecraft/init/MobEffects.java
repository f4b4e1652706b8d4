// Stand-in of the host (Minecraft 1.12.2): potion effects.
package net.minecraft.init;

import net.minecraft.potion.Potion;

public class MobEffects {
    /** Levitation: lifts the entity instead of gravity. */
    public static final Potion field_188424_y = new Potion("levitation");

    private MobEffects() {}
}
