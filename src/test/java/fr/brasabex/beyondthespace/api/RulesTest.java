/*
 * Tests the tick-based rules of the api package directly, with no world or server. It covers phase
 * boundaries per attack, the ages that carry damage pulses, zone edges, kinetic rain rod
 * placement, gravity inversion motion, blackhole tides, carrier controls, broadside battery frames
 * and the asteroid path. Each assertion sits a value on or just past a boundary, so together they
 * show which ends of each range are inclusive.
 */
package fr.brasabex.beyondthespace.api;

import static fr.brasabex.beyondthespace.api.LaunchTimeline.phaseAt;
import static fr.brasabex.beyondthespace.api.LaunchTimeline.phaseStartTicks;
import static fr.brasabex.beyondthespace.api.LaunchTimeline.totalTicks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

/** The timelines and rules the server-side launches rest on. */
public class RulesTest {
    /**
     * The block's centre column is x 0.5, z 0.5, so edge values below are offset by 0.5; 120.5 is
     * exactly 120 from the centre.
     */
    private static final BlockTarget ORIGIN = new BlockTarget(0, 63, 0);

    /**
     * Counts the ages in [0, to) for which the pulse fires.
     */
    private static int count(java.util.function.LongPredicate pulse, long to) {
        int n = 0;
        for (long age = 0; age < to; age++) if (pulse.test(age)) n++;
        return n;
    }

    @Test
    public void timelinesMatchEachAttacksClock() {
        assertEquals(300, totalTicks(AttackId.RAILGUN));
        assertEquals(800, totalTicks(AttackId.BLACKHOLE));
        assertEquals(AsteroidPullerTiming.END, totalTicks(AttackId.ASTEROID_PULLER));
        assertEquals(AsteroidPullerTiming.IMPACT, phaseStartTicks(AttackId.ASTEROID_PULLER, LaunchPhase.IMPACT));
        assertEquals(SupernovaTiming.END, totalTicks(AttackId.SUPERNOVA));
        assertEquals(SupernovaTiming.IMPACT, phaseStartTicks(AttackId.SUPERNOVA, LaunchPhase.IMPACT));
        assertEquals(SupernovaTiming.AFTERMATH, phaseStartTicks(AttackId.SUPERNOVA, LaunchPhase.AFTERMATH));
        assertEquals(CarrierGunneryRules.BOARD, phaseStartTicks(AttackId.CARRIER_GUNNERY, LaunchPhase.CHARGING));
        assertEquals(CarrierGunneryRules.RETURN, phaseStartTicks(AttackId.CARRIER_GUNNERY, LaunchPhase.IMPACT));
        assertEquals(CarrierGunneryRules.END, totalTicks(AttackId.CARRIER_GUNNERY));
        assertEquals(KineticRainRules.END, totalTicks(AttackId.KINETIC_RAIN));

        // Negative ages count as MARKING. Age 50 starts ASCENT, and the total of 300 is already
        // COMPLETE.
        assertEquals(LaunchPhase.MARKING, phaseAt(AttackId.RAILGUN, -5));
        assertEquals(LaunchPhase.MARKING, phaseAt(AttackId.RAILGUN, 49));
        assertEquals(LaunchPhase.ASCENT, phaseAt(AttackId.RAILGUN, 50));
        assertEquals(LaunchPhase.AFTERMATH, phaseAt(AttackId.RAILGUN, 299));
        assertEquals(LaunchPhase.COMPLETE, phaseAt(AttackId.RAILGUN, 300));

        // The pull covers ages 60 to 739; 740 is already outside.
        assertFalse(LaunchTimeline.blackholePullActive(59));
        assertTrue(LaunchTimeline.blackholePullActive(60));
        assertTrue(LaunchTimeline.blackholePullActive(739));
        assertFalse(LaunchTimeline.blackholePullActive(740));
    }

