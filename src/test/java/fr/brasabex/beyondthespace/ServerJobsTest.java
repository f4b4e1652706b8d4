/*
 * Exercises the server side of the launcher by feeding it text scripts and reading back the log it
 * prints. One-shot runs go through LauncherRun; multi-step tests use a Live session, whose world
 * keeps its state between send calls. Each later send therefore relies on the ticks, positions and
 * launches that earlier sends set up. The helpers turn log text into values: packets parses the
 * hex dump of each client-bound packet, phases reads its phase byte, hex slices bytes back to
 * text, and y pulls an entity's height. Config text such as FAST is handed to a run through
 * folder.
 */
package fr.brasabex.beyondthespace;

import static fr.brasabex.beyondthespace.LauncherRun.folder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.brasabex.beyondthespace.LauncherRun.Live;
import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.KineticRainRules;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.network.CarrierControlMessage;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** One test per server job, driving the launcher as a player would. */
public class ServerJobsTest {
    /** An operator holding a remote, at 0.5 64 0.5 on flat ground (solid below y 64). */
    private static final String OPERATOR = "op\n/bts give\n";
    /**
     * Tests that launch several times, or that must keep the player out of harm, use this script;
     * supernovaHitsEveryLivingEntityButCreative shows that creative players take no supernova
     * damage.
     */
    private static final String CREATIVE = OPERATOR + "gamemode creative\n";
    /**
     * The config uses the mod's own block syntax. A 20-tick cooldown lets a test fire again after
     * select's tick plus "tick 19", and 8 active launches lets several launches run together.
     */
    private static final String FAST = "gameplay {\n I:cooldownTicks=20\n}\nperformance {\n I:maxActive=8\n}\n";

    /** The selection request the client's keys send (disc 0); the server runs it at the next tick. */
    private static String select(AttackId attack) {
        // Disc 0 carries a 01 byte and then the attack's wire id as two hex digits; wire id 6
        // gives "packet 0 01 06", which selects NOVA / SUPERNOVA. The trailing tick is needed
        // because the request is only handled on the next server tick.
        return String.format("packet 0 01 %02x\ntick\n", attack.getWireId());
    }

    /**
     * Builds a disc 5 control packet: the 16-byte launch id as hex, the action byte, a zero word,
     * then the pitch as raw IEEE bits in eight hex digits. The raw bits let the server decode
     * exactly the float the test computed.
     */
    private static String control(String id, int action, float pitch) {
        return String.format("packet 5 %s %02x 00000000 %08x\n", id, action, Float.floatToIntBits(pitch));
    }

    /**
     * The assertion message is the text itself, so a failure names the string that was missing.
     */
    private static void has(String output, String... texts) {
        for (String text : texts) assertTrue(text, output.contains(text));
    }

    /** The bytes toBytes wrote for each packet of this type sent to the client. */
    private static List<byte[]> packets(String output, String type) {
        List<byte[]> found = new ArrayList<>();
        // The character class excludes newlines, so each match stops at the end of one logged
        // packet line. The type is inserted into the regex unescaped, which works because message
        // names hold no regex metacharacters.
        Matcher m = Pattern.compile("\\[packet->client\\] " + type + " ([0-9a-f ]+)").matcher(output);
        while (m.find()) {
            String[] hex = m.group(1).trim().split(" ");
            byte[] bytes = new byte[hex.length];
            // Each pair parses to 0-255 and the byte cast wraps values above 127, so "ff" is
            // stored as -1.
            for (int i = 0; i < hex.length; i++) bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            found.add(bytes);
        }
        return found;
    }

    /** The phase of each state (byte 50, after header, id, attack, dimension, target, seed, start). */
    private static List<Integer> phases(String output, String type) {
        List<Integer> phases = new ArrayList<>();
        // Going by the offsets kineticRainSalvosAndHammer reads (target ints at 22, 26 and 30,
        // seed long at 34), the start long fills bytes 42-49 and the phase sits at 50. Phase
        // values stay small, so the sign of the byte never matters here.
        for (byte[] state : packets(output, type)) phases.add((int) state[50]);
        return phases;
    }

