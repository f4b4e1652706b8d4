/*
 * Shared naming constants and builders for namespaced resource and sound ids.
 */
package fr.brasabex.beyondthespace.api;

import java.util.Locale;

/** Registry names and versions shared by every runtime package. */
public final class SpaceIds {
    public static final String MOD_ID = "beyondthespace";
    public static final String MOD_NAME = "Beyond The Space";
    public static final String VERSION = "1.1.0";
    public static final String MINECRAFT_VERSION = "1.12.2";
    public static final String FORGE_VERSION = "14.23.5.2859";
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Evaluates to beyondthespace_v1, so a change to the protocol version changes the channel
     * name.
     */
    public static final String NETWORK_CHANNEL = MOD_ID + "_v" + PROTOCOL_VERSION;
    public static final String REMOTE = "orbital_remote";
    public static final String REMOTE_TEXTURE = "textures/items/" + REMOTE + ".png";
    public static final String MENU_TEXTURE = "textures/gui/skill_menu.png";

    private SpaceIds() {
    }

    public static String resource(String path) {
        // Prefixes the path with the mod id and a colon, for example
        // beyondthespace:textures/gui/skill_menu.png.
        return MOD_ID + ":" + path;
    }

    public static String sound(AttackId attack, LaunchPhase phase) {
        // For example, FIRING gives beyondthespace:<resource path>.firing. Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        return resource(attack.getResourcePath() + "." + phase.name().toLowerCase(Locale.ROOT));
    }
}
