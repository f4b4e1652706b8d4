/*
 * Integration tests that run the client launcher on scripts of keys, mouse moves, ticks and
 * commands, then check its printed log. The run helper adds checks that every run must pass. The
 * inOrder helper walks the log with a moving cursor, so expected lines must appear in sequence.
 * The section helper cuts out one command's output by its echo line. The draws and vertices
 * helpers read per-frame numbers from the log by index.
 */
package fr.brasabex.beyondthespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The client jobs, each driven through the launcher's client mode. */
public class ClientJobsTest {
    /**
     * Shared prologue: become operator, get the remote with the mod's command, and let two ticks
     * pass before the script's own steps.
     */
    private static final String OPERATOR = "op\n/bts give\ntick 2\n";

    /** Runs the script and checks what every client run must hold: no exception, no unknown sound or missing texture, balanced frames. */
    private static LauncherRun run(String script) {
        LauncherRun run = LauncherRun.client(script);
        // Each marker is a substring search over the whole log, so a single occurrence anywhere
        // fails the run.
        for (String bad : new String[]{"[exception]", "[packet-error]", "[sound] unknown event", "[texture] missing", "[frame] problems"})
            assertFalse(bad + " in:\n" + run.output, run.has(bad));
        // A log that prints any frame line must also contain " balanced" somewhere; a run with no
        // frame output passes this check.
        assertFalse(run.output, run.output.contains("[frame]") && !run.output.contains(" balanced"));
        return run;
    }

