// Stand-in of the host (Minecraft 1.12.2): the ordered elements each vertex of a buffer carries.
package net.minecraft.client.renderer.vertex;

import java.util.Arrays;
import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<String> elements;

    /** Elements among "position", "color", "uv", "lightmap", "normal". */
    public VertexFormat(String name, String... elements) {
        this.name = name;
        this.elements = Arrays.asList(elements);
    }

    public List<String> elements() {
        return elements;
    }

    @Override
    public String toString() {
        return name;
    }
}
