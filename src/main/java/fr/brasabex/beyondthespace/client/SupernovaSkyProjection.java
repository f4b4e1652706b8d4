/*
 * Pulls a far source along the eye-to-source line toward the viewer and scales it, so its centre
 * plus radial extent stays within MAX_EXTENT and the centre lies no farther than
 * MAX_CENTER_DISTANCE. eye recovers the camera position from a column-major modelview matrix.
 */
package fr.brasabex.beyondthespace.client;

/** Pulls the local sky event toward the viewer and scales it so it stays within a bounded extent. */
final class SupernovaSkyProjection {
    static final double MAX_CENTER_DISTANCE = 1_100.0;
    static final double MAX_EXTENT = 2_700.0;

    final double x;
    final double y;
    final double z;
    final double scale;
    final double distance;

    private SupernovaSkyProjection(double x, double y, double z, double scale, double distance) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.scale = scale;
        this.distance = distance;
    }

    static SupernovaSkyProjection project(
            double sourceX, double sourceY, double sourceZ,
            double eyeX, double eyeY, double eyeZ,
            double radialExtent) {
        double dx = sourceX - eyeX;
        double dy = sourceY - eyeY;
        double dz = sourceZ - eyeZ;
        double distance = Math.hypot(Math.hypot(dx, dz), dy);
        // Scale is capped at 1, so near sources are never enlarged. Example: distance 2000 and
        // extent 400 give 2700/2400 = 1.125, which is capped to 1. Then 1100/2000 lowers the scale
        // to 0.55.
        double scale = Math.min(1.0D, MAX_EXTENT / Math.max(1.0D, distance + Math.max(0.0D, radialExtent)));
        if (distance > MAX_CENTER_DISTANCE) {
            scale = Math.min(scale, MAX_CENTER_DISTANCE / distance);
        }
        // Scaling the offset from the eye keeps the direction the viewer sees the source in, while
        // shrinking both distance and size by the same factor.
        return new SupernovaSkyProjection(
                eyeX + dx * scale,
                eyeY + dy * scale,
                eyeZ + dz * scale,
                scale,
                distance);
    }

    /** Inverts the active camera: view rotation followed by its translation. */
    static double[] eye(float[] m) {
        // These elements form rows of the upper 3x3 rotation part. The eye is minus the inverse
        // rotation applied to the translation, worked out through the adjugate divided by the
        // determinant.
        double a = m[0];
        double b = m[4];
        double c = m[8];
        double d = m[1];
        double e = m[5];
        double f = m[9];
        double g = m[2];
        double h = m[6];
        double i = m[10];
        double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        // A near-zero or non-finite determinant means no usable inverse, so null is returned.
        if (!Double.isFinite(det) || Math.abs(det) < 1.0e-12D) {
            return null;
        }
        double tx = m[12];
        double ty = m[13];
        double tz = m[14];
        double[] eye = {
                -((e * i - f * h) * tx + (c * h - b * i) * ty + (b * f - c * e) * tz) / det,
                -((f * g - d * i) * tx + (a * i - c * g) * ty + (c * d - a * f) * tz) / det,
                -((d * h - e * g) * tx + (b * g - a * h) * ty + (a * e - b * d) * tz) / det
        };
        for (double value : eye) {
            if (!Double.isFinite(value)) {
                return null;
            }
        }
        return eye;
    }
}
