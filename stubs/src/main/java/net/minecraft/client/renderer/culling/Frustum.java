// Stand-in of the host (Minecraft 1.12.2): the view frustum of the current GL projection and modelview.
package net.minecraft.client.renderer.culling;

import java.nio.FloatBuffer;

import net.minecraft.util.math.AxisAlignedBB;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * The six planes come from projection x modelview as they are when the frustum is made; boxes are
 * given in world coordinates and shifted by the position set with func_78547_a (the camera).
 */
public class Frustum {
    private final double[][] planes = new double[6][];
    private double x, y, z;

    public Frustum() {
        FloatBuffer buffer = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, buffer);
        float[] p = new float[16];
        buffer.get(p);
        buffer.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, buffer);
        float[] m = new float[16];
        buffer.get(m);
        double[] c = new double[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++)
                for (int k = 0; k < 4; k++) c[col * 4 + row] += p[k * 4 + row] * m[col * 4 + k];
        for (int i = 0; i < 3; i++) {
            planes[i * 2] = plane(c, i, 1);
            planes[i * 2 + 1] = plane(c, i, -1);
        }
    }

    private static double[] plane(double[] c, int row, int sign) {
        double[] plane = new double[4];
        for (int col = 0; col < 4; col++) plane[col] = c[col * 4 + 3] + sign * c[col * 4 + row];
        return plane;
    }

    public void func_78547_a(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Stand-in only: whether the box (world coordinates) is at least partly inside. */
    public boolean contains(AxisAlignedBB box) {
        double minX = box.field_72340_a - x, minY = box.field_72338_b - y, minZ = box.field_72339_c - z;
        double maxX = box.field_72336_d - x, maxY = box.field_72337_e - y, maxZ = box.field_72334_f - z;
        for (double[] plane : planes) {
            double px = plane[0] >= 0 ? maxX : minX;
            double py = plane[1] >= 0 ? maxY : minY;
            double pz = plane[2] >= 0 ? maxZ : minZ;
            if (plane[0] * px + plane[1] * py + plane[2] * pz + plane[3] < 0) return false;
        }
        return true;
    }
}
