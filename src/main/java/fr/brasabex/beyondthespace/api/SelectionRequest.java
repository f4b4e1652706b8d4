package fr.brasabex.beyondthespace.api;

import java.util.Objects;

/** Client intent to make a skill current on the server. */
public final class SelectionRequest {
    private final AttackId attack;

    /**
     * A null attack throws NullPointerException.
     */
    public SelectionRequest(AttackId attack) {
        this.attack = Objects.requireNonNull(attack, "attack");
    }

    public AttackId getAttack() {
        return attack;
    }
}
