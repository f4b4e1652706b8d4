/*
 * Maps a flat menu canvas and a 3D remote model onto the screen and back again. Call update first
 * each frame: it sets the centre, scale and yaw/pitch terms that project, unproject, the canvas
 * matrix and updateRemote read. Then call updateRemote or poseRemote before projectRemote,
 * unprojectRemote or keyAt. Hit tests invert a projection and check axis-aligned boxes, while side
 * mirrors cards and remote onto opposite halves.
 */
package fr.brasabex.beyondthespace.client;

/** Perspective projection and hit tests for the remote menu. */
public final class RemoteMenuLayout {
    public static final int ROWS = 5;
    public static final double OPEN_SECONDS = 0.48D;
    public static final double CLOSE_SECONDS = 0.22D;

    public static final double CARD_WIDTH = 262.0D;
    public static final double CARD_HEIGHT = 40.0D;
    public static final double CARD_PITCH = 46.0D;
    private static final double CARDS = -12.0D;

    private static final double REMOTE_X = 312.0D;
    private static final double PANEL_SHIFT = -348.0D;
    public static final double REMOTE_Y = -6.0D;
    public static final double REMOTE_UNITS = 8.4D;
    public static final double REMOTE_YAW = 4.0D;
    public static final double REMOTE_PITCH = -9.0D;
    public static final double REMOTE_ROLL = 4.0D;
    public static final double LEAN_YAW = 3.0D;
    public static final double LEAN_PITCH = 4.0D;

    private static final double DISTANCE = 1000.0D;

    /**
     * Column-major 4x4 canvas transform; project reproduces it for points with z 0.
     */
    private final float[] matrix = new float[16];
    private final float[] remoteMatrix = new float[16];
    /**
     * Row-major 3x3 linear part of the remote's screen mapping, already scaled by k.
     */
    private final double[] remote = new double[9];
    private double centerX;
    private double centerY;
    private double scale;
    private double cy;
    private double sy;
    private double cp;
    private double sp;
    private double pitch;
    private double remoteX;
    private double remoteY;
    private int side = 1;

    public void side(int value) {
        // Any negative value gives -1 and anything else gives 1, so side can multiply mirrored
        // offsets.
        side = value < 0 ? -1 : 1;
    }

    public int side() {
        return side;
    }

    public double cardsLeft() {
        // Cards span -12 to 250 on side 1 and -250 to 12 on side -1, mirror images about x 0.
        return side > 0 ? CARDS : -250.0D;
    }

    public double remoteX() {
        return side * REMOTE_X;
    }

    public double panelShift() {
        return side > 0 ? PANEL_SHIFT : 0.0D;
    }

    /**
     * The socket sits 4 units beyond the card edge that faces the remote.
     */
    public double socketX(double cardX) {
        return side > 0 ? cardX + CARD_WIDTH + 4.0D : cardX - 4.0D;
    }

    /**
     * Yaw eases from 22 degrees when closed to 7 when fully open, signed by side, plus 3 per unit
     * of lean.
     */
    public double yaw(double opening, double lean) {
        return side * (7.0D + 15.0D * (1.0D - opening)) + lean * LEAN_YAW;
    }

    public void poseRemote(double leanX, double leanY, double lift) {
        updateRemote(-side * REMOTE_YAW + leanX * LEAN_YAW,
                REMOTE_PITCH - leanY * LEAN_PITCH,
                -side * REMOTE_ROLL, lift);
    }

