package fr.brasabex.beyondthespace.api;

/** Immutable block position of a launch's target or deployment. */
public final class BlockTarget {
    private final int x;
    private final int y;
    private final int z;

    public BlockTarget(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
