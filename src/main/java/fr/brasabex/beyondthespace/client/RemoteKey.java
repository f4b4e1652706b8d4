/*
 * Describes each key of the on-screen remote as a centre and half extents in remote-local units,
 * plus an RGB colour. It also sorts keys into attack, arrow and round groups. The five attack keys
 * are declared next to each other, so a row 0 to 4 maps to a key by offset from RAILGUN and back
 * again, and hit tests check a point against each key's box.
 */
package fr.brasabex.beyondthespace.client;

/** Proportions and touch zones of the remote's keys. */
enum RemoteKey {
    FIRE(0.0D, 4.55D, 2.05D, 0.46D, 0xD9443B),
    RAILGUN(-1.68D, 2.85D, 0.70D, 0.70D, 0x6FE7FF),
    BLACKHOLE(0.0D, 2.85D, 0.70D, 0.70D, 0xB08CFF),
    CARRIER(1.68D, 2.85D, 0.70D, 0.70D, 0xFFA25C),
    SUPERNOVA(-0.86D, 1.00D, 0.70D, 0.70D, 0xFFD36B),
    GRAVITY(0.86D, 1.00D, 0.70D, 0.70D, 0xFF5AD9),
    UP(0.0D, -0.70D, 0.48D, 0.38D, 0x2A3340),
    LEFT(-1.12D, -1.75D, 0.38D, 0.48D, 0x2A3340),
    OK(0.0D, -1.75D, 0.50D, 0.50D, 0x2A6E86),
    RIGHT(1.12D, -1.75D, 0.38D, 0.48D, 0x2A3340),
    DOWN(0.0D, -2.80D, 0.48D, 0.38D, 0x2A3340),
    MENU(-1.85D, -4.55D, 0.60D, 0.36D, 0x2E3846),
    INFO(0.0D, -4.55D, 0.60D, 0.36D, 0x2E3846),
    SKIP(1.85D, -4.55D, 0.60D, 0.36D, 0x2E3846);

    /**
     * Cached once so ordinal lookups reuse one array; keyAt scans it in declaration order.
     */
    static final RemoteKey[] KEYS = values();
    static final double FACE = 1.12D;
    static final double CAP = 0.50D;
    static final double TRAVEL = 0.32D;
    static final double PAD_X = 0.0D;
    static final double PAD_Y = -1.75D;
    static final double PAD_RADIUS = 1.85D;

    final double x;
    final double y;
    final double halfWidth;
    final double halfHeight;
    final int color;

    RemoteKey(double x, double y, double halfWidth, double halfHeight, int color) {
        this.x = x;
        this.y = y;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.color = color;
    }

    /**
     * Row 0 gives RAILGUN and row 4 gives GRAVITY; rows outside 0 to 4 land on neighbouring keys
     * or run past the array.
     */
    static RemoteKey attack(int row) {
        return KEYS[RAILGUN.ordinal() + row];
    }

    int row() {
        return isAttack() ? ordinal() - RAILGUN.ordinal() : -1;
    }

    boolean isAttack() {
        return ordinal() >= RAILGUN.ordinal() && ordinal() <= GRAVITY.ordinal();
    }

    boolean isArrow() {
        return this == UP || this == DOWN || this == LEFT || this == RIGHT;
    }

    boolean round() {
        return this == OK;
    }

    /**
     * Depression is clamped to 0..1, so the key top drops from 1.62 at rest to 1.30 fully pressed.
     */
    double top(double depress) {
        return 1.62D - TRAVEL * Math.max(0.0D, Math.min(1.0D, depress));
    }

    /**
     * Edges count as inside, so a point on a shared border goes to whichever key is checked first.
     */
    boolean contains(double px, double py) {
        return Math.abs(px - x) <= halfWidth && Math.abs(py - y) <= halfHeight;
    }
}
