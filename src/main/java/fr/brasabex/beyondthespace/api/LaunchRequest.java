/*
 * Immutable launch proposal: attack and target must be non-null, while dimension is stored without
 * any check.
 */
package fr.brasabex.beyondthespace.api;

import java.util.Objects;

/** Client proposal to launch an attack at a target. */
public final class LaunchRequest {
    private final AttackId attack;
    private final int dimension;
    private final BlockTarget target;

    public LaunchRequest(AttackId attack, int dimension, BlockTarget target) {
        // A null argument throws NullPointerException carrying the argument's name.
        this.attack = Objects.requireNonNull(attack, "attack");
        this.dimension = dimension;
        this.target = Objects.requireNonNull(target, "target");
    }

    public AttackId getAttack() {
        return attack;
    }

    public int getDimension() {
        return dimension;
    }

    public BlockTarget getTarget() {
        return target;
    }
}