    /**
     * Formatter prints a negative Byte as unsigned, so -1 becomes "ff". The result then matches
     * the logged dump and the id taken with hex(…, 1, 17).
     */
    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to; i++) b.append(String.format("%02x", bytes[i]));
        return b.toString();
    }

    /** The y of an entity in `entities` or `player` output. */
    private static double y(String output, String name) {
        // Player output carries "dim=… time=…" before pos, and entities output does not; the
        // optional group accepts both forms. Only the first match is read, which is why
        // gravityInversion cuts the output at its last "> player" first.
        Matcher m = Pattern.compile(name + " (?:dim=\\d+ time=\\d+ )?pos=\\S+ (\\S+)").matcher(output);
        assertTrue(name, m.find());
        return Double.parseDouble(m.group(1));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A run containing only "stop" writes the default config. The file is then edited out of
     * range, and two more runs in the same folder show that it is clamped and that an in-range
     * file is left alone.
     */
    @Test
    public void startRegistersWritesAndClampsTheConfigAndStopClearsLaunches() throws IOException {
        LauncherRun first = LauncherRun.server("stop\n");
        File file = new File(first.dir, "run/config/beyondthespace.cfg");
        String defaults = read(file);
        has(defaults, "I:cooldownTicks=600", "I:maxActive=2", "I:targetRange=256", "B:blackholeLethal=true", "B:blackholeLethalPlayers=true");
        has(first.output, "[registry] creative_tab beyondthespace", "[registry] item beyondthespace:orbital_remote",
                "[command] registered /bts", "[fml] FMLServerStoppedEvent -> beyondthespace\n[host] stopped");
        assertFalse(first.has("[exception]"));
        // Out of range values are clamped and written back; an unchanged file is not rewritten.
        Files.write(file.toPath(), defaults.replace("=600", "=5").replace("maxActive=2", "maxActive=99").replace("=256", "=9999")
                .replace("blackholeLethal=true", "blackholeLethal=false").getBytes(StandardCharsets.UTF_8));
        // The clamps are visible here: cooldown 5 is raised to 20, maxActive 99 drops to 8 and
        // targetRange 9999 drops to 512. The boolean set to false is kept.
        has(LauncherRun.run("server", "stop\n", first.dir).output, "[config] read", "[config] wrote");
        has(read(file), "I:cooldownTicks=20", "I:maxActive=8", "I:targetRange=512", "B:blackholeLethal=false");
        // The third run reads a file that is already in range, so nothing is written.
        assertFalse(LauncherRun.run("server", "stop\n", first.dir).has("[config] wrote"));
        // Server stop clears launches and cooldowns: single player's next world starts without them.
        String launch = "tick 2\nlook 20 64 0\nuse\n";
        // The same launch runs before and after a restart. If the cooldown outlived the stopped
        // server, the second use would print a recharge message.
        LauncherRun client = LauncherRun.client(OPERATOR + launch + "tick 2\nrestart\n" + OPERATOR + "/bts status\n" + launch);
        // Only the log after the restart is checked, so the first world's launch state cannot
        // satisfy the assertions.
        String next = client.output.substring(client.output.indexOf("> restart"));
        has(next, "[fml] FMLServerStoppedEvent -> beyondthespace", "Beyond The Space: 0 launches.", "[packet->client] LaunchStateMessage");
        assertFalse(next, next.contains("recharge"));
    }

    /**
     * The operator script already gives one remote. With 36 more gives there are 37 in total
     * against the player's 36 main inventory slots, so exactly one is dropped.
     */
    @Test
    public void giveThenDropWhenFull() {
        StringBuilder script = new StringBuilder(OPERATOR + "player\n");
        for (int i = 0; i < 36; i++) script.append("/bts give\n");
        LauncherRun run = LauncherRun.server(script.toString());
        // The player line is printed before the extra gives, so it shows the single remote in
        // hand.
        has(run.output, "held=beyondthespace:orbital_remote x1 offhand=empty");
        assertEquals(1, run.count("[drop] Player#0 dropped beyondthespace:orbital_remote x1"));
    }

    @Test
    public void status() {
        // Status is taken before and after one railgun use, which shows the count moving from 0 to
        // 1 alongside each attack's fixed numbers.
        has(LauncherRun.server(OPERATOR + "/bts status\nlook 0.5 64 10.5\nuse\n/bts status\n").output,
                "[chat] Beyond The Space: 0 launches. Railgun radius=120, damage ramps 0-150.0/s over 3.0s / 15.0s total.",
                "[chat] Beyond The Space: 1 launches.", "Asteroid Puller radius=200, damage=100.0/s during 4s impact / 43.0s total.",
                "the hammer 80.0, radius=28.0 / 23.0s total. Gravity Inversion radius=180.0, 15.0/s while lifted, 120.0 on collapse / 19.0s total.");
    }

    @Test
    public void cancelEndsTheDimensionsLaunches() {
        // A railgun is placed in dimension 1 first, so cancel can be shown to reach only the
        // current dimension: status still reports 1 launch.
        try (Live live = new Live(folder(FAST))) {
            // A railgun in dimension 1, then a blackhole here holding a mob.
            live.send(CREATIVE + "dimension 1\nlook 0.5 64 10.5\nuse\ndimension 0\ntick 20\nspawn 20.5 64 0.5\n"
                    + select(AttackId.BLACKHOLE) + "use\ntick 100");
            // The blackhole pull starts at age 60, so 100 ticks in the mob is held above 100.
            assertTrue(y(live.send("entities"), "Mob#1") > 100);
            String cancel = live.send("/bts cancel\nentities\n/bts status");
            has(cancel, "[chat] Beyond The Space launches canceled in this dimension.", "[chat] Beyond The Space: 1 launches.");
            // Only the blackhole here is ended, and it is broadcast once with phase 6 (COMPLETE).
            assertEquals(Arrays.asList(6), phases(cancel, "LaunchStateMessage"));
            // Canceling sets the held mob back down on the ground at y 64.
            assertEquals(64.0, y(cancel, "Mob#1"), 1e-3);
        }
    }

    @Test
    public void usageCompletionAndPermission() {
        LauncherRun run = LauncherRun.server(OPERATOR + "/bts foo\n/bts give me\ncomplete /bts \ncomplete /bts s\n"
                + "complete /bts give \ndeop\n/bts status\ncomplete /bts \n");
        // Both "/bts foo" and "/bts give me" print the usage line. After deop, completion offers
        // nothing and status is refused.
        assertEquals(2, run.count("[error] /bts <give|status|cancel>"));
        has(run.output, "> complete /bts \n[complete] give status cancel\n", "> complete /bts s\n[complete] status\n",
                "> complete /bts give \n[complete]\n", "> /bts status\n[error] Player may not run /bts",
                "> complete /bts \n[complete]\n");
    }

    @Test
    public void nonOperatorIsRefused() {
        // The remote is used twice, once plainly and once while sneaking, and both uses are
        // refused.
        LauncherRun run = LauncherRun.server(OPERATOR + "deop\nlook 0.5 64 10.5\nuse\nsneak on\nuse\nplayer\n");
        assertEquals(2, run.count("[actionbar] Beyond The Space is restricted to operators."));
        assertEquals(2, run.count("[use] Player#0 main_hand beyondthespace:orbital_remote -> FAIL"));
        // A refused use must send no packet, play no sound and store no BtsAttack tag.
        assertFalse(run.has("[packet->client]") || run.has("[sound]") || run.has("BtsAttack"));
    }

    @Test
    public void sneakUseCyclesTheSelection() {
        // The first sneak-use moves the selection to wire id 02 and stores it as BtsAttack:2.
        // Seven uses in total go round all seven attacks and come back to the railgun.
        LauncherRun run = LauncherRun.server(OPERATOR + "sneak on\nuse\nplayer\nuse\nuse\nuse\nuse\nuse\nuse\n");
        has(run.output, "[packet->client] SelectionStateMessage 01 02\n[actionbar] MAW / BLACKHOLE", "{BtsAttack:2}");
        int at = 0;
        for (String label : Arrays.asList("MAW / BLACKHOLE", "ARMADA-A / Asteroid Puller", "NOVA / SUPERNOVA",
                "ARMADA-B / Broadside Command", "ARMADA-C / Kinetic Rain", "TILT / GRAVITY INVERSION", "LANCE / RAILGUN")) {
            // Each search starts from the previous hit, so the labels must appear in this order.
            at = run.output.indexOf("[actionbar] " + label, at);
            assertTrue(label, at > 0);
        }
        // Cycling the selection never launches anything.
        assertFalse(run.has("LaunchStateMessage"));
    }

    @Test
    public void selectionRequestRunsOnTheServerThread() {
        try (Live live = new Live(null)) {
            // The request is queued when it arrives, so no actionbar appears until the tick in the
            // next send.
            assertFalse(live.send(OPERATOR + "packet 0 01 06").contains("[actionbar]"));
            has(live.send("tick\nplayer"), "[packet->client] SelectionStateMessage 01 06\n[actionbar] NOVA / SUPERNOVA", "{BtsAttack:6}");
            // Without a remote in hand nothing is selected.
            assertFalse(live.send("slot 1\npacket 0 01 02\ntick").contains("[actionbar]"));
        }
    }

    /**
     * The first use fires the railgun and the second is refused with a 1-second recharge, since 20
     * ticks make 1 second. Each later select, with its own tick, plus "tick 19" makes 20 ticks, so
     * every following use is allowed again.
     */
    @Test
    public void plainUseLaunchesAfterEveryCheck() {
        LauncherRun run = LauncherRun.run("server", CREATIVE + "look 0.5 64 10.5\nuse\nuse\n" + select(AttackId.SUPERNOVA)
                + "tick 19\nuse\n" + select(AttackId.GRAVITY_INVERSION) + "tick 19\nuse\n" + select(AttackId.KINETIC_RAIN) + "tick 19\nuse\n",
                folder(FAST));
        // Railgun: MARKING at the aimed block 0 63 10 to the dimension, the sound, then the cooldown.
        has(run.output, "> use\n[packet->client] LaunchStateMessage 01 ", " 01 00 00 00 00 00 00 00 00 00 00 00 3f 00 00 00 0a ",
                "[sound] minecraft:field_193782_bq PLAYERS at 0 63 10 volume=4.0 pitch=0.6", "> use\n[actionbar] Beyond The Space recharge: 1s\n");
        // Supernova, inversion and kinetic rain present to the caster; the first two warn in chat.
        assertEquals(Arrays.asList(0, 0, 0), phases(run.output, "PresentationStateMessage"));
        assertEquals(1, run.count("[chat] SUPERNOVA (NOVA) / Global irradiation in 20s"));
        assertEquals(1, run.count("[chat] GRAVITY INVERSION (TILT) / Local gravity fails in 4s within 180m of 0 63 10."));
        // One launch sound per successful use: the railgun plus the three presentation attacks.
        assertEquals(4, run.count("[sound] minecraft:field_193782_bq"));
    }

    @Test
    public void launchRequestNeedsMatchingDimensionAndSelection() {
        try (Live live = new Live(null)) {
            live.send(CREATIVE + "look 0.5 64 10.5");
            // The second byte is the attack and the next int is the dimension. This request claims
            // dimension 1 and is dropped; the next claims attack 02, which is not the railgun
            // selected, and is dropped too.
            assertFalse(live.send("packet 1 01 01 00000001 00000007 00000007 00000007\ntick").contains("LaunchStateMessage"));
            assertFalse(live.send("packet 1 01 02 00000000 00000007 00000007 00000007\ntick").contains("LaunchStateMessage"));
            // The server aims again: 0 63 10, not the request's 7 7 7.
            has(live.send("packet 1 01 01 00000000 00000007 00000007 00000007\ntick"),
                    "LaunchStateMessage 01 ", " 01 00 00 00 00 00 00 00 00 00 00 00 3f 00 00 00 0a ");
        }
    }

    @Test
    public void phasesAreBroadcastOnceThenComplete() {
        try (Live live = new Live(null)) {
            // Up to age 49 the railgun is still MARKING, so only its first state has been sent.
            assertEquals(1, packets(live.send(CREATIVE + "look 0.5 64 10.5\nuse\ntick 49"), "LaunchStateMessage").size());
            // Crossing ages 50 to 299 sends phases 1 through 5, each exactly once.
            assertEquals(Arrays.asList(1, 2, 3, 4, 5), phases(live.send("tick 250"), "LaunchStateMessage"));
            String end = live.send("tick 1\n/bts status");
            // Age 300 equals the railgun's total, so COMPLETE (6) is sent and the launch is
            // removed.
            assertEquals(Arrays.asList(6), phases(end, "LaunchStateMessage"));
            has(end, "Beyond The Space: 0 launches.");
        }
    }

    @Test
    public void railgunRampsInsideItsRadius() {
        try (Live live = new Live(null)) {
            // The target block 0 63 10 is centred at 0.5, 10.5. Mob#1 is 60 blocks away and Mob#2
            // is 125 blocks away, beyond the 120 radius.
            live.send(CREATIVE + "spawn 60.5 64 10.5\nspawn 125.5 64 10.5\nlook 0.5 64 10.5\nuse");
            assertFalse(live.send("tick 199").contains("[damage]"));
            String impact = live.send("tick 60");
            // Damage grows by 0.5 a tick. The sum 0.5+1.0+…+4.0 is 18.0, leaving 2.0, so the 4.5
            // hit kills the 20-health mob.
            has(impact, "[damage] Mob#1 0.5 generic -> 19.5\n[damage] Mob#1 1.0 generic -> 18.5\n[damage] Mob#1 1.5 generic -> 17.0",
                    "[damage] Mob#1 4.5 generic -> 0.0\n[death] Mob#1 by generic");
            assertFalse(impact.contains("Mob#2"));
        }
    }

    @Test
    public void asteroidPullerHitsWithinTwoHundred() {
        try (Live live = new Live(null)) {
            // Aiming at the ground below gives target 0 63 0. Mob#1 is 180 blocks away and inside
            // the 200 radius; Mob#2 is 205 blocks away and outside it.
            live.send(CREATIVE + "tp 100.5 64 0.5\nspawn 180.5 64 0.5\nspawn 205.5 64 0.5\n"
                    + select(AttackId.ASTEROID_PULLER) + "look 0.5 64 0.5\nuse");
            assertFalse(live.send("tick 569").contains("[damage]"));
            String impact = live.send("tick 80");
            // Two hits of 10.0 take the mob from 20 to 0.
            has(impact, "[damage] Mob#1 10.0 generic -> 10.0\n[damage] Mob#1 10.0 generic -> 0.0");
            assertFalse(impact.contains("Mob#2"));
        }
    }

    @Test
    public void supernovaHitsEveryLivingEntityButCreative() {
        try (Live live = new Live(null)) {
            // The operator is not in creative here, so the player is in the blast as well.
            live.send(OPERATOR + "spawn 150.5 64 0.5\n" + select(AttackId.SUPERNOVA) + "look 0.5 64 10.5\nuse");
            // Impact starts at age 400, so ages up to 399 deal nothing.
            assertFalse(live.send("tick 399").contains("[damage]"));
            has(live.send("tick 1"), "[damage] Player#0 10.0 generic -> 10.0", "[damage] Mob#1 10.0 generic -> 10.0");
            // Pulses fall on every second tick, so two more ticks land one more 10.0 hit, which
            // kills Mob#1 while the creative player is skipped.
            String spared = live.send("gamemode creative\ntick 2");
            has(spared, "[death] Mob#1 by generic");
            assertFalse(spared.contains("[damage] Player#0"));
        }
    }

    @Test
    public void blackholeCapturesLiftsShredsAndReleases() {
        // With blackholeLethalPlayers false, the player is lifted and later returned unhurt.
        try (Live live = new Live(folder("gameplay {\n B:blackholeLethalPlayers=false\n I:cooldownTicks=20\n}\n"))) {
            // Captured from age 60; set down in its own column when its chunk unloads.
            live.send(CREATIVE + "spawn 20.5 64 0.5\n" + select(AttackId.BLACKHOLE) + "look 0.5 0 0.5\nuse\ntick 62");
            // Teleporting 3000 blocks away unloads the mob's chunk, and teleporting back reloads
            // it.
            String unloaded = live.send("tp 3000.5 64 0.5\ntp 0.5 64 0.5\nentities");
            has(unloaded, "unloaded with 1 entities saved");
            assertEquals(64.0, y(unloaded, "Mob#1"), 1e-3);
            // Captured again and held in orbit, but saved at rest on the ground.
            assertTrue(y(live.send("tick 240\nentities"), "Mob#1") > 300);
            // Although the mob is held high in orbit, the save records it on the ground at y 64
            // with zero motion.
            assertTrue(live.send("save").matches("(?s).*Mob#1 Pos=\\[[^,]+, 64.0d, [^]]+\\] Motion=\\[0.0d, 0.0d, 0.0d\\].*"));
            // A carrier pilot inside the field loses the seat at once.
            assertEquals(Arrays.asList(0, 6), phases(live.send(select(AttackId.CARRIER_GUNNERY) + "use\ntick"), "PresentationStateMessage"));
            has(live.send("tick 300"), "beyondthespace.spaghettification");
            // In survival the player is now lifted too, and the recovery tag records the spot and
            // game type needed to put them back.
            String held = live.send("gamemode survival\ntick 100\nplayer");
            assertTrue(y(held, "Player#0") > 100);
            has(held, "BtsBlackholeRecovery:{X:0.5d,Y:64.0d,Z:0.5d,Dimension:0,GameType:0");
            String released = live.send("tick 100\nplayer");
            // The release teleports the player to the recorded spot, restores survival without
            // flight and clears the persisted data.
            has(released, "[teleport] Player#0 0.50 64.00 0.50", "mode=survival flying=false mayfly=false", "data={PlayerPersisted:{}}");
            assertFalse(released.contains("[damage] Player#0"));
        }
    }

    @Test
    public void carrierGunnery() {
        // The mob stands 40 blocks along +z from the player, and the target is aimed 30 blocks
        // ahead.
        try (Live live = new Live(null)) {
            live.send(OPERATOR + "spawn 0.5 64 40.5\n" + select(AttackId.CARRIER_GUNNERY) + "look 0.5 64 30.5");
            // Bytes 1-16 of the presentation state are the launch id, which every control packet
            // must quote.
            String id = hex(packets(live.send("use"), "PresentationStateMessage").get(0), 1, 17);
            // At age 80 the player is moved to the seat at y 240, and the ground position is saved
            // for the return.
            has(live.send("tick 80\nplayer"), "[teleport] Player#0 0.50 240.00 0.50", "BtsCarrierReturn:{X:0.5d,Y:64.0d,Z:0.5d,Yaw:0.0f");
            // Moving away from the seat snaps the player back to it.
            has(live.send("tp 0.5 100 0.5\ntick"), "[teleport] Player#0 0.50 240.00 0.50");
            // Straight ahead (+z, yaw 0) and down at the mob's feet.
            float pitch = (float) Math.toDegrees(Math.atan2(240.0 + 1.62 - 64.5, 40.0));
            byte[] aim = packets(live.send(control(id, CarrierControlMessage.AIM, pitch) + "tick 2"), "CarrierAimMessage").get(0);
            // The aim message starts with the 16-byte id followed by a 01 byte.
            assertEquals(id + "01", hex(aim, 0, 17));
            String fire = live.send(control(id, CarrierControlMessage.FIRE, pitch) + "tick 20");
            assertEquals(1, packets(fire, "CarrierShotMessage").size());
            // One FIRE kills the 20-health mob with a single 20.0 hit, and the damage is credited
            // to the player.
            has(fire, "[damage] Mob#1 20.0 player(Player#0) -> 0.0");
            String exit = live.send(control(id, CarrierControlMessage.EXIT, pitch) + "tick\nplayer");
            has(exit, "[teleport] Player#0 0.50 64.00 0.50", "noGravity=false", "data={PlayerPersisted:{}}");
            // EXIT returns the player to the ground, restores gravity and ends the launch with
            // phase 6.
            assertEquals(Arrays.asList(6), phases(exit, "PresentationStateMessage"));
        }
    }

    @Test
    public void kineticRainSalvosAndHammer() {
        try (Live live = new Live(null)) {
            live.send(CREATIVE + select(AttackId.KINETIC_RAIN) + "look 0.5 64 30.5");
            // Reading the target and seed back from the state lets the test rebuild the launch and
            // ask mark for the same rod positions the server uses.
            ByteBuffer state = ByteBuffer.wrap(packets(live.send("use"), "PresentationStateMessage").get(0));
            LaunchState launch = new LaunchState(UUID.randomUUID(), AttackId.KINETIC_RAIN, 0,
                    new BlockTarget(state.getInt(22), state.getInt(26), state.getInt(30)), state.getLong(34), 0L, LaunchPhase.MARKING);
            // Rods 48 and 49 land at age 212; a mob 5 blocks from each takes 24 * (1 - 0.35 * 5 / 8).
            double[] a = KineticRainRules.mark(launch, 48);
            double[] b = KineticRainRules.mark(launch, 49);
            // The extra 0.6 on the second spawn is its resistance. Mob#3 stands 10 blocks from the
            // target, where no rod lands, so only the hammer reaches it.
            live.send("spawn " + (a[0] + 5) + " 64 " + a[1] + "\nspawn " + (b[0] + 5) + " 64 " + b[1] + " 0.6\nspawn 10.5 64 30.5\ntick 211");
            // Pushed out and up by 0.9 and 0.45 of the share; the second keeps 0.4 of it by its resistance.
            has(live.send("tick\nentities"), "[damage] Mob#1 18.75 generic -> 1.25", "[damage] Mob#2 18.75 generic -> 1.25",
                    "motion=0.7031 0.2732 0.0000 health=1.25", "motion=0.2813 0.0622 0.0000 health=1.25");
            assertFalse(live.send("tick 127").contains("Mob#3"));
            // The hammer lands at age 340, after 211 + 1 + 127 + 1 ticks.
            has(live.send("tick"), "[damage] Mob#3 70.0 generic -> 0.0");
        }
    }

    @Test
    public void gravityInversion() {
        try (Live live = new Live(folder(FAST))) {
            // At age 80 the first damage pulse takes 7.5 from the mob, and the player gains
            // levitation.
            live.send(CREATIVE + "spawn 20.5 64 30.5\n" + select(AttackId.GRAVITY_INVERSION) + "look 0.5 64 30.5\nuse\ntick 79");
            has(live.send("tick\nplayer"), "[damage] Mob#1 7.5 beyondthespace.inversion -> 12.5", "effects: levitation");
            // Lift is complete by age 140, so by age 199 the player has risen above 74.
            assertTrue(y(live.send("tick 119\nplayer"), "Player#0") > 74.0);
            // Dropped from the air in survival: the fall guard spares the landing.
            String fall = live.send("gamemode survival\n/bts cancel\nplayer\ntick 100\nplayer");
            assertFalse(fall.contains("levitation") || fall.contains("[damage] Player#0"));
            assertEquals(64.0, y(fall.substring(fall.lastIndexOf("> player")), "Player#0"), 1e-3);
            // A second inversion: the collapse at 316, then the ring pushes out once.
            live.send("gamemode creative\ntp 0.5 64 0.5\nlook 0.5 64 30.5\nuse\ntick 300\nspawn 20.5 64 30.5");
            has(live.send("tick 16"), "[damage] Mob#2 120.0 beyondthespace.collapse -> 0.0");
            // Mob#3 is spawned 100 blocks out after the collapse; by age 325 the expanding ring
            // has pushed it once, outward along +x and upward.
            has(live.send("spawn 100.5 64 30.5\ntick 9\nentities"), "Mob#3 pos=100.500 64.000 30.500 motion=1.1296 0.3358 0.0000");
        }
    }

    @Test
    public void lifecycle() {
        try (Live live = new Live(folder(FAST))) {
            // The carrier is boarded at age 80.
            live.send(CREATIVE + select(AttackId.CARRIER_GUNNERY) + "look 0.5 64 30.5\nuse\ntick 80");
            // Logout returns the pilot; login replays the launch and the selection.
            String relog = live.send("logout\nlogin");
            // Logging out puts the pilot back on the ground. Logging in resends the selection
            // (wire id 07) and exactly one launch state.
            has(relog, "[teleport] Player#0 0.50 64.00 0.50", "[packet->client] SelectionStateMessage 01 07");
            assertEquals(1, packets(relog.substring(relog.indexOf("[login]")), "LaunchStateMessage").size());
            String away = live.send("dimension 1");
            has(away, "SelectionStateMessage 01 07");
            // Launches belong to their dimension, so none are sent in dimension 1, while the
            // selection still is.
            assertFalse(away.contains("LaunchStateMessage"));
            live.send(select(AttackId.BLACKHOLE) + "use");
            // On the way back, only dimension 0's single launch is replayed; the blackhole fired
            // in dimension 1 is not.
            assertEquals(1, packets(live.send("dimension 0"), "LaunchStateMessage").size());
            // Changing dimension ends the seat where the pilot is, without the way back.
            live.send(select(AttackId.CARRIER_GUNNERY) + "tick 19\nuse\ntick 80");
            String moved = live.send("dimension 1\nplayer");
            assertFalse(moved.contains("[teleport]"));
            // The player stays at seat height 240 with gravity back and the persisted data
            // cleared.
            has(moved, "pos=0.500 240.000 0.500", "noGravity=false", "PlayerPersisted:{}");
            // Respawn replays the dimension's launches; the remote was dropped, so no selection.
            String respawn = live.send("dimension 0\nkill");
            respawn = respawn.substring(respawn.indexOf("[respawn]"));
            // Two launches in dimension 0 are replayed after the respawn. The remote was dropped
            // on death, so no selection is sent.
            assertEquals(2, packets(respawn, "LaunchStateMessage").size());
            assertFalse(respawn.contains("SelectionStateMessage"));
            // Dimension 1 unloads once empty: its blackhole is canceled.
            has(live.send("/bts status"), "3 launches");
            // Dimension 1 unloads 300 ticks after it is left empty; its blackhole is canceled, and
            // the count falls from 3 to 2.
            has(live.send("tick 300\n/bts status"), "[world] unloading dimension 1", "2 launches");
        }
    }
}
