// Stand-in of the host (Minecraft 1.12.2): the square world border, centred on 0 0.
package net.minecraft.world.border;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

public class WorldBorder {
    /**
     * With no setter, the centre always stays at 0 0 in this stub, while the host's border can be
     * re-centred.
     */
    private double centerX, centerZ;
    private double diameter = 6.0E7D;

    public double minX() { return centerX - diameter / 2.0D; }
    public double maxX() { return centerX + diameter / 2.0D; }
    public double minZ() { return centerZ - diameter / 2.0D; }
    public double maxZ() { return centerZ + diameter / 2.0D; }
    public double getDiameter() { return diameter; }
    public void setDiameter(double value) { diameter = value; }

    public boolean func_177746_a(BlockPos pos) {
        return pos.func_177958_n() + 1 > minX() && pos.func_177958_n() < maxX()
                && pos.func_177952_p() + 1 > minZ() && pos.func_177952_p() < maxZ();
    }

    public boolean func_177743_a(AxisAlignedBB box) {
        return box.field_72336_d > minX() && box.field_72340_a < maxX() && box.field_72334_f > minZ() && box.field_72339_c < maxZ();
    }
}
