/*
 * Lists each attack with a numeric wire id for lookup from an integer, a display id, a resource
 * path, a family and a display name. The family decides whether the attack carries a deployment,
 * only CARRIER members do, and AttackFamily builds its member lists from this declaration order.
 */
package fr.brasabex.beyondthespace.api;

public enum AttackId {
    RAILGUN(1, "LANCE", "railgun", AttackFamily.ORBITAL, "RAILGUN"),
    BLACKHOLE(2, "MAW", "blackhole", AttackFamily.GRAVITY, "BLACKHOLE"),
    ASTEROID_PULLER(5, "ARMADA-A", "moon_attract", AttackFamily.CARRIER, "Asteroid Puller"),
    SUPERNOVA(6, "NOVA", "supernova", AttackFamily.STAR, "SUPERNOVA"),
    CARRIER_GUNNERY(7, "ARMADA-B", "carrier_gunnery", AttackFamily.CARRIER, "Broadside Command"),
    KINETIC_RAIN(8, "ARMADA-C", "kinetic_rain", AttackFamily.CARRIER, "Kinetic Rain"),
    GRAVITY_INVERSION(9, "TILT", "gravity_inversion", AttackFamily.INVERSION, "GRAVITY INVERSION");

    /**
     * Wire ids are 1, 2 and 5 to 9, not the ordinals; 3 and 4 match no attack.
     */
    private final int wireId;
    private final String displayId;
    private final String resourcePath;
    private final AttackFamily family;
    private final String displayName;

    AttackId(int wireId, String displayId, String resourcePath, AttackFamily family, String displayName) {
        this.wireId = wireId;
        this.displayId = displayId;
        this.resourcePath = resourcePath;
        this.family = family;
        this.displayName = displayName;
    }

    public int getWireId() {
        return wireId;
    }

    public String getDisplayId() {
        return displayId;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public AttackFamily getFamily() {
        return family;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Carrier family attacks carry a deployment. */
    public boolean carriesDeployment() {
        return family == AttackFamily.CARRIER;
    }

    /**
     * Cycles through every attack in declaration order, crossing families, unlike
     * AttackFamily.next; GRAVITY_INVERSION wraps to RAILGUN.
     */
    public AttackId next() {
        return values()[(this.ordinal() + 1) % values().length];
    }

    /**
     * Linear scan; an unknown id such as 3 throws rather than returning null, while
     * carriesDeployment(int) answers false for it.
     */
    public static AttackId fromWireId(int value) {
        for (AttackId attack : values()) {
            if (attack.wireId == value) return attack;
        }
        throw new IllegalArgumentException("Unknown attack: " + value);
    }

    /** True for the attack with this wire id if it carries a deployment; false for unknown ids. */
    public static boolean carriesDeployment(int wireId) {
        for (AttackId attack : values()) {
            if (attack.wireId == wireId) return attack.carriesDeployment();
        }
        return false;
    }
}
