// Stand-in of the host (Minecraft 1.12.2): draws one kind of entity at a camera-relative position.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import org.lwjgl.opengl.GL11;

/** The model of every entity here is its box: six quads, drawn through the Tessellator. */
public class Render<T extends Entity> {
    protected final RenderManager renderManager;

    protected Render(RenderManager renderManager) {
        this.renderManager = renderManager;
    }

    /**
     * Unlike the host's base renderer, which draws only the name label here, this draws the
     * entity's box and ignores yaw and partialTicks.
     */
    public void doRender(T entity, double x, double y, double z, float yaw, float partialTicks) {
        drawBox(entity, x, y, z);
    }

    static void drawBox(Entity entity, double x, double y, double z) {
        double w = entity.field_70130_N / 2;
        double h = entity.field_70131_O;
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        double[][] faces = {
                {-w, 0, -w, w, 0, -w, w, 0, w, -w, 0, w}, {-w, h, -w, -w, h, w, w, h, w, w, h, -w},
                {-w, 0, -w, -w, h, -w, w, h, -w, w, 0, -w}, {-w, 0, w, w, 0, w, w, h, w, -w, h, w},
                {-w, 0, -w, -w, 0, w, -w, h, w, -w, h, -w}, {w, 0, -w, w, h, -w, w, h, w, w, 0, w}};
        for (double[] face : faces)
            for (int i = 0; i < 12; i += 3)
                buffer.func_181662_b(x + face[i], y + face[i + 1], z + face[i + 2]).func_181666_a(1, 1, 1, 1)
                        .func_181675_d();
        Tessellator.func_178181_a().func_78381_a();
    }
}
