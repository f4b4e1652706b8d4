/*
 * Immutable value object for one carrier shot; every field is public and final, so readers access
 * it directly without getters.
 */
package fr.brasabex.beyondthespace.api;

import java.util.UUID;

/** Immutable shot event carried to connected clients for carrier presentation. */
public final class CarrierShot {
    /**
     * Codes intended for the kind field.
     */
    public static final int TERRAIN = 0;
    public static final int ENTITY = 1;
    public static final int AIR = 2;

    public final UUID launchId;
    public final int dimension;
    public final int battery;
    public final int barrel;
    public final int kind;
    public final long issued;
    public final long fire;
    public final long impact;
    public final double x;
    public final double y;
    public final double z;
    public final double hitX;
    public final double hitY;
    public final double hitZ;

    /**
     * Stores each argument as given, with no null or range checks, so kind can hold any int and
     * not only the three codes above.
     */
    public CarrierShot(UUID launchId, int dimension, int battery, int barrel, int kind,
                       long issued, long fire, long impact,
                       double x, double y, double z, double hitX, double hitY, double hitZ) {
        this.launchId = launchId;
        this.dimension = dimension;
        this.battery = battery;
        this.barrel = barrel;
        this.kind = kind;
        this.issued = issued;
        this.fire = fire;
        this.impact = impact;
        this.x = x;
        this.y = y;
        this.z = z;
        this.hitX = hitX;
        this.hitY = hitY;
        this.hitZ = hitZ;
    }
}
