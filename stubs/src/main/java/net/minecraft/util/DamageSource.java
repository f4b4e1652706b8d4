// Stand-in of the host (Minecraft 1.12.2): the kind of a hit.
package net.minecraft.util;

import net.minecraft.entity.player.EntityPlayer;

public class DamageSource {
    public static final DamageSource FALL = new DamageSource("fall").func_76348_h();
    public static final DamageSource OUT_OF_WORLD = new DamageSource("outOfWorld").func_76348_h().setHarmsCreative();
    public static final DamageSource field_76377_j = new DamageSource("generic").func_76348_h();

    public final String type;
    private boolean harmsCreative;

    public DamageSource(String type) { this.type = type; }

    public static DamageSource func_76365_a(EntityPlayer player) { return new EntityDamageSource("player", player); }

    /** Nothing here has armor or resistance, so bypassing them changes nothing. */
    public DamageSource func_76348_h() { return this; }
    public DamageSource func_151518_m() { return this; }
    public DamageSource setHarmsCreative() { harmsCreative = true; return this; }
    public boolean canHarmInCreative() { return harmsCreative; }
    @Override public String toString() { return type; }
}