    public void update(int width, int height, double yaw, double pitch,
                       double opening, double closing, double floatOffset) {
        centerX = width * 0.5D;
        centerY = height * 0.5D + (18.0D * (1.0D - opening)
                - 12.0D * closing + floatOffset) * Math.min(width / 700.0D, height / 380.0D);
        // Example: on a 724 by 400 screen, min(700/700, 380/380) = 1, kept at 1 when fully open
        // with no closing. The 0.01 floor stops unproject dividing by zero on tiny screens.
        scale = Math.min((width - 24) / 700.0D, (height - 20) / 380.0D)
                * (0.94D + 0.06D * opening) * (1.0D - 0.08D * closing);
        scale = Math.max(0.01D, scale);
        this.pitch = pitch;

        cy = Math.cos(Math.toRadians(yaw));
        sy = Math.sin(Math.toRadians(yaw));
        cp = Math.cos(Math.toRadians(pitch));
        sp = Math.sin(Math.toRadians(pitch));

        // Each column is the scaled rotated axis plus the centre times the perspective weight
        // -z/DISTANCE. After the divide by w, a point lands at the centre plus scale times its
        // rotated position over w.
        putColumn(0, cy, 0.0D, -sy);
        putColumn(4, sy * sp, cp, cy * sp);
        putColumn(8, sy * cp, -sp, cy * cp);
        matrix[12] = (float) centerX;
        matrix[13] = (float) centerY;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
    }

    private void putColumn(int offset, double x, double y, double z) {
        double w = -z / DISTANCE;
        matrix[offset] = (float) (scale * x + centerX * w);
        matrix[offset + 1] = (float) (scale * y + centerY * w);
        matrix[offset + 2] = 0.0F;
        matrix[offset + 3] = (float) w;
    }

    public float[] matrix() {
        return matrix;
    }

    public double[] project(double x, double y) {
        // This w equals the matrix's fourth row for z 0. Example: with yaw and pitch 0, w is 1 and
        // (x, y) maps to the centre plus scale times (x, y).
        double w = 1.0D + sy * x / DISTANCE - cy * sp * y / DISTANCE;
        return new double[] {
                centerX + scale * (cy * x + sy * sp * y) / w,
                centerY + scale * cp * y / w
        };
    }

    public double[] unproject(double x, double y) {
        double u = (x - centerX) / scale;
        double v = (y - centerY) / scale;
        // Multiplying out u*w and v*w gives a*x + b*y = u and c*x + d*y = v, which are solved by
        // Cramer's rule.
        double a = cy - u * sy / DISTANCE;
        double b = sy * sp + u * cy * sp / DISTANCE;
        double c = -v * sy / DISTANCE;
        double d = cp + v * cy * sp / DISTANCE;
        double determinant = a * d - b * c;
        if (Math.abs(determinant) < 1.0E-8D) {
            // NaN fails every comparison in inside and contains, so a degenerate view registers no
            // hit.
            return new double[] {Double.NaN, Double.NaN};
        }
        return new double[] {(u * d - b * v) / determinant, (a * v - u * c) / determinant};
    }

    public void updateRemote(double yaw, double pitchOffset, double roll, double lift) {
        double x = remoteX();
        double y = REMOTE_Y + lift;
        double[] anchor = project(x, y);
        double w = 1.0D + sy * x / DISTANCE - cy * sp * y / DISTANCE;
        // Dividing by the anchor's w shrinks the model with depth just like the canvas point it
        // sits on.
        double k = scale * REMOTE_UNITS / w;
        // Recovers the canvas yaw in degrees, from -180 to 180, out of the cached cosine and sine.
        double canvasYaw = Math.toDegrees(Math.atan2(sy, cy));
        double a = Math.toRadians(canvasYaw + yaw);
        double b = Math.toRadians(pitchOffset - pitch);
        double c = Math.toRadians(roll);

        double ca = Math.cos(a), sa = Math.sin(a);
        double cb = Math.cos(b), sb = Math.sin(b);
        double cc = Math.cos(c), sc = Math.sin(c);
        double[] r = {
                ca * cc + sa * sb * sc, -ca * sc + sa * sb * cc, sa * cb,
                cb * sc, cb * cc, -sb,
                -sa * cc + ca * sb * sc, sa * sc + ca * sb * cc, ca * cb
        };
        for (int i = 0; i < 3; i++) {
            remote[i] = k * r[i];
            // Negating the middle row sends remote-local +y toward smaller screen y.
            remote[3 + i] = -k * r[3 + i];
            remote[6 + i] = k * r[6 + i];
        }
        remoteX = anchor[0];
        remoteY = anchor[1];
        // Each column takes one column of the row-major remote array; the result is affine, with
        // no perspective term.
        for (int column = 0; column < 3; column++) {
            remoteMatrix[column * 4] = (float) remote[column];
            remoteMatrix[column * 4 + 1] = (float) remote[3 + column];
            remoteMatrix[column * 4 + 2] = (float) remote[6 + column];
            remoteMatrix[column * 4 + 3] = 0.0F;
        }
        remoteMatrix[12] = (float) remoteX;
        remoteMatrix[13] = (float) remoteY;
        remoteMatrix[14] = 0.0F;
        remoteMatrix[15] = 1.0F;
    }

