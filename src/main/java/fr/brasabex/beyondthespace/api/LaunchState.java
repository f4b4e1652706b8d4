/*
 * Immutable launch snapshot. The constructors reject a negative start tick and any null reference.
 * withPhase is the only way to advance the phase, and it returns a copy with every other field
 * kept.
 */
package fr.brasabex.beyondthespace.api;

import java.util.Objects;
import java.util.UUID;

/** Authoritative public launch state shared between client and server integrations. */
public final class LaunchState {
    private final UUID launchId;
    private final AttackId attack;
    private final int dimension;
    private final BlockTarget target;
    /**
     * Equals target when the object is built with the seven-argument constructor.
     */
    private final BlockTarget deployment;
    private final long seed;
    private final long startTick;
    private final LaunchPhase phase;

    public LaunchState(UUID launchId, AttackId attack, int dimension, BlockTarget target,
                       long seed, long startTick, LaunchPhase phase) {
        // Uses the target as the deployment too.
        this(launchId, attack, dimension, target, target, seed, startTick, phase);
    }

    public LaunchState(UUID launchId, AttackId attack, int dimension, BlockTarget target,
                       BlockTarget deployment, long seed, long startTick, LaunchPhase phase) {
        // The start tick is checked before any null check, so a negative tick throws
        // IllegalArgumentException even when other arguments are null.
        if (startTick < 0L) {
            throw new IllegalArgumentException("Negative start tick");
        }
        this.launchId = Objects.requireNonNull(launchId, "launchId");
        this.attack = Objects.requireNonNull(attack, "attack");
        this.dimension = dimension;
        this.target = Objects.requireNonNull(target, "target");
        this.deployment = Objects.requireNonNull(deployment, "deployment");
        this.seed = seed;
        this.startTick = startTick;
        this.phase = Objects.requireNonNull(phase, "phase");
    }

    public UUID getLaunchId() {
        return launchId;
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

    public BlockTarget getDeployment() {
        return deployment;
    }

    public long getSeed() {
        return seed;
    }

    public long getStartTick() {
        return startTick;
    }

    public LaunchPhase getPhase() {
        return phase;
    }

    public LaunchState withPhase(LaunchPhase nextPhase) {
        // Id, seed and start tick carry over unchanged, so the launch keeps its identity and
        // timing across phase changes.
        return new LaunchState(launchId, attack, dimension, target, deployment, seed, startTick, nextPhase);
    }
}
