package fr.brasabex.beyondthespace.common;

import static org.junit.Assert.assertEquals;

import fr.brasabex.beyondthespace.LauncherRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** LaunchController's checks before a launch, through the launcher; a rejected use records nothing. */
public class LaunchChecksTest {
    private static LauncherRun run(String config, String script) {
        return LauncherRun.run("server", "op\n/bts give\ngamemode creative\n" + script, LauncherRun.folder(config));
    }

    /** What each `use` printed first: the action-bar reply, or "launch" for the launch's first packet. */
    private static List<String> replies(LauncherRun run) {
        List<String> replies = new ArrayList<>();
        String[] lines = run.output.split("\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            if (!lines[i].equals("> use")) continue;
            replies.add(lines[i + 1].startsWith("[packet->client] ") ? "launch" : lines[i + 1].replace("[actionbar] ", ""));
        }
        return replies;
    }

    @Test
    public void terrainLimitsCooldownAndSlots() {
        LauncherRun run = run("gameplay {\n I:cooldownTicks=40\n I:targetRange=16\n}\nperformance {\n I:maxActive=1\n}\n",
                "look 0.5 200 30.5\nuse\nlook 0.5 64 30.5\nuse\ntp 29999900.5 64 0.5\nlook 29999900.5 64 10.5\nuse\n"
                + "tp 0.5 64 0.5\nborder 100\nlook 0.5 64 10.5\nuse\nborder 60000000\n"
                + "use\ntick 40\nuse\ndimension 1\nuse\n");
        // Sky, then terrain 30 blocks away with a range of 16; the world's edge; the border.
        // The rejections started no cooldown, so the next use launches; once its cooldown is over the
        // dimension's one slot is still taken, but not dimension 1's.
        assertEquals(Arrays.asList("Aim at loaded terrain within 16 blocks.", "Aim at loaded terrain within 16 blocks.",
                "The strike does not fit inside the world coordinate limits.", "The full strike must fit inside the world border.",
                "launch",
                "This dimension already has active orbital strikes.", "launch"), replies(run));
        assertEquals(2, run.count("[sound] minecraft:field_193782_bq"));
    }

    @Test
    public void carrierPilotCannotLaunch() {
        LauncherRun run = run("gameplay {\n I:cooldownTicks=20\n}\n",
                "packet 0 01 07\ntick\nlook 0.5 64 30.5\nuse\ntick 81\npacket 0 01 02\ntick\nuse\n");
        assertEquals(Arrays.asList("launch", "Leave the command seat before launching another strike."), replies(run));
    }
}
