// Stand-in of the host (Minecraft 1.12.2): game modes and the abilities each grants.
package net.minecraft.world;

import java.util.Locale;

import net.minecraft.entity.player.PlayerCapabilities;

public enum GameType {
    NOT_SET(-1), SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

    private final int id;

    GameType(int id) { this.id = id; }

    public int func_77148_a() { return id; }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    /** Unknown ids give SURVIVAL. */
    public static GameType func_77146_a(int id) {
        for (GameType type : values()) if (type.id == id) return type;
        return SURVIVAL;
    }

    /**
     * Leaves the edit permission unset; Minecraft also sets it, denying edits in adventure and
     * spectator.
     */
    public void configurePlayerCapabilities(PlayerCapabilities caps) {
        if (this == CREATIVE) {
            caps.field_75101_c = true;
            caps.isCreativeMode = true;
            caps.disableDamage = true;
        } else if (this == SPECTATOR) {
            caps.field_75101_c = true;
            caps.isCreativeMode = false;
            caps.disableDamage = true;
            caps.field_75100_b = true;
        } else {
            caps.field_75101_c = false;
            caps.isCreativeMode = false;
            caps.disableDamage = false;
            caps.field_75100_b = false;
        }
    }
}