    @Test
    public void damagePulses() {
        // Supernova: every second tick of its 80-tick irradiation.
        assertFalse(SupernovaPhysics.damagePulse(399));
        // Odd ages such as 401 carry no pulse; 80 ticks give 40 pulses.
        assertFalse(SupernovaPhysics.damagePulse(401));
        assertEquals(40, count(SupernovaPhysics::damagePulse, 1000));
        // At impact the radiation radius equals the star height.
        assertEquals(SupernovaPhysics.STAR_HEIGHT, SupernovaPhysics.radiationRadius(SupernovaTiming.IMPACT), 1e-9);

        // Gravity inversion: every 10 ticks from 80 up to the collapse at 300.
        assertTrue(GravityInversionRules.damagePulse(80));
        assertFalse(GravityInversionRules.damagePulse(85));
        assertTrue(GravityInversionRules.damagePulse(290));
        assertEquals(22, count(GravityInversionRules::damagePulse, 1000));

        // Kinetic rain: 24 beats of 4 rods, 6 ticks apart from 140.
        assertEquals(-1, KineticRainRules.salvo(139));
        assertEquals(0, KineticRainRules.salvo(140));
        assertEquals(-1, KineticRainRules.salvo(141));
        assertEquals(4, KineticRainRules.salvo(146));
        assertEquals(92, KineticRainRules.salvo(278));
        assertEquals(-1, KineticRainRules.salvo(284));
        assertEquals(278, KineticRainRules.impact(95));
    }

    @Test
    public void zonesIncludeTheirEdges() {
        // The railgun column has horizontal radius 120 and runs from y 0 to 320, with both edges
        // counted. The strike zone has radius 200 and reaches up to y 512, and the blackhole
        // reaches 1000.
        assertTrue(AttackGeometry.railgunContains(ORIGIN, 120.5, 320, 0.5));
        assertFalse(AttackGeometry.railgunContains(ORIGIN, 120.6, 100, 0.5));
        assertFalse(AttackGeometry.railgunContains(ORIGIN, 0.5, 320.1, 0.5));
        assertFalse(AttackGeometry.railgunContains(ORIGIN, 0.5, -0.1, 0.5));
        assertTrue(AttackGeometry.strikeContains(ORIGIN, 0.5, 512, -199.5));
        assertFalse(AttackGeometry.strikeContains(ORIGIN, 0.5, 100, -199.6));
        assertFalse(AttackGeometry.strikeContains(ORIGIN, 0.5, 512.1, 0.5));
        assertTrue(AttackGeometry.blackholeContains(ORIGIN, 1000.5, 0.5));
        assertFalse(AttackGeometry.blackholeContains(ORIGIN, 1000.6, 0.5));
        // The inversion's cylinder: radius 180, from 24 below the target to 120 above.
        assertTrue(GravityInversionRules.contains(ORIGIN, 180.5, 63, 0.5));
        assertFalse(GravityInversionRules.contains(ORIGIN, 180.6, 63, 0.5));
        assertTrue(GravityInversionRules.contains(ORIGIN, 0.5, 39, 0.5));
        assertFalse(GravityInversionRules.contains(ORIGIN, 0.5, 38.9, 0.5));
        assertTrue(GravityInversionRules.contains(ORIGIN, 0.5, 183, 0.5));
        assertFalse(GravityInversionRules.contains(ORIGIN, 0.5, 183.1, 0.5));
    }

    @Test
    public void kineticRainSpiralStaysWithinReach() {
        // The falloff is 1 − 0.35 × d/r up to the rod radius r and 0 beyond it, so it is 0.65 at
        // the edge.
        assertEquals(1.0, KineticRainRules.falloff(0, 8), 0.0);
        assertEquals(0.65, KineticRainRules.falloff(8, 8), 1e-12);
        assertEquals(0.0, KineticRainRules.falloff(8.001, 8), 0.0);
        // The seeds include zero, a negative value and Long.MAX_VALUE, to check rod placement at
        // extremes.
        for (long seed : new long[] {0L, 42L, -7L, Long.MAX_VALUE}) {
            LaunchState launch = new LaunchState(UUID.randomUUID(), AttackId.KINETIC_RAIN, 0, ORIGIN, seed, 0L, LaunchPhase.MARKING);
            for (int rod = 0; rod < KineticRainRules.COUNT; rod++) {
                double[] mark = KineticRainRules.mark(launch, rod);
                double r = Math.hypot(mark[0] - 0.5, mark[1] - 0.5);
                // The spiral closes from 176 to 30 (within 6 of jitter); every blast fits the border check's reach.
                double expected = 176.0 - 146.0 * (rod / 4) / 23.0;
                assertEquals(expected, r, 6.0);
                assertTrue(r + KineticRainRules.ROD_RADIUS <= KineticRainRules.REACH);
            }
            // The four rods of a beat are a quarter turn apart (within the per-rod noise).
            double[] a = KineticRainRules.mark(launch, 0);
            double[] b = KineticRainRules.mark(launch, 1);
            double ax = a[0] - 0.5, az = a[1] - 0.5, bx = b[0] - 0.5, bz = b[1] - 0.5;
            // atan2(cross, dot) gives the signed angle from rod 0 to rod 1, which must be close to
            // +π/2 within 0.11 radians.
            assertEquals(Math.PI / 2, Math.atan2(ax * bz - az * bx, ax * bx + az * bz), 0.11);
        }
    }