    /** Fails unless the parts appear in this order; returns the output after the last one. */
    private static String inOrder(LauncherRun run, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = run.output.indexOf(part, at);
            assertTrue("'" + part + "' missing or out of order in:\n" + run.output, found >= 0);
            // The next search starts past the end of this match, so a part listed twice needs two
            // separate occurrences: parts "a","a" on "xa" fail at the second.
            at = found + part.length();
        }
        return run.output.substring(at);
    }

    /** The output of one command: from its echo to the next echo. */
    private static String section(String output, String echo) {
        // The echo includes its line break, so "key V" cannot match an echo such as "key VR". Only
        // the first echo is found, so callers pass a later substring to reach a later one.
        int start = output.indexOf("> " + echo + "\n");
        assertTrue(echo + " not run", start >= 0);
        // Searching from start + 1 skips this echo's own "> ". With no later echo, the section
        // runs to the end of the log.
        int end = output.indexOf("\n> ", start + 1);
        return output.substring(start, end < 0 ? output.length() : end);
    }

    @Test
    public void clientStartsThroughTheProxy() {
        LauncherRun run = run(OPERATOR + "frame\nkey V\n");
        inOrder(run, "[fml] proxy BeyondTheSpace.proxy = fr.brasabex.beyondthespace.client.ClientBootstrap",
                "[fml] FMLPreInitializationEvent", "[keybinding] key.beyondthespace.menu V",
                "[registry] item renderer beyondthespace:orbital_remote RemoteItemRenderer",
                "[model] beyondthespace:orbital_remote meta 0 -> beyondthespace:orbital_remote#inventory",
                "[client] joined dimension 0 as Player#0", "[frame] draws=", "[screen] open SkillMenu");
        // Counts log lines, not occurrences: seven key bindings under the mod's prefix.
        assertEquals(7, run.count("[keybinding] key.beyondthespace."));
    }

    @Test
    public void keysSelectCycleOpenTheMenuAndToggleFilms() {
        // The first P and R come before op. P prints films OFF, while R prints nothing, as the
        // expected "> key R\n> op" shows. After deop, V, R and N must also print nothing.
        LauncherRun run = run("key P\nkey R\n" + OPERATOR + "key B\ntick 2\nkey M\ntick 2\nkey M\ntick 2\n"
                + "key N\ntick 2\nkey G\ntick 2\nkey R\ntick 2\nkey P\nkey V\nkey ESCAPE\nwait 6\ndeop\ntick 1\nkey V\nkey R\nkey N\n"
                + "op\ntick 1\nkey G\ntick 2\n");
        inOrder(run, "> key P\n[actionbar] Beyond The Space films: OFF\n> key R\n> op", "> key B\n[packet->server] SelectionRequestMessage 01 02\n",
                "[actionbar] MAW / BLACKHOLE", "[packet->server] SelectionRequestMessage 01 05", "[actionbar] ARMADA-A / Asteroid Puller",
                "[packet->server] SelectionRequestMessage 01 07", "[actionbar] ARMADA-B / Broadside Command",
                "SelectionRequestMessage 01 06", "SelectionRequestMessage 01 09", "SelectionRequestMessage 01 01",
                "> key P\n[actionbar] Beyond The Space films: ON", "> key V\n[screen] open SkillMenu", "> deop", "> key V\n> key R\n> key N\n> op");
        // Keys pressed without the remote or without op are used up, not sent on a later press.
        String g = section(run.output.substring(run.output.lastIndexOf("> op\n")), "key G");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences. For example, "a X b X" split on X gives three pieces, meaning two
        // messages.
        assertEquals(g, 1, g.split("SelectionRequestMessage", -1).length - 1);
        assertTrue(g, g.contains("SelectionRequestMessage 01 09") && !g.contains("[screen] open"));
    }

    @Test
    public void skillMenuHoverBriefingKeysAndClicks() {
        LauncherRun run = run(OPERATOR + "key V\nwait 12\nmouse 283 97\nwait 6\nclick 283 97 right\ntick 1\nscreen\n"
                + "key ESCAPE\nkey DOWN\nkey DOWN\nkey RETURN\nwait 8\n"
                + "key V\nwait 12\nmouse 383 102\nwait 8\nclick 383 102\nwait 8\n"
                + "key V\nwait 12\nmouse 283 149\nwait 4\nclick 283 149\nwait 8\n"
                + "key V\nwait 12\nkey ESCAPE\nwait 8\nscreen\n");
        // A right click opens the brief. ESCAPE from the brief plays the details sound and keeps
        // the menu open, so DOWN, DOWN, RETURN still select, sending 01 06 and closing the menu.
        inOrder(run, "[screen] open SkillMenu", "[sound] play beyondthespace:remote.open",
                "> mouse 283 97", "[sound] play beyondthespace:remote.hover",
                "> click 283 97 right\n[sound] play beyondthespace:remote.details", "[text] MISSION BRIEF\n[text] MAW\n[text] BLACKHOLE",
                "> key ESCAPE\n[sound] play beyondthespace:remote.details",
                "> key RETURN\n[packet->server] SelectionRequestMessage 01 06\n[sound] play beyondthespace:remote.select",
                "[actionbar] NOVA / SUPERNOVA", "[screen] close SkillMenu",
                "> click 383 102\n[packet->server] SelectionRequestMessage 01 02\n[sound] play beyondthespace:remote.select", "[screen] close SkillMenu",
                "> click 283 149\n[packet->server] SelectionRequestMessage 01 06", "[screen] close SkillMenu",
                "> key ESCAPE\n[sound] play beyondthespace:remote.close", "[screen] close SkillMenu", "> screen\n[screen] none");
    }

    @Test
    public void hudLabelAndHintInThirdPerson() {
        LauncherRun run = run(OPERATOR + "screen\nkey F5\ntick 1\nscreen\nkey N\ntick 2\nscreen\n");
        // The first screen echo comes before F5, in first person, where the launch hint is absent.
        assertFalse(section(run.output, "screen").contains("Right click: launch"));
        // Cutting the log at the F5 echo makes section find the screen command that follows it.
        String third = section(run.output.substring(run.output.indexOf("> key F5")), "screen");
        assertTrue(third, third.contains("[text] LANCE  RAILGUN\n[text] V: menu / Right click: launch"));
        String nova = section(run.output.substring(run.output.indexOf("> key N")), "screen");
        assertTrue(nova, nova.contains("[text] NOVA  SUPERNOVA\n[text] V: menu / Right click: launch"));
    }

    @Test
    public void remoteInFirstPersonAndAsAnItemWithAnimatedKeys() {
        LauncherRun run = run(OPERATOR + "wait 4\nframe\nscreen\nkey P\nwait 5\nframe\nwait 30\nframe\nkey F5\ntick 1\nframe\nscreen\n");
        String hand = section(run.output, "screen");
        assertTrue(hand, hand.contains("[text] FIRE") && hand.contains("[text] LANCE\n[text] RAILGUN\n[text] BTS-1"));
        // Frame 0 is at rest, 1 is a few ticks after P, 2 is thirty ticks later, and 3 is after F5
        // in third person.
        long rest = vertices(run, 0), pressed = vertices(run, 1), after = vertices(run, 2), item = vertices(run, 3);
        assertTrue(pressed + " vs " + rest, pressed > rest);
        // Exact equality: after the press the keys return fully to their resting vertex count.
        assertEquals(rest, after);
        assertTrue("the hotbar item still draws in third person", item > 0 && item < rest);
        // The hand is one draw: the palm box (24 vertices) and twelve 18-sided segments (216 each).
        String handDraw = " " + (24 + 12 * 216) + " ";
        assertTrue(draws(run, 0), draws(run, 0).contains(handDraw) && draws(run, 2).contains(handDraw));
        assertFalse(draws(run, 3), draws(run, 3).contains(handDraw));
        assertFalse(section(run.output.substring(run.output.indexOf("> key F5")), "screen").contains("[text] FIRE"));
    }

    /** The vertex counts of one frame's draws, space-separated and padded with a space at each end. */
    private static String draws(LauncherRun run, int index) {
        // Piece 0 is the text before the first marker, hence index + 1. The piece keeps the space
        // that follows the marker, and a space is appended so the last count is padded too.
        String line = run.output.split("\\[draws\\]")[index + 1];
        return line.substring(0, line.indexOf('\n')) + " ";
    }

    private static long vertices(LauncherRun run, int index) {
        String[] frames = run.output.split("\\[frame\\] draws=\\d+ vertices=");
        // The vertex count runs from just after the prefix up to the first space.
        return Long.parseLong(frames[index + 1].substring(0, frames[index + 1].indexOf(' ')));
    }

    @Test
    public void launchTrackingOpensClosesAndSkipsFilms() {
        LauncherRun run = run("op\ngamemode creative\n/bts give\ntick 2\nlook 20 64 0\nuse\ntick 5\n/bts cancel\ntick 2\n"
                + "tick 600\nuse\ntick 5\nkey P\ntick 2\n/bts cancel\ntick 600\nkey N\ntick 2\nuse\ntick 5\nkey ESCAPE\n/bts cancel\n"
                + "tick 600\nkey P\nkey R\ntick 2\nuse\ntick 5\nscreen\n");
        // Each film opens a few ticks after use and closes on cancel or on P/ESC. The final use,
        // with films turned OFF, opens no screen.
        inOrder(run, "> use\n[use] client Player#0 main_hand beyondthespace:orbital_remote -> SUCCESS\n[packet->client] LaunchStateMessage",
                "> tick 5\n[screen] open RailgunCinema", "> /bts cancel\n[packet->client] LaunchStateMessage", "> tick 2", "[screen] close RailgunCinema", "> tick 600",
                "[screen] open RailgunCinema", "> key P\n[screen] close RailgunCinema",
                "[packet->client] PresentationStateMessage", "[screen] open SupernovaCinema", "> key ESCAPE\n[screen] close SupernovaCinema",
                "[actionbar] Beyond The Space films: OFF", "> use\n[use] client", "> screen\n[screen] none");
        // Only three films open across the script's four uses, which confirms that the last use
        // shows none.
        assertEquals(3, run.count("[screen] open "));
    }

    @Test
    public void serverMessagesAreHandledOnTheClient() {
        LauncherRun run = run("op\ngamemode creative\n/bts give\ntick 2\nkey M\ntick 2\nkey M\ntick 2\nlook 20 64 0\nuse\n"
                + "tick 100\nattack on\ntick 12\nattack off\ntick 2\n");
        // Selection replies arrive for both M presses before the use. Presentation and launch
        // state come before the carrier aim, and holding attack sends control and gets a shot
        // reply.
        inOrder(run, "[packet->client] SelectionStateMessage 01 05", "[packet->client] SelectionStateMessage 01 07",
                "> use\n", "[packet->client] PresentationStateMessage", "[packet->client] LaunchStateMessage",
                "[sound] play beyondthespace:cinematic.broadside_board", "[packet->client] CarrierAimMessage",
                "> attack on", "[packet->server] CarrierControlMessage", "[packet->client] CarrierShotMessage",
                "[sound] play beyondthespace:cinematic.broadside_fire");
    }
}
