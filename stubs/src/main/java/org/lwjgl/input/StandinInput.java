// Stand-in of the host (LWJGL 2): device state the launcher sets in place of a keyboard and mouse.
package org.lwjgl.input;

public final class StandinInput {
    static final boolean[] KEYS = new boolean[256];
    static final boolean[] BUTTONS = new boolean[8];
    static int mouseX;
    static int mouseY;

    private StandinInput() {
    }

    public static void setKeyDown(int key, boolean down) {
        if (key > 0 && key < KEYS.length) KEYS[key] = down;
    }

    public static void setButtonDown(int button, boolean down) {
        if (button >= 0 && button < BUTTONS.length) BUTTONS[button] = down;
    }

    /** Position in display pixels, y growing upwards as LWJGL reports it. */
    public static void setMousePosition(int x, int y) {
        mouseX = x;
        mouseY = y;
    }
}
