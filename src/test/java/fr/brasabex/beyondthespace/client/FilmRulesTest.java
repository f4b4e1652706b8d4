/*
 * Pins the numbers behind the client films: railgun mirror and cone timing, railgun camera cuts
 * and layout, the fallback cinematic ring, the asteroid puller camera, supernova audio and sky
 * projection, and the gravity inversion shake. Nearly every check calls a static function at a
 * chosen tick or distance and compares it with an exact value. Many checks sit on a threshold,
 * such as the first tick of a cut or the instant of contact, so that moving a boundary by one tick
 * fails. The supernova Clock is the only stateful object, and its test depends on the order of the
 * advance calls.
 */
package fr.brasabex.beyondthespace.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.brasabex.beyondthespace.api.AsteroidPullerTiming;
import fr.brasabex.beyondthespace.api.AsteroidTrajectory;
import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.LaunchTimeline;

import org.junit.Test;

/** The timings and camera paths the films rest on. */
public class FilmRulesTest {

    @Test
    public void railgunMirrorsGlintSlewAndLockBeforeTheConeDescends() {
        // With first argument 5, glint is 0 at tick 104, above 0.8 at 105.5 and settles at 0.45 by
        // 200: a quick flare that falls back to a steady level.
        assertEquals(64, RailgunVisualTiming.glintTick(0), 0);
        assertEquals(0, RailgunVisualTiming.glint(5, 104), 0);
        assertTrue(RailgunVisualTiming.glint(5, 105.5) > 0.8);
        assertEquals(0.45, RailgunVisualTiming.glint(5, 200), 1e-6);
        assertEquals(RailgunVisualTiming.STOW_TILT, RailgunVisualTiming.tilt(0, 100), 0);
        assertEquals(1, RailgunVisualTiming.alignment(172), 0);
        assertEquals(1, RailgunVisualTiming.lockFlash(5, 172), 0);
        // The trace fraction for mirror 0's angle must be exactly one third.
        assertEquals(1.0 / 3, RailgunVisualTiming.traceFraction(RailgunVisualTiming.mirrorAngle(0)), 1e-12);
    }

    @Test
    public void railgunConeFallsFromTheMirrorsThenFocuses() {
        // The front drops from 640 at tick 180 to 480 at 190 and 0 at 200, which fits a fall of 16
        // per tick. contact switches from 0 to 1 exactly at 200, when the front arrives.
        assertEquals(640, RailgunVisualTiming.front(180), 0);
        assertEquals(480, RailgunVisualTiming.front(190), 1e-9);
        assertEquals(0, RailgunVisualTiming.front(200), 0);
        assertEquals(0, RailgunVisualTiming.contact(199.9), 0);
        assertEquals(1, RailgunVisualTiming.contact(200), 0);
        // The spread narrows from 2.4 at contact to 1.35 thirty ticks later: the cone focuses.
        assertEquals(2.4, RailgunVisualTiming.spread(200), 1e-9);
        assertEquals(1.35, RailgunVisualTiming.spread(230), 1e-9);
        assertEquals(1, RailgunVisualTiming.intensity(260), 0);
        assertEquals(0, RailgunVisualTiming.glass(300), 0);
    }

    @Test
    public void railgunShotsFollowTheCuts() {
        // Negative ticks still map to DESIGNATION, so a shot exists before the launch starts.
        assertEquals(RailgunCameraPath.Shot.DESIGNATION, RailgunCameraPath.shot(-5));
        assertEquals(RailgunCameraPath.Shot.SKY, RailgunCameraPath.shot(50));
        assertEquals(RailgunCameraPath.Shot.WIDE, RailgunCameraPath.shot(200));
        // A progress of 20/52 at tick 200 means the WIDE shot lasts 52 ticks and began at tick
        // 180.
        assertEquals(20.0 / 52, RailgunCameraPath.progress(200), 1e-12);
        assertEquals(RailgunCameraPath.Shot.AFTERGLOW, RailgunCameraPath.shot(300));
        // The last cut must equal the railgun's total ticks, so the camera path ends exactly when
        // the launch does.
        assertEquals(LaunchTimeline.totalTicks(AttackId.RAILGUN),
                RailgunCameraPath.CUTS[RailgunCameraPath.CUTS.length - 1], 0);
        // 0.15625 is smoothstep at 0.25: 3 × 0.0625 − 2 × 0.015625.
        assertEquals(0.15625, RailgunCameraPath.smooth(0.25), 1e-12);
        assertEquals(0.2125, RailgunCameraPath.glide(0.25), 1e-12);
    }