    public float[] remoteMatrix() {
        return remoteMatrix;
    }

    public double[] projectRemote(double x, double y, double z) {
        return new double[] {
                remoteX + remote[0] * x + remote[1] * y + remote[2] * z,
                remoteY + remote[3] * x + remote[4] * y + remote[5] * z
        };
    }

    public double[] unprojectRemote(double screenX, double screenY, double z) {
        // With z fixed, the two screen equations leave a 2x2 system in local x and y.
        double u = screenX - remoteX - remote[2] * z;
        double v = screenY - remoteY - remote[5] * z;
        double determinant = remote[0] * remote[4] - remote[1] * remote[3];
        if (Math.abs(determinant) < 1.0E-9D) {
            return new double[] {Double.NaN, Double.NaN};
        }
        return new double[] {
                (u * remote[4] - remote[1] * v) / determinant,
                (remote[0] * v - u * remote[3]) / determinant
        };
    }

    RemoteKey keyAt(double screenX, double screenY) {
        // Testing at depth 1.62, the resting key top from RemoteKey.top(0), makes hits follow
        // unpressed keys.
        double[] point = unprojectRemote(screenX, screenY, 1.62D);
        for (RemoteKey key : RemoteKey.KEYS) {
            if (key.contains(point[0], point[1])) {
                return key;
            }
        }
        return null;
    }

    /** Staggered entrance progress of a card row. */
    public static double reveal(double age, int row) {
        // Each row starts 0.035 after the one before and takes 0.34, so row 4 finishes at 0.48,
        // equal to OPEN_SECONDS.
        return ease((age - row * 0.035D) / 0.34D);
    }

    public double cardX(double age, int row, double hover) {
        // An unrevealed card sits 42 units further from the remote, and hover pulls it 6 units
        // closer. Example: side 1, fully revealed and hovered gives -12 + 6 = -6.
        return cardsLeft() - side * ((1.0D - reveal(age, row)) * 42.0D - hover * 6.0D);
    }

    public static double cardY(int row) {
        // A pitch of 46 for cards 40 high leaves 6 units between rows, whose tops are -106, -60,
        // -14, 32 and 78.
        return -106.0D + row * CARD_PITCH;
    }

    public static double ease(double value) {
        double t = Math.max(0.0D, Math.min(1.0D, value));
        // Cubic ease-out: an input of 0.5 gives 1 - 0.125 = 0.875.
        return 1.0D - (1.0D - t) * (1.0D - t) * (1.0D - t);
    }

    /**
     * hover must hold at least ROWS values; clicks are ignored until the last row has finished
     * revealing.
     */
    public int rowAt(double screenX, double screenY, double age, float[] hover) {
        if (age < OPEN_SECONDS) {
            return -1;
        }
        double[] local = unproject(screenX, screenY);
        for (int row = 0; row < ROWS; row++) {
            if (inside(local, cardX(age, row, hover[row]), cardY(row), CARD_WIDTH, CARD_HEIGHT)) {
                return row;
            }
        }
        return -1;
    }

    public boolean briefingAt(double x, double y) {
        return inside(unproject(x, y), 48.0D + panelShift(), 88.0D, 252.0D, 22.0D);
    }

    public boolean closeAt(double x, double y) {
        return inside(unproject(x, y), 295.0D, -170.0D, 23.0D, 21.0D);
    }

    private static boolean inside(double[] point, double x, double y, double width, double height) {
        // Boxes are half-open, so cards 46 apart and 40 high never both claim a point.
        return point[0] >= x && point[0] < x + width && point[1] >= y && point[1] < y + height;
    }
}
