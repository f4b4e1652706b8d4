// Stand-in of the host (Forge 14.23.5.2859): keeps the key bindings mods register.
package net.minecraftforge.fml.client.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.settings.KeyBinding;

public class ClientRegistry {
    private static final List<KeyBinding> KEYS = new ArrayList<>();

    public static void registerKeyBinding(KeyBinding key) {
        if (KEYS.contains(key)) return;
        KEYS.add(key);
        System.out.println("[keybinding] " + key.description() + " " + key.getDisplayName());
    }

    /** Stand-in only: the bindings registered so far. */
    public static List<KeyBinding> keyBindings() {
        return KEYS;
    }
}
