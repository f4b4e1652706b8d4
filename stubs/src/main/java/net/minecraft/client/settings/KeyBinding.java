// Stand-in of the host (Minecraft 1.12.2): a named key with its held state and its count of presses.
package net.minecraft.client.settings;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;

/** Codes below 0 are mouse buttons: -100 is button 0, -99 button 1. */
public class KeyBinding {
    private static final List<KeyBinding> ALL = new ArrayList<>();
    private final String description;
    private final int keyCode;
    private boolean pressed;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        ALL.add(this);
    }

    public int func_151463_i() {
        return keyCode;
    }

    public boolean func_151470_d() {
        return pressed;
    }

    /** True once per press, counting presses not yet taken. */
    public boolean func_151468_f() {
        if (pressTime == 0) return false;
        pressTime--;
        return true;
    }

    public String getDisplayName() {
        return keyCode < 0 ? "Button " + (keyCode + 101) : Keyboard.getKeyName(keyCode);
    }

    public static void func_74510_a(int keyCode, boolean pressed) {
        for (KeyBinding binding : ALL)
            if (binding.keyCode == keyCode && keyCode != 0) binding.pressed = pressed;
    }

    /** Stand-in only: a press of the code, as a key or button going down (counts a press and holds it). */
    public static void press(int keyCode) {
        for (KeyBinding binding : ALL)
            if (binding.keyCode == keyCode && keyCode != 0) {
                binding.pressTime++;
                binding.pressed = true;
            }
    }

    /** Stand-in only: the translation key given at construction. */
    public String description() {
        return description;
    }
}
