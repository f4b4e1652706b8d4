// Stand-in of the host (LWJGL 2): GLU perspective and look-at, multiplied onto the current matrix.
package org.lwjgl.util.glu;

import org.lwjgl.opengl.StandinGL;

public final class GLU {
    private GLU() {
    }

    /**
     * LWJGL returns unchanged when fovy or aspect is zero or zNear equals zFar; this stub has no
     * such check and multiplies in infinite or NaN entries.
     */
    public static void gluPerspective(float fovy, float aspect, float zNear, float zFar) {
        double f = 1.0 / Math.tan(Math.toRadians(fovy) / 2);
        double[] m = new double[16];
        m[0] = f / aspect;
        m[5] = f;
        m[10] = (zFar + zNear) / (zNear - zFar);
        m[11] = -1;
        m[14] = 2.0 * zFar * zNear / (zNear - zFar);
        StandinGL.multiply(m);
    }

    public static void gluLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                                 float upX, float upY, float upZ) {
        double[] f = normalize(new double[]{centerX - eyeX, centerY - eyeY, centerZ - eyeZ});
        double[] s = normalize(cross(f, new double[]{upX, upY, upZ}));
        double[] u = cross(s, f);
        double[] m = new double[16];
        for (int i = 0; i < 3; i++) {
            m[i * 4] = s[i];
            m[i * 4 + 1] = u[i];
            m[i * 4 + 2] = -f[i];
        }
        m[15] = 1;
        StandinGL.multiply(m);
        StandinGL.translate(-eyeX, -eyeY, -eyeZ);
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] normalize(double[] v) {
        double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return length == 0 ? v : new double[]{v[0] / length, v[1] / length, v[2] / length};
    }
}
