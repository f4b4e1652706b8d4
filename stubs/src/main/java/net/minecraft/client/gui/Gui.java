// Stand-in of the host (Minecraft 1.12.2): flat and gradient rectangles, drawn through the Tessellator.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import org.lwjgl.opengl.GL11;

public class Gui {
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
        rect(left, top, right, bottom, color, color);
    }

    protected void func_73733_a(int left, int top, int right, int bottom, int startColor, int endColor) {
        rect(left, top, right, bottom, startColor, endColor);
    }

    /**
     * Unlike Minecraft, this stub neither swaps the corners into order nor enables blending or
     * disables texturing around the draw; it only emits the quad.
     */
    private static void rect(int left, int top, int right, int bottom, int topColor, int bottomColor) {
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        vertex(buffer, right, top, topColor);
        vertex(buffer, left, top, topColor);
        vertex(buffer, left, bottom, bottomColor);
        vertex(buffer, right, bottom, bottomColor);
        Tessellator.func_178181_a().func_78381_a();
    }

    private static void vertex(BufferBuilder buffer, int x, int y, int argb) {
        buffer.func_181662_b(x, y, 0).func_181666_a((argb >> 16 & 255) / 255F, (argb >> 8 & 255) / 255F,
                (argb & 255) / 255F, (argb >>> 24) / 255F).func_181675_d();
    }
}
