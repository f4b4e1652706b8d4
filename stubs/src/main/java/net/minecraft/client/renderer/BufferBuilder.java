// Stand-in of the host (Minecraft 1.12.2): collects the vertices of one draw and checks each against the format.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.vertex.VertexFormat;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.StandinGL;

public class BufferBuilder {
    private boolean building;
    private int mode;
    private VertexFormat format;
    private int vertexCount;
    private final List<String> pending = new ArrayList<>();

    public void func_181668_a(int mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        this.mode = mode;
        this.format = format;
        vertexCount = 0;
        pending.clear();
    }

    /**
     * This stub ignores every coordinate and only records the element's name, while Minecraft
     * writes the values into its byte buffer.
     */
    public BufferBuilder func_181662_b(double x, double y, double z) {
        return element("position");
    }

    public BufferBuilder func_187315_a(double u, double v) {
        return element("uv");
    }

    public BufferBuilder func_181666_a(float red, float green, float blue, float alpha) {
        return element("color");
    }

    /** Ends a vertex; one whose elements differ from the format is reported as a GL error. */
    public void func_181675_d() {
        if (!format.elements().equals(pending))
            StandinGL.error("vertex " + pending + " does not match format " + format + " " + format.elements());
        pending.clear();
        vertexCount++;
    }

    private BufferBuilder element(String element) {
        if (!building) throw new IllegalStateException("Not building!");
        pending.add(element);
        return this;
    }

    void finish() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (!pending.isEmpty()) StandinGL.error("vertex " + pending + " left without endVertex");
        pending.clear();
        if (mode == GL11.GL_QUADS && vertexCount % 4 != 0) StandinGL.error("quads draw with " + vertexCount + " vertices");
        if (mode == GL11.GL_TRIANGLES && vertexCount % 3 != 0) StandinGL.error("triangles draw with " + vertexCount + " vertices");
        StandinGL.countDraw(vertexCount);
    }
}
