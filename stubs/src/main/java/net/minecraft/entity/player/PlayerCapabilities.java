// Stand-in of the host (Minecraft 1.12.2): a player's abilities.
package net.minecraft.entity.player;

import net.minecraft.nbt.NBTTagCompound;

public class PlayerCapabilities {
    public boolean disableDamage;
    /** Flying now. */
    public boolean field_75100_b;
    /** May fly. */
    public boolean field_75101_c;
    public boolean isCreativeMode;

    void write(NBTTagCompound tag) {
        // Minecraft also stores flySpeed, walkSpeed and mayBuild under this tag; this stub keeps
        // only four flags.
        NBTTagCompound abilities = new NBTTagCompound();
        abilities.func_74757_a("invulnerable", disableDamage);
        abilities.func_74757_a("flying", field_75100_b);
        abilities.func_74757_a("mayfly", field_75101_c);
        abilities.func_74757_a("instabuild", isCreativeMode);
        tag.func_74782_a("abilities", abilities);
    }

    void read(NBTTagCompound tag) {
        NBTTagCompound abilities = tag.func_74775_l("abilities");
        disableDamage = abilities.func_74767_n("invulnerable");
        field_75100_b = abilities.func_74767_n("flying");
        field_75101_c = abilities.func_74767_n("mayfly");
        isCreativeMode = abilities.func_74767_n("instabuild");
    }

    @Override public String toString() {
        return "mayfly=" + field_75101_c + " flying=" + field_75100_b + " invulnerable=" + disableDamage;
    }
}
