/*
 * Groups attacks into five families with display text and a member list built from the AttackId
 * entries that name the family. The list is made on first request by scanning AttackId.values() in
 * declaration order and cached; first and next both use that order.
 */
package fr.brasabex.beyondthespace.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>A family is a fixed ordered set of member attacks. Cycling with
 * {@link #next(AttackId)} moves within that set and never reaches into
 * another family.</p>
 */
public enum AttackFamily {
    ORBITAL("LANCE", "RAILGUN", "ORBITAL / PRECISION BEAM"),
    GRAVITY("MAW", "BLACKHOLE", "GRAVITY / ACCRETION FIELD"),
    CARRIER("ARMADA", "CARRIER OPS", "DESTROYER / PAYLOAD DROP"),
    STAR("NOVA", "SUPERNOVA", "STAR / GLOBAL IRRADIATION"),
    INVERSION("TILT", "GRAVITY INVERSION", "GRAVITY / AXIS COLLAPSE");

    private final String displayId;
    private final String title;
    private final String subtitle;
    /**
     * Null until attacks() first runs; two threads racing on the first call each build an equal
     * list.
     */
    private volatile List<AttackId> attacks;

    AttackFamily(String displayId, String title, String subtitle) {
        this.displayId = displayId;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getDisplayId() {
        return displayId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public List<AttackId> attacks() {
        List<AttackId> members = attacks;
        if (members == null) {
            List<AttackId> found = new ArrayList<>();
            for (AttackId attack : AttackId.values()) {
                if (attack.getFamily() == this) {
                    found.add(attack);
                }
            }
            attacks = members = Collections.unmodifiableList(found);
        }
        return members;
    }

    public AttackId first() {
        // Each family has at least one AttackId member, so index 0 exists.
        return attacks().get(0);
    }

    public AttackId next(AttackId current) {
        List<AttackId> members = attacks();
        int index = members.indexOf(current);
        // An attack outside this family, or null, restarts at the first member; otherwise it
        // wraps, e.g. CARRIER runs ASTEROID_PULLER, CARRIER_GUNNERY, KINETIC_RAIN and back.
        return index < 0 ? members.get(0) : members.get((index + 1) % members.size());
    }
}
