// Stand-in of the host (Minecraft 1.12.2): the GUI size, the display divided by the largest scale that keeps 320 x 240.
package net.minecraft.client.gui;

public class ScaledResolution {
    private final int width;
    private final int height;
    private final int scale;

    public ScaledResolution(int displayWidth, int displayHeight) {
        int factor = 1;
        while (displayWidth / (factor + 1) >= 320 && displayHeight / (factor + 1) >= 240) factor++;
        scale = factor;
        width = (int) Math.ceil((double) displayWidth / factor);
        height = (int) Math.ceil((double) displayHeight / factor);
    }

    public int func_78326_a() {
        return width;
    }

    public int func_78328_b() {
        return height;
    }

    /** Stand-in only: display pixels per GUI pixel. */
    public int scale() {
        return scale;
    }
}