    @Test
    public void railgunLayoutTakesTheWidestReachWithLoadedStations() {
        // reach takes 1.0 when everything within 300 is loaded, 0.65 within 200 and 0.4 when
        // nothing is. It steps down through fixed values, and 0.4 is the floor.
        assertEquals(1.0, RailgunCameraPath.layout(30, 0, 40, 0, (x, z) -> Math.hypot(x, z) < 300).reach, 0);
        assertEquals(0.65, RailgunCameraPath.layout(30, 0, 40, 0, (x, z) -> Math.hypot(x, z) < 200).reach, 0);
        assertEquals(0.4, RailgunCameraPath.layout(30, 0, 40, 0, (x, z) -> false).reach, 0);
        // Next to the target the heading points behind the player: facing +Z, it is -Z.
        assertEquals(-Math.PI / 2, RailgunCameraPath.layout(1, 0, 1, 0, (x, z) -> true).heading, 1e-12);
        RailgunCameraPath.Pose start = RailgunCameraPath.pose(
                RailgunCameraPath.layout(1, 0, 1, 90, (x, z) -> true), 0);
        assertEquals(5.0, start.x, 1e-9);
        assertEquals(0.4, start.y, 1e-9);
        assertEquals(62, start.fov, 0);
    }

    @Test
    public void cinematicCameraFallsBackToTheWidestLoadedRing() {
        // Only points within 55 are loaded, so the ring of radius 50 is chosen and placed at 45
        // degrees.
        double[] offset = CinematicCamera.fallbackOffset((x, z) -> Math.hypot(x, z) < 55);
        assertEquals(50 * Math.cos(Math.PI / 4), offset[0], 1e-9);
        assertEquals(50 * Math.sin(Math.PI / 4), offset[1], 1e-9);
        // With no loaded ring there is no fallback, and callers must handle null.
        assertNull(CinematicCamera.fallbackOffset((x, z) -> false));
    }

    @Test
    public void asteroidPullerCutsToSpaceBehindAFlashAndBackBehindClouds() {
        // The space shot starts at SPACE_CUT inclusive and has ended by WORLD_CUT.
        assertFalse(AsteroidPullerCamera.isSpaceShot(AsteroidPullerTiming.SPACE_CUT - 0.01));
        assertTrue(AsteroidPullerCamera.isSpaceShot(AsteroidPullerTiming.SPACE_CUT));
        assertFalse(AsteroidPullerCamera.isSpaceShot(AsteroidPullerTiming.WORLD_CUT));
        // The flash is full at SPACE_CUT and gone by tick 31. The cloud wipe is full at WORLD_CUT
        // and gone by 142.
        assertEquals(1, AsteroidPullerCamera.spaceFlash(AsteroidPullerTiming.SPACE_CUT), 0);
        assertEquals(0, AsteroidPullerCamera.spaceFlash(31), 0);
        assertEquals(1, AsteroidPullerCamera.cloudWipe(AsteroidPullerTiming.WORLD_CUT), 0);
        assertEquals(0, AsteroidPullerCamera.cloudWipe(142), 0);
        assertEquals("IMPACT / SHOCK FRONT", AsteroidPullerCinema.phaseLabel(AsteroidPullerTiming.IMPACT));
    }

    @Test
    public void asteroidPullerCameraProjectsAsTheGameSeesAndKeepsClearOfTheRock() {
        RailgunCameraPath.Pose north = new RailgunCameraPath.Pose(0, 0, 0, 0, 0, 10, 0, 60);
        // A point straight ahead lands at the centre (100, 50) of a 200 × 100 screen.
        double[] ahead = AsteroidPullerCamera.project(north, 0, 0, 10, 200, 100);
        assertEquals(100, ahead[0], 1e-9);
        assertEquals(50, ahead[1], 1e-9);
        // Facing +Z, screen right is -X and up is +Y.
        assertTrue(AsteroidPullerCamera.project(north, -1, 1, 10, 200, 100)[0] > 100);
        assertTrue(AsteroidPullerCamera.project(north, -1, 1, 10, 200, 100)[1] < 50);
        // A point behind the camera gives null instead of a mirrored position.
        assertNull(AsteroidPullerCamera.project(north, 0, 0, -10, 200, 100));
        double[] rock = AsteroidTrajectory.position(300);
        RailgunCameraPath.Pose inside = new RailgunCameraPath.Pose(rock[0] + 1, rock[1], rock[2], 0, 0, 0, 0, 60);
        // A camera 1 block from the rock at tick 300 is pushed out to exactly CLEARANCE.
        RailgunCameraPath.Pose cleared = AsteroidPullerCamera.clear(inside, 300);
        assertEquals(AsteroidPullerCamera.CLEARANCE, Math.hypot(Math.hypot(cleared.x - rock[0], cleared.y - rock[1]),
                cleared.z - rock[2]), 1e-9);
        // At tick 600 clear returns the same Pose instance rather than a copy.
        assertSame(inside, AsteroidPullerCamera.clear(inside, 600));
    }

