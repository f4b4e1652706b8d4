package fr.brasabex.beyondthespace.api;

/**
 * <p>Attack zones are circles around the target column, bounded in height
 * where the attack has a vertical extent.</p>
 */
public final class AttackGeometry {

    private AttackGeometry() {
    }

    private static boolean circle(BlockTarget target, double x, double z, int radius) {
        // The offsets measure from the centre of the target block.
        double dx = x - (target.getX() + 0.5);
        double dz = z - (target.getZ() + 0.5);
        // The boundary is inclusive. The cast keeps the square in double.
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    /** The railgun's 0..320 damage extent, regardless of world height. */
    public static boolean railgunContains(BlockTarget target, double x, double y, double z) {
        // The height bounds are fixed at 0..320 rather than clipped to WORLD_MAX_Y (255).
        return y >= AttackParameters.WORLD_MIN_Y
                && y <= AttackParameters.RAILGUN_DAMAGE_MAX_Y
                && circle(target, x, z, AttackParameters.RAILGUN_RADIUS_BLOCKS);
    }

    /** The strike's 0..512 extent, regardless of world height. */
    public static boolean strikeContains(BlockTarget target, double x, double y, double z) {
        return y >= AttackParameters.WORLD_MIN_Y
                && y <= AttackParameters.STRIKE_MAX_Y
                && circle(target, x, z, AttackParameters.STRIKE_RADIUS_BLOCKS);
    }

    /** The column at any height. */
    public static boolean blackholeContains(BlockTarget target, double x, double z) {
        return circle(target, x, z, AttackParameters.BLACKHOLE_RADIUS_BLOCKS);
    }

    /** Only the part of the column at or above y=300. */
    public static boolean blackholeSpaceContains(BlockTarget target, double x, double y, double z) {
        // Inclusive at y = 300. Below that the column does not count.
        return y >= AttackParameters.BLACKHOLE_SPACE_Y && blackholeContains(target, x, z);
    }
}
