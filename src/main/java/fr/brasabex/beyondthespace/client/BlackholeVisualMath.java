/*
 * Static, stateless math for the black hole visuals. It covers smoothstep envelopes over age and
 * distance, a disk frame tilted 15 degrees and a lens basis, lens angles, tidal stretch matrices,
 * spaghettification curves, and shockwave ripples. Matrices are flat column-major double arrays
 * with the translation in elements 12 to 14. Envelopes are combined by multiplication, as in
 * modelStrength. The matrix helpers take the caller's view matrix and return a matrix to use in
 * its place.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BlackholeTides;

final class BlackholeVisualMath {
    /**
     * Sine and cosine of the 15-degree disk tilt. diskView and lensBasis use them to rotate around
     * the x axis.
     */
    static final double DISK_SIN = Math.sin(Math.toRadians(15.0));
    static final double DISK_COS = Math.cos(Math.toRadians(15.0));
    /**
     * Upper clamp for the spaghetti axis parameter s; the lower clamp is -1.
     */
    static final double SPAGHETTI_LEAD = 1.3;

    private BlackholeVisualMath() {}

    /**
     * Smoothstep: clamps the input to [0,1] and returns 3t² - 2t³. For example, 0.25 gives
     * 0.15625.
     */
    static double smooth(double value) { double t = Math.max(0, Math.min(1, value)); return t*t*(3 - 2*t); }
    /**
     * Rises over ages 0 to 60 and falls over ages 740 to 800; age 30 gives 0.5.
     */
    static double visibility(double age) { return smooth(age / 60.0) * (1.0 - smooth((age - 740.0) / 60.0)); }
    /**
     * Rises over ages 60 to 100 and falls over ages 700 to 740.
     */
    static double pull(double age) { return smooth((age - 60.0) / 40.0) * (1.0 - smooth((age - 700.0) / 40.0)); }
    static double range(double distance, double radius) { return 1.0 - smooth(distance / radius); }
    static double space(double altitude, double threshold) { return smooth((altitude - threshold) / 40.0); }
    /**
     * Equals 1 at or inside the horizon and drops to 0 at six horizon radii, since the ramp spans
     * five radii.
     */
    static double tidal(double distance, double horizon) { return 1.0 - smooth((distance - horizon) / (horizon * 5.0)); }
    /**
     * Equals 1 at or inside 0.75 horizon radii and drops to 0 at 1.6 radii.
     */
    static double entry(double distance, double horizon) { return 1.0 - smooth((distance - horizon * 0.75) / (horizon * 0.85)); }
    static double horizonRadius(double age, double radius) { return BlackholeTides.horizonRadius(age, radius); }
    /**
     * Equals 1 at the centre and 0 at a radial of 1 or more; a radial of 0.5 gives about 0.33.
     */
    static double diskHeat(double radial) { return Math.pow(Math.max(0, 1.0 - radial), 1.6); }

    /**
     * Normalises the offset and rotates it into the tilted disk frame. The distance floor of 0.001
     * prevents division by zero at the origin.
     */
    static double[] diskView(double dx, double dy, double dz) {
        double distance = Math.max(0.001, Math.sqrt(dx*dx + dy*dy + dz*dz));
        return new double[]{dx/distance, (dy*DISK_COS + dz*DISK_SIN)/distance, (-dy*DISK_SIN + dz*DISK_COS)/distance};
    }

    /**
     * r is the cross product of the tilted disk normal (0, cos, sin) with n. Its length, returned
     * last as inclination, is the sine of the angle between them. The second vector is n × r,
     * which completes a frame.
     */
    static double[] lensBasis(double nx, double ny, double nz) {
        double rx = DISK_COS*nz - DISK_SIN*ny, ry = DISK_SIN*nx, rz = -DISK_COS*nx;
        double inclination = Math.sqrt(rx*rx + ry*ry + rz*rz);
        // When n is nearly parallel to the disk normal, the cross product is too short to
        // normalise. A horizontal perpendicular is used instead.
        if (inclination < 0.001) { double horizontal = Math.max(0.001, Math.hypot(nx, nz)); rx = nz/horizontal; ry = 0; rz = -nx/horizontal; }
        else { rx /= inclination; ry /= inclination; rz /= inclination; }
        return new double[]{rx, ry, rz, ny*rz - nz*ry, nz*rx - nx*rz, nx*ry - ny*rx, inclination};
    }

    /**
     * The near-horizon term is squared and given a floor of 0.06. Far from the horizon the model
     * keeps 6% of the other envelopes' product.
     */
    static double modelStrength(double age, double altitude, double horizontalDistance, double centerDistance, double radius, double threshold, double horizon) {
        double nearHorizon = 1.0 - smooth((centerDistance - horizon) / (horizon * 2.0));
        return visibility(age) * pull(age) * space(altitude, threshold) * range(horizontalDistance, radius) * (0.06 + 0.94 * nearHorizon * nearHorizon);
    }

    /**
     * Opacity is 0 at the radius and 1 from 1.2 times the radius outwards.
     */
    static double horizonOpacity(double distance, double radius) { return smooth((distance - radius) / (radius * 0.20)); }

    /**
     * Fades the model when the eye is close: 0 at 0.75 body sizes and full strength at 3 body
     * sizes.
     */
    static double readableModelStrength(double strength, double eyeDistance, double bodySize) {
        return strength * smooth((eyeDistance - bodySize * 0.75) / (bodySize * 2.25));
    }

    /**
     * Returns the radius outside and shrinks it once inside 0.85 times the radius. Example: a
     * distance of 0.5r gives interior 1 and a result of max(0.18r, 0.25r) = 0.25r.
     */
    static double lensRadius(double distance, double radius) {
        double interior = 1.0 - smooth((distance - radius * 0.85) / (radius * 0.15));
        double insideRadius = Math.max(radius * 0.18, distance * 0.50);
        return radius * (1.0 - interior) + insideRadius * interior;
    }

    /**
     * Builds a symmetric matrix that scales by along in the unit direction and by across
     * perpendicular to it. The translation o - M·o keeps the pivot o fixed. A zero direction
     * defaults to +y. At full strength, along is 3.5 and across is 0.88.
     */
    static double[] tidalTransform(double dx, double dy, double dz, double ox, double oy, double oz, double strength) {
        double length = Math.sqrt(dx*dx+dy*dy+dz*dz), nx = length > 0 ? dx/length : 0, ny = length > 0 ? dy/length : 1, nz = length > 0 ? dz/length : 0;
        double amount = Math.max(0, Math.min(1, strength)), along = 1 + 2.5*amount, across = 1 - 0.12*amount, difference = along - across;
        double xx = across + difference*nx*nx, xy = difference*nx*ny, xz = difference*nx*nz, yy = across + difference*ny*ny, yz = difference*ny*nz, zz = across + difference*nz*nz;
        return new double[]{xx,xy,xz,0,xy,yy,yz,0,xz,yz,zz,0,ox-xx*ox-xy*oy-xz*oz,oy-xy*ox-yy*oy-yz*oz,oz-xz*ox-yz*oy-zz*oz,1};
    }

    /**
     * Moves the direction, without translation, and the pivot into view space, then returns
     * stretch × view. The stretch therefore applies after the view transform.
     */
    static double[] tidalInView(double[] view, double dx, double dy, double dz, double ox, double oy, double oz, double strength) {
        double viewX = view[0]*dx + view[4]*dy + view[8]*dz;
        double viewY = view[1]*dx + view[5]*dy + view[9]*dz;
        double viewZ = view[2]*dx + view[6]*dy + view[10]*dz;
        double viewOX = view[0]*ox + view[4]*oy + view[8]*oz + view[12];
        double viewOY = view[1]*ox + view[5]*oy + view[9]*oz + view[13];
        double viewOZ = view[2]*ox + view[6]*oy + view[10]*oz + view[14];
        double[] stretch = tidalTransform(viewX, viewY, viewZ, viewOX, viewOY, viewOZ, strength);
        double[] result = new double[16];
        for (int column = 0; column < 4; column++) for (int row = 0; row < 4; row++)
            for (int k = 0; k < 4; k++) result[column*4+row] += stretch[k*4+row] * view[column*4+k];
        return result;
    }

    /**
     * Shifts the angle by whole turns to lie within 180 degrees of previous. The +540 keeps Java's
     * signed remainder positive. Example: previous 350 and angle 10 give 370.
     */
    static double unwrapAngle(double angle, double previous) { return previous + ((angle - previous) % 360 + 540) % 360 - 180; }

    private static double unit(double value) { return Math.max(0.0, Math.min(1.0, value)); }

    // Exposure weighted by missing health, or the dying progress if that is larger.
    static double unravel(double exposure, double healthFraction, double dying) {
        return Math.max(unit(exposure) * (1.0 - unit(healthFraction)), unit(dying));
    }

    // Total stretch amount: the tide contributes up to 6, unravelling up to 18.
    static double spaghettiAmount(double tide, double unravel) { return 6.0 * unit(tide) + 18.0 * unit(unravel); }

    // Local stretch factor along the axis; s is clamped to [-1, SPAGHETTI_LEAD]. It is the derivative of spaghettiAlong.
    static double spaghettiStretch(double s, double amount) { double c = Math.max(-1.0, Math.min(SPAGHETTI_LEAD, s)), u = (c + 1.0) * 0.5; return 1.0 + amount * (0.30 + 0.70 * u * u); }

    // Displaced position along the axis; beyond the clamp range it continues linearly with the edge stretch.
    static double spaghettiAlong(double s, double amount) {
        double c = Math.max(-1.0, Math.min(SPAGHETTI_LEAD, s));
        // The cubic term's 0.0583 equals 0.7/12, which makes its derivative match the 0.70·u² part
        // of spaghettiStretch. The -1 keeps s = 0 fixed in place.
        return c + amount * (0.30 * c + 0.05833333333333333 * (((c + 1.0) * (c + 1.0) * (c + 1.0)) - 1.0))
                + spaghettiStretch(c, amount) * (s - c);
    }

    // Width shrinks with the inverse square root of the stretch, but never below spaghettiFloor.
    static double spaghettiWidth(double s, double amount, double unravel) { return Math.max(spaghettiFloor(unravel), 1.0 / Math.sqrt(spaghettiStretch(s, amount))); }

    // Width floor, going from 0.2 down to 0.08 as unravel rises.
    static double spaghettiFloor(double unravel) { return 0.20 - 0.12 * unit(unravel); }

    /**
     * Reaches full alignment once 1.4 times the tide plus the unravel amount is at least 1.
     */
    static double spaghettiAlignment(double tide, double unravel) { return smooth(unit(tide) * 1.4 + unit(unravel)); }

    // Column-major 3x3 rotation, as glUniformMatrix3 reads it untransposed, turning u towards the axis a
    // (flipped to the nearer side) by the fraction `amount` of the angle between them; identity when
    // they are parallel or amount is 0.
    static double[] alignTo(double ux, double uy, double uz, double ax, double ay, double az, double amount) {
        double cos = ux * ax + uy * ay + uz * az;
        // Flipping the axis means the rotation never exceeds 90 degrees.
        if (cos < 0) {
            ax = -ax;
            ay = -ay;
            az = -az;
            cos = -cos;
        }
        // The cross product u × a gives the rotation axis, and its length is the sine of the
        // angle. atan2 of sine and cosine recovers the angle over the full range.
        double kx = uy * az - uz * ay, ky = uz * ax - ux * az, kz = ux * ay - uy * ax;
        double sin = Math.sqrt(kx * kx + ky * ky + kz * kz);
        double angle = Math.atan2(sin, cos) * unit(amount);
        if (sin < 1.0e-9 || angle == 0.0) {
            return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        }
        kx /= sin;
        ky /= sin;
        kz /= sin;
        // Rodrigues' rotation formula around the normalised axis k, written out column by column.
        double c = Math.cos(angle), s = Math.sin(angle), t = 1.0 - c;
        return new double[]{c + t * kx * kx, t * kx * ky + s * kz, t * kx * kz - s * ky, t * kx * ky - s * kz, c + t * ky * ky, t * ky * kz + s * kx, t * kx * kz + s * ky, t * ky * kz - s * kx, c + t * kz * kz};
    }

    // Sideways bend, scaled by size and damped as the total stretch amount grows.
    static double spaghettiBend(double size, double tide, double unravel) { return size * 0.35 * (unit(tide) + unit(unravel)) / (1.0 + spaghettiAmount(tide, unravel)); }

    /**
     * Ages at which a new ripple starts. Only the most recent one already passed counts.
     */
    private static final double[] RIPPLE_STARTS = {60.0, 110.0, 160.0, 700.0};
    static double[] lensAngles(double distance, double radius) {
        double photon = lensRadius(distance, radius);
        if (distance <= radius) photon = Math.min(photon, distance * 0.50);
        // The sine input is capped at 0.90 so asin stays in range. This interior term ramps over
        // 0.30 radii, wider than in lensRadius.
        double shadow = Math.asin(Math.min(0.90, photon / Math.max(0.001, distance))), interior = 1.0 - smooth((distance - radius * 0.85) / (radius * 0.30));
        // The outer angle is capped at 1.25. The third value drops from 1 to 0.6 as interior
        // rises.
        return new double[]{shadow, Math.min(1.25, shadow * (1.55 - 0.30 * interior)), 1.0 - 0.40 * interior};
    }

    static double[] ripple(double age) {
        double since = -1.0;
        // Because the starts are in ascending order, the last match leaves since measured from the
        // latest start passed.
        for (double start : RIPPLE_STARTS) if (age >= start) since = age - start;
        if (since < 0) return new double[]{0, 0};
        // Amplitude 0.012 with a 4-age smooth attack, decaying by a factor of e every 45 ages. The
        // second value grows by 0.02 per age. Example: at age 120, since is 10, giving an
        // amplitude of about 0.0096 and a second value of 0.2.
        return new double[]{0.012 * Math.exp(-since / 45.0) * smooth(since / 4.0), since * 0.02};
    }
}
