/*
 * Tests of the films and in-world effects, each run through the client launcher as a player would.
 * The client helper makes a fresh run folder, optionally writes a config file into it, runs the
 * script, and rejects logs with faults or without a balanced frame. The inOrder helper checks
 * sequence. The numbers helper collects one captured number from each regex match, so tests can
 * compare camera, player and frame values between samples.
 */
package fr.brasabex.beyondthespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Client jobs, each driven from the launcher in client mode as a player would. */
public class FilmJobsTest {
    private static final String GIVE = "op\n/bts give\ntick 1\n";
    /**
     * Turns toward 140 64 0 and uses the held remote, which starts the selected attack.
     */
    private static final String AIM = "look 140 64 0\nuse\n";

    /** Runs the script with the given config lines (null for the defaults) and checks what every run needs. */
    private static LauncherRun client(String config, String script) {
        File dir;
        try {
            dir = Files.createTempDirectory("bts").toFile();
            if (config != null) {
                File file = new File(dir, "run/config/beyondthespace.cfg");
                file.getParentFile().mkdirs();
                // The config sits under run/config in the run folder passed to the launcher, so
                // the launched client reads it instead of defaults.
                Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // IO failures become AssertionError so they fail the test rather than needing a throws
            // clause.
            throw new AssertionError(e);
        }
        LauncherRun run = LauncherRun.run("client", script, dir);
        // "problems:" is broader than the frame-specific marker, catching any report of that form.
        for (String fault : new String[]{"[exception]", "[sound] unknown event", "[texture] missing", "problems:"})
            assertFalse(fault + "\n" + run.output, run.has(fault));
        // Unlike the other client tests, every run here must draw at least one frame and report it
        // balanced.
        assertTrue(run.output, run.has("[frame] draws=") && run.has(" balanced"));
        return run;
    }

    /** The texts appear in this order. */
    private static void inOrder(LauncherRun run, String... texts) {
        int at = 0;
        for (String text : texts) {
            // The cursor moves to the match's start, not past it, so a text may match at the same
            // place as the previous one, and two equal texts can be met by one occurrence.
            at = run.output.indexOf(text, at);
            assertTrue("missing in order: " + text + "\n" + run.output, at >= 0);
        }
    }

    /** A number of each matching line, in order. */
    private static List<Double> numbers(LauncherRun run, String regex) {
        List<Double> values = new ArrayList<>();
        // The regex needs capturing group 1; a capture that is not a number throws
        // NumberFormatException and fails the test.
        for (Matcher m = Pattern.compile(regex).matcher(run.output); m.find(); ) values.add(Double.valueOf(m.group(1)));
        return values;
    }

    private static String sound(String name) {
        // The trailing line break makes the name match whole, so "charge_loop" does not match a
        // longer event name. Callers that pass it to count trim it, because count sees lines
        // without their line breaks.
        return "[sound] play beyondthespace:cinematic." + name + "\n";
    }

    @Test
    public void railgunFilmCameraAndSoundtrack() {
        LauncherRun run = client(null, GIVE + AIM + "tick 2\nframe\ntick 305\n");
        inOrder(run, "[screen] open RailgunCinema", sound("ascent"), "[camera] View#", "fov=62.1", sound("warp"),
                sound("charge_loop"), sound("cannon_shot"), sound("impact_hit"), sound("beam_loop"), sound("tunnel"),
                sound("rumble_tail"), "[screen] close RailgunCinema");
        // Exactly six flyby sound lines during the railgun film.
        assertEquals(6, run.count(sound("flyby").trim()));
    }

    @Test
    public void asteroidPullerFilmCameraAndSoundtrack() {
        // One moon_attract press selects the asteroid puller. The screen captures come at the
        // film's opening titles and later mid-film.
        LauncherRun run = client(null, "gamemode creative\n" + GIVE + "key moon_attract\ntick 2\n" + AIM
                + "tick 2\nscreen\nframe\ntick 398\nscreen\ntick 462\n");
        inOrder(run, "[screen] open AsteroidPullerCinema", "[text] ARMADA-A / CARRIER OPS · ASTEROID PULLER",
                "[text] SMOKE BEACON / TARGET DESIGNATED", "[camera] View#", sound("carrier_warp_open"),
                sound("lance_touchdown"), sound("lance_harpoon"), sound("tether_lock"), "[text] GRAVITON LOCK",
                "[text] TRAJECTORY DEFLECTION", sound("tether_snap"), sound("moon_attract_moon_impact"),
                sound("moon_attract_aftermath_ambience"), "[screen] close AsteroidPullerCinema");
    }

    @Test
    public void supernovaFilmSoundtrackAndWitnessSounds() {
        LauncherRun run = client(null, "gamemode creative\n" + GIVE + "key supernova\ntick 2\n" + AIM
                + "tick 70\nscreen\ntick 200\nscreen\nframe\ntick 380\n");
        inOrder(run, "[screen] open SupernovaCinema", sound("blackhole_space_bed"), sound("charge_loop"),
                "[text] NOVA / SUPERNOVA", "[text] CONVECTION", "[text] P / ESC: SKIP", "[text] SUPERNOVA",
                "[text] MASSIVE STAR / FINAL HOURS", "[text] T-2.48", sound("impact_hit"),
                sound("moon_attract_moon_impact"), "[sound] play beyondthespace:supernova.pressure_hit",
                "[sound] play beyondthespace:supernova.rumble_loop_muffled", "[sound] play beyondthespace:supernova.wind_loop",
                "[screen] close SupernovaCinema", "[sound] stop beyondthespace:supernova.wind_loop");
    }

    @Test
    public void inversionFilmThenTheRideAndTheWitnessShake() {
        // A mob is spawned before the launch. After skipping, the player line and frame are
        // sampled twice, ten ticks apart.
        LauncherRun run = client(null, "gamemode creative\n" + GIVE + "key gravity_inversion\ntick 2\nspawn 130 64 5\n" + AIM
                + "tick 5\nscreen\ntick 205\nscreen\nkey skip\ntick 1\nplayer\nframe\ntick 10\nplayer\nframe\ntick 170\n");
        inOrder(run, "[screen] open GravityInversionCinema", "[text] GRAVITY FAILURE", "[text] g x+1.0",
                sound("moon_attract_moon_gravitational_pull"), "[text] FLIP 1 / 4", "[text] AXIS ROTATION",
                "[screen] close GravityInversionCinema", "[camera] Player#0");
        // Lifted, the player spins and banks with each flip while the shake rocks the view; the mob tumbles.
        List<Double> yaw = numbers(run, "\\[player\\] Player#0 .* yaw=(\\S+) ");
        // yaw holds the player's yaw from each player line in order; the two samples must differ
        // by more than 25 degrees.
        assertTrue(run.output, Math.abs(yaw.get(1) - yaw.get(0)) > 25);
        assertTrue(run.output, Math.abs(numbers(run, "\\[camera\\] Player#0 .* roll=(\\S+)").get(0)) > 20);
    }

    @Test
    public void blackholeSoundtrackRevealCameraAndSway() {
        // This config turns blackholeLethalPlayers off. The expected log runs through the horizon
        // and back to the player camera.
        LauncherRun run = client("gameplay {\n B:blackholeLethalPlayers=false\n}\n", GIVE + "key blackhole\ntick 2\n"
                + AIM + "spawn 20 64 5\ntick 180\nframe\ntick 280\nframe\ntick 360\n");
        inOrder(run, sound("blackhole_ascent"), sound("blackhole_reveal"), sound("blackhole_space_bed"),
                sound("blackhole_accretion"), sound("blackhole_tidal"), "[camera] SpaceView#",
                sound("blackhole_horizon"), "[camera] Player#0", sound("blackhole_return"));
        // The reveal camera narrows the view; near the horizon the player's view sways and widens.
        List<Double> fov = numbers(run, "\\[camera\\] .* fov=(\\S+)");
        // The first camera line, from the reveal view, must be under 65; the second, from the
        // player's view near the horizon, must be over 75.
        assertTrue(run.output, fov.get(0) < 65 && fov.get(1) > 75);
        assertTrue(run.output, Math.abs(numbers(run, "\\[camera\\] .* roll=(\\S+)").get(1)) > 1);
    }

    @Test
    public void everyAttackDrawnInTheWorld() {
        String next = "tick 20\n";
        // A 20-tick cooldown, maxActive 8 and skipped films let five attacks launch 20 ticks apart
        // and stay active together without any film opening.
        LauncherRun run = client("gameplay {\n I:cooldownTicks=20\n}\nperformance {\n I:maxActive=8\n}\n",
                "gamemode creative\n" + GIVE + "key skip\ntick 1\nframe\n" + AIM + next
                + "key supernova\ntick 2\nuse\n" + next + "key gravity_inversion\ntick 2\nlook 100 64 60\nuse\n" + next
                + "key moon_attract\ntick 2\nlook 120 64 -60\nuse\n" + next
                + "key moon_attract\ntick 2\nkey moon_attract\ntick 2\nlook 60 64 100\nuse\n" + next
                + "key blackhole\ntick 2\nlook 0 64 140\nuse\ntick 100\nframe\n");
        assertEquals(0, run.count("[screen] open"));
        List<Double> draws = numbers(run, "\\[frame\\] draws=(\\d+)");
        List<Double> vertices = numbers(run, "\\[frame\\] draws=\\d+ vertices=(\\d+)");
        // Frame 0 is before any attack and frame 1 after the black hole. It needs over 200 more
        // draws and over fifty times the vertices.
        assertTrue(run.output, draws.get(1) > draws.get(0) + 200 && vertices.get(1) > 50 * vertices.get(0));
    }

    @Test
    public void carrierGunneryBoardAimFireOpticAndExit() {
        // Two moon_attract presses select the carrier gunnery. Attack fires, useitem holds the
        // optic, and skip returns the player to the ground.
        LauncherRun run = client(null, GIVE + "key moon_attract\ntick 2\nkey moon_attract\ntick 2\nlook 60 64 0\nuse\n"
                + "tick 40\nscreen\ntick 50\nlook 60 64 30\ntick 3\nattack on\ntick 3\nattack off\ntick 20\nscreen\n"
                + "useitem on\ntick 3\nscreen\nframe\nuseitem off\ntick 3\nkey skip\ntick 3\nplayer\n");
        // Sixteen two-digit hex bytes and a space, followed by the action byte that the loop below
        // appends.
        String control = "\\[packet->server\\] CarrierControlMessage(?: [0-9a-f]{2}){16} ";
        inOrder(run, "[text] WARP ARRIVAL / Transfer beam in", sound("broadside_board"), "[teleport] Player#0 0.50 240.00",
                sound("broadside_bridge_loop"), "[packet->client] CarrierShotMessage", sound("broadside_lock"),
                sound("broadside_fire"), sound("broadside_impact"), "[text] ATTACK: fire  /  USE: gun optic  /  P or Esc: return",
                "[text] FIRE-CONTROL GONDOLA / HOLD USE FOR OPTIC", "[text] VENTRAL BATTERIES", "[text] B1 KEEL",
                "[text] RELOAD", "[text] OPTICAL LINK x2.6", "fov=30.0",
                "[teleport] Player#0 0.50 64.00 0.50");
        // Each of actions 02, 00 and 01 must be sent in at least one control packet.
        for (String action : new String[]{"02", "00", "01"})
            assertTrue(action, Pattern.compile(control + action).matcher(run.output).find());
        // The servo loop sound starts exactly five times during aiming.
        assertEquals(5, run.count(sound("broadside_servo_loop").trim()));
    }

    @Test
    public void kineticRainVisualsAndAudio() {
        // Three moon_attract presses select the kinetic rain. Frames are sampled before the attack
        // and 200 ticks after use.
        LauncherRun run = client(null, "gamemode creative\n" + GIVE + "frame\nkey moon_attract\ntick 2\nkey moon_attract\n"
                + "tick 2\nkey moon_attract\ntick 2\nlook 100 64 0\nuse\ntick 200\nframe\ntick 250\n");
        inOrder(run, sound("carrier_warp_open"), sound("carrier_brake"), sound("carrier_bay_open"),
                sound("kinetic_rod_scream"), sound("kinetic_rod_launch"), sound("kinetic_rod_impact"),
                sound("kinetic_rod_impact_far"), sound("kinetic_hammer_fall"), sound("kinetic_hammer_impact"),
                sound("carrier_spool"));
        List<Double> vertices = numbers(run, "\\[frame\\] draws=\\d+ vertices=(\\d+)");
        // The frame during the rain must draw over five times the vertices of the frame before it.
        assertTrue(run.output, vertices.get(1) > 5 * vertices.get(0));
    }

    @Test
    public void farPlaneExtendedWhileCarrierOrSupernovaIsKnown() {
        // Four frames are sampled: with films skipped, during the supernova, 25 ticks after
        // cancelling it, and during the carrier attack.
        LauncherRun run = client("gameplay {\n I:cooldownTicks=20\n}\n", "gamemode creative\n" + GIVE
                + "key skip\nframe\nkey supernova\ntick 2\n" + AIM + "tick 2\nframe\n/bts cancel\ntick 25\nframe\n"
                + "key moon_attract\ntick 2\nkey moon_attract\ntick 2\nkey moon_attract\ntick 2\nuse\ntick 2\nframe\n");
        List<Double> far = numbers(run, "\\[camera\\] .* far=(\\d+)");
        // Exactly four camera lines report a far plane, one per frame.
        assertEquals(run.output, 4, far.size());
        // After the cancel the far plane returns exactly to its starting value.
        assertEquals(far.get(0), far.get(2), 0);
        assertEquals(2900, far.get(1), 10);
        // The supernova extends the far plane to about 2900 and the carrier to about 4096, each
        // within 10.
        assertEquals(4096, far.get(3), 10);
    }
}