    @Test
    public void supernovaPressureCueFiresOnceOnCrossing() {
        // The cue fires on the advance that crosses 480 (479.5 to 480.2) and not again at 481.
        SupernovaAudioTiming.Clock clock = new SupernovaAudioTiming.Clock();
        clock.advance(479.5);
        assertFalse(clock.pressureDue());
        clock.advance(480.2);
        assertTrue(clock.pressureDue());
        clock.advance(481);
        assertFalse(clock.pressureDue());
        // advance(470) after 481 returns 481, so the clock never runs backwards.
        assertEquals(481, clock.advance(470), 0);
        SupernovaAudioTiming.Clock late = new SupernovaAudioTiming.Clock();
        // A fresh clock whose first advance jumps straight to 481 still fires the cue once.
        late.advance(481);
        assertTrue(late.pressureDue());
        assertFalse(SupernovaAudioTiming.pressureDue(479.9, 481.2));
    }

    @Test
    public void supernovaLoopsSwellAndTheShelterSplitsTheirGain() {
        // rumble rises from 0 at tick 480 to 0.32 at 500 and is back to 0 by 640.
        assertEquals(0, SupernovaAudioTiming.rumble(480), 0);
        assertEquals(0.32, SupernovaAudioTiming.rumble(500), 1e-12);
        assertEquals(0, SupernovaAudioTiming.rumble(640), 0);
        assertEquals(0.24, SupernovaAudioTiming.wind(520), 1e-12);
        assertEquals(0, SupernovaAudioTiming.openness(1.5), 0);
        // Sheltered, the muffled gain is half of the open value: 0.18 against 0.36.
        assertEquals(0.36, SupernovaAudioTiming.muffled(1, false), 0);
        assertEquals(0.18, SupernovaAudioTiming.muffled(1, true), 0);
    }

    @Test
    public void supernovaSkyIsPulledWithinReach() {
        // At distance 2000 with a reach of 700, the scale is 0.55 and x becomes 2000 × 0.55 =
        // 1100. A point within reach keeps scale 1.
        SupernovaSkyProjection far = SupernovaSkyProjection.project(2000, 0, 0, 0, 0, 0, 700);
        assertEquals(0.55, far.scale, 1e-12);
        assertEquals(1100, far.x, 1e-9);
        assertEquals(1, SupernovaSkyProjection.project(10, 20, 30, 0, 0, 0, 100).scale, 0);
        // A view translated by (-5, -6, -7) has its eye at (5, 6, 7).
        float[] view = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -5, -6, -7, 1};
        double[] eye = SupernovaSkyProjection.eye(view);
        assertEquals(5, eye[0], 1e-9);
        assertEquals(7, eye[2], 1e-9);
        // An all-zero matrix cannot be inverted, and eye returns null.
        assertNull(SupernovaSkyProjection.eye(new float[16]));
    }

    @Test
    public void inversionWitnessShakesOnEachFlipAndAtTheCollapse() {
        // The shake is 0 between events, 1 at the flip peak at tick 200 and 1.4 at tick 316, the
        // largest value sampled.
        assertEquals(0, GravityInversionWitness.intensity(7), 0);
        assertEquals(0.18, GravityInversionWitness.intensity(150), 0);
        assertEquals(1, GravityInversionWitness.intensity(200), 1e-12);
        assertEquals(0.2, GravityInversionWitness.intensity(240), 0);
        assertEquals(0, GravityInversionWitness.intensity(303), 0);
        assertEquals(1.4, GravityInversionWitness.intensity(316), 1e-12);
        assertEquals(0, GravityInversionWitness.intensity(380), 0);
    }
}
