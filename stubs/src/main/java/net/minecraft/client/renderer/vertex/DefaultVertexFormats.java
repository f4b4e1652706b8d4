// Stand-in of the host (Minecraft 1.12.2): the vertex formats the mod builds buffers with.
package net.minecraft.client.renderer.vertex;

public class DefaultVertexFormats {
    public static final VertexFormat field_181706_f = new VertexFormat("POSITION_COLOR", "position", "color");
    public static final VertexFormat field_181709_i = new VertexFormat("POSITION_TEX_COLOR", "position", "uv", "color");
}
