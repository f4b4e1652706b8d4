// Stand-in of the host (LWJGL 2): button states and pointer position set through StandinInput.
package org.lwjgl.input;

public final class Mouse {
    private Mouse() {
    }

    public static boolean isButtonDown(int button) {
        return button >= 0 && button < StandinInput.BUTTONS.length && StandinInput.BUTTONS[button];
    }

    public static int getX() {
        return StandinInput.mouseX;
    }

    public static int getY() {
        return StandinInput.mouseY;
    }
}
