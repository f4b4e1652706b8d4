// Stand-in of the host (Minecraft 1.12.2): the vanilla sounds the mod plays, named by their field.
package net.minecraft.init;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public class SoundEvents {
    public static final SoundEvent field_187525_aO = sound("field_187525_aO");
    public static final SoundEvent field_187534_aX = sound("field_187534_aX");
    public static final SoundEvent field_187539_bB = sound("field_187539_bB");
    public static final SoundEvent field_187752_dd = sound("field_187752_dd");
    public static final SoundEvent field_187754_de = sound("field_187754_de");
    public static final SoundEvent field_187814_ei = sound("field_187814_ei");
    public static final SoundEvent field_187855_gD = sound("field_187855_gD");
    public static final SoundEvent field_193782_bq = sound("field_193782_bq");

    private SoundEvents() {}

    /**
     * Each sound is named here by its field name, not by the event's registered name as in
     * Minecraft.
     */
    private static SoundEvent sound(String name) { return new SoundEvent(new ResourceLocation("minecraft", name)); }
}
