/*
 * Animation ages, rising from STAR at 60 to END at 640, that SupernovaPhysics measures its growth
 * phases against; changing one shifts every radius derived from it.
 */
package fr.brasabex.beyondthespace.api;

/** Shared animation timeline for the supernova. */
public final class SupernovaTiming {
    public static final int STAR = 60;
    public static final int COLLAPSE = 180;
    public static final int SHOCK_REVIVAL = 260;
    public static final int DETONATE = 320;
    public static final int WORLD_RETURN = 382;
    public static final int IMPACT = 400;
    public static final int AFTERMATH = 480;
    public static final int END = 640;

    private SupernovaTiming() {}
}
