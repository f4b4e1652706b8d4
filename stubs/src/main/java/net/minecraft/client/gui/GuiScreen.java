// Stand-in of the host (Minecraft 1.12.2): a screen with its size, input callbacks and lifecycle.
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import org.lwjgl.input.Keyboard;

public class GuiScreen extends Gui {
    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    protected FontRenderer field_146289_q;

    /** Stand-in only (the host's setWorldAndResolution): sets the size, then calls initGui. */
    public void open(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        func_73866_w_();
    }

    public void func_73866_w_() {
    }

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    public void func_73876_c() {
    }

    public boolean func_73868_f() {
        return true;
    }

    /** Escape closes the screen. */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(null);
    }

    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
    }

    public void func_146281_b() {
    }

    /** Stand-in only: hands a key press to keyTyped. */
    public void typeKey(char typedChar, int keyCode) throws IOException {
        func_73869_a(typedChar, keyCode);
    }

    /** Stand-in only: hands a click to mouseClicked. */
    public void click(int mouseX, int mouseY, int mouseButton) throws IOException {
        func_73864_a(mouseX, mouseY, mouseButton);
    }
}