    @Test
    public void gravityInversionMotion() {
        // Lift ramps from 0 at age 80 to 1 at age 140. Flip indices run only from 200 to 299,
        // rising to 3 by 299, and are -1 outside that span.
        assertEquals(0.0, GravityInversionRules.lift(80), 0.0);
        assertEquals(1.0, GravityInversionRules.lift(140), 0.0);
        assertEquals(-1, GravityInversionRules.flip(199));
        assertEquals(0, GravityInversionRules.flip(200));
        assertEquals(3, GravityInversionRules.flip(299));
        assertEquals(-1, GravityInversionRules.flip(300));
        // drive gives no motion before launch or at the impact age.
        assertNull(GravityInversionRules.drive(1L, -1, 5, 5, 5, 1, true));
        assertNull(GravityInversionRules.drive(1L, GravityInversionRules.IMPACT, 5, 5, 5, 1, true));
        // Before the ascension only loose things rise.
        assertNull(GravityInversionRules.drive(1L, 70, 5, 5, 5, 1, false));
        // At age 70, before the ascension, only loose things rise, at 0.14 a tick.
        assertArrayEquals(new double[] {0.0, 0.14, 0.0}, GravityInversionRules.drive(1L, 70, 5, 5, 5, 1, true), 1e-12);
        // The slam reaches the ground by the impact: 50 blocks in the last 6 ticks.
        assertEquals(-50.0 / 6.0, GravityInversionRules.drive(1L, 310, 0, 49, 0, 1, false)[1], 1e-12);
        for (int flip = 0; flip < GravityInversionRules.FLIPS; flip++) {
            // Each flip's gravity is a unit vector, pointing upward on even flips.
            double[] g = GravityInversionRules.gravity(9L, flip);
            assertEquals(1.0, Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]), 1e-12);
            assertEquals(flip % 2 == 0, g[1] > 0);
        }
        // The shock ring grows from 0 at impact to 212.625 at age 341, and reaches SHOCK_RADIUS by
        // age 366.
        assertEquals(0.0, GravityInversionRules.shock(GravityInversionRules.IMPACT), 0.0);
        assertEquals(212.625, GravityInversionRules.shock(341), 1e-9);
        assertEquals(GravityInversionRules.SHOCK_RADIUS, GravityInversionRules.shock(366), 1e-9);
    }

    @Test
    public void blackholeTides() {
        // With a full radius of 70, the horizon grows from 8.4 at age 60 to 70 by age 440.
        // Lethality is 1 at 56 (0.8 × 70) and 0 at 98 (1.4 × 70).
        assertEquals(8.4, BlackholeTides.horizonRadius(60, 70), 1e-12);
        assertEquals(70.0, BlackholeTides.horizonRadius(440, 70), 1e-12);
        assertEquals(1.0, BlackholeTides.lethality(56, 70), 1e-12);
        assertEquals(0.0, BlackholeTides.lethality(98, 70), 1e-12);
        assertEquals(0.0, BlackholeTides.lethalWindow(400), 0.0);
        assertEquals(1.0, BlackholeTides.lethalWindow(480), 0.0);
        assertEquals(0.0, BlackholeTides.lethalWindow(740), 0.0);
        // Full exposure: (4 + 0.1 * max health) a second, in half-second pulses.
        assertEquals(3.0F, BlackholeTides.pulseDamage(480, 0, 20.0F), 1e-6F);
        assertEquals(0.0F, BlackholeTides.pulseDamage(399, 0, 20.0F), 0.0F);
    }

    @Test
    public void carrierControlWindowAndAim() {
        // Controls work from age 80 to 679. Firing needs at least 8 ticks since the last shot: 100
        // − 92 passes and 100 − 93 does not.
        assertFalse(CarrierGunneryRules.controls(79));
        assertTrue(CarrierGunneryRules.controls(80));
        assertTrue(CarrierGunneryRules.controls(679));
        assertFalse(CarrierGunneryRules.controls(680));
        assertTrue(CarrierGunneryRules.canFire(100, 92));
        assertFalse(CarrierGunneryRules.canFire(100, 93));
        // A NaN aim is refused. Yaw is accepted up to 360000 in size, and pitch must stay within
        // ±90.
        assertFalse(CarrierGunneryRules.validAim(Float.NaN, 0));
        assertTrue(CarrierGunneryRules.validAim(360000, -90));
        assertFalse(CarrierGunneryRules.validAim(360001, 0));
        assertFalse(CarrierGunneryRules.validAim(0, 90.1F));
    }

    @Test
    public void broadsideBatteries() {
        // The ship points local +x at the target, the gondola over the deployment block's centre.
        BroadsideBatteries.Frame frame = BroadsideBatteries.frame(new BlockTarget(0, 64, 0), new BlockTarget(0, 63, 100));
        assertArrayEquals(new double[] {0.5, 280.0, 0.5}, frame.world(BroadsideBatteries.GONDOLA_X, 0, 0), 1e-9);
        // One step along local x moves one block along world +z, so local +x faces the target.
        assertArrayEquals(new double[] {0.5, 280.0, 1.5}, frame.world(BroadsideBatteries.GONDOLA_X + 1, 0, 0), 1e-9);
        double[] world = frame.world(3, -4, 5);
        // local inverts world, so a round trip returns the local point unchanged.
        assertArrayEquals(new double[] {3, -4, 5}, frame.local(world[0], world[1], world[2]), 1e-9);

        // Below the horizon only, and never through the hull.
        assertNotNull(BroadsideBatteries.solution(frame, 0, 0.5, 64, 60));
        // A point level with the hull at 280 gets no firing solution.
        assertNull(BroadsideBatteries.solution(frame, 0, 0.5, 279, 300));
        BroadsideBatteries.Frame east = BroadsideBatteries.frame(new BlockTarget(0, 64, 0), new BlockTarget(100, 63, 0));
        // With the ship facing east, 3 degrees below the horizon is blocked at bearing −π/2 and
        // clear at +π/2.
        assertFalse(BroadsideBatteries.clear(east, 1, -Math.PI / 2, Math.toRadians(-3)));
        assertTrue(BroadsideBatteries.clear(east, 1, Math.PI / 2, Math.toRadians(-3)));

        // Slewing: 7.5 degrees a tick the short way round.
        double[] bearing = {Math.toRadians(175), 0};
        // From 175 to −170 degrees the short way is 15 degrees across ±180, which takes 2 steps of
        // 7.5.
        assertEquals(2, BroadsideBatteries.slewTicks(bearing, Math.toRadians(-170), 0));
        BroadsideBatteries.step(bearing, Math.toRadians(-170), 0);
        // One step from 175 reaches 182.5 degrees, which wraps to −177.5.
        assertEquals(Math.toRadians(-177.5), bearing[0], 1e-9);
        // Flight takes 1 tick at distance 0 and 5 ticks at 100.
        assertEquals(1, BroadsideBatteries.flightTicks(0));
        assertEquals(5, BroadsideBatteries.flightTicks(100));
    }

    @Test
    public void asteroidPathIsSmoothAndEndsOnTheTarget() {
        // At LOCK the asteroid sits at the intercept point, and at IMPACT it is at CONTACT height
        // above the target.
        assertArrayEquals(AsteroidTrajectory.interceptPoint(), AsteroidTrajectory.position(AsteroidPullerTiming.LOCK), 1e-9);
        assertArrayEquals(new double[] {0, AsteroidTrajectory.CONTACT, 0}, AsteroidTrajectory.position(AsteroidPullerTiming.IMPACT), 1e-9);
        // Comparing each seam with a point 1e-7 later, within 1e-4, shows that position and
        // velocity have no jumps there.
        for (int seam : new int[] {AsteroidPullerTiming.LOCK, AsteroidPullerTiming.BEND_END}) {
            assertArrayEquals(AsteroidTrajectory.velocity(seam), AsteroidTrajectory.velocity(seam + 1e-7), 1e-4);
            assertArrayEquals(AsteroidTrajectory.position(seam), AsteroidTrajectory.position(seam + 1e-7), 1e-4);
        }
        assertEquals(AsteroidTrajectory.CRUISE_SPEED, AsteroidTrajectory.speed(0), 1e-9);
        assertEquals(AsteroidTrajectory.IMPACT_SPEED, AsteroidTrajectory.speed(AsteroidPullerTiming.IMPACT), 1e-9);
        // Entry heat is full at impact.
        assertEquals(1.0, AsteroidTrajectory.entryHeat(AsteroidPullerTiming.IMPACT), 0.0);
    }
}
