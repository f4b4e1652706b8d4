// Stand-in of the host (Minecraft 1.12.2 + Forge): what kind of world a dimension is.
package net.minecraft.world;

public class WorldProvider {
    private final int dimension;

    public WorldProvider(int dimension) { this.dimension = dimension; }

    public int getDimension() { return dimension; }

    public float func_76571_f() { return 128.0F; }
}
