// Stand-in of the host (Minecraft 1.12.2): what a block is made of.
package net.minecraft.block.material;

public class Material {
    public static final Material AIR = new Material(false, false, false);
    public static final Material SOLID = new Material(true, true, false);
    public static final Material field_151584_j = new Material(true, true, false);

    private final boolean solid;
    private final boolean blocksMovement;
    private final boolean liquid;

    /**
     * Takes the three flags directly; Minecraft's Material is built from a map colour and gets
     * these flags from its subclasses.
     */
    public Material(boolean solid, boolean blocksMovement, boolean liquid) {
        this.solid = solid; this.blocksMovement = blocksMovement; this.liquid = liquid;
    }

    public boolean func_76220_a() { return solid; }
    public boolean func_76230_c() { return blocksMovement; }
    public boolean func_76224_d() { return liquid; }
}
