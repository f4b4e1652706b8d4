/*
 * Runs the client side of a carrier gunnery session, from begin until end, a change of world, the
 * player's death or the RETURN age closes it. At the start of each client tick, while the player
 * is aboard, it traces a local aim point, takes over the attack and use keys and sends
 * rate-limited FIRE and AIM messages with the player's yaw and pitch, while the skip key or pause
 * menu sends one EXIT. The other event handlers read the same static state to hold the player
 * still, hide the hand, crosshair and hotbar, set the field of view, switch off occlusion culling
 * per frame and draw the command HUD.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BroadsideBatteries;
import fr.brasabex.beyondthespace.api.CarrierGunneryRules;
import fr.brasabex.beyondthespace.api.CarrierShot;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.network.CarrierControlMessage;
import fr.brasabex.beyondthespace.api.network.SpaceNetwork;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

final class CarrierGunneryClient {
    private static final int TEXT = 0x8FEAFF;
    private static final int WARN = 0xFFC078;
    private static final int ALERT = 0xFF6A5A;
    private static final int GOOD = 0x9DFFB4;

    /**
     * Launch under command; null means no session, so active, aboard, owns and commands report
     * false and localAim reports null.
     */
    private static LaunchState command;
    /**
     * World the session began in; once the client's world differs from it, the tick resets
     * everything.
     */
    private static WorldClient world;
    /**
     * View mode saved at begin and put back by close, since the tick forces first person while
     * aboard.
     */
    private static int previousView;
    /**
     * Ages, in ticks since the launch start, of the last FIRE request and of the last message of
     * any kind; -100 lets the first message pass as soon as age + 100 reaches the interval.
     */
    private static long lastRequest = -100L;
    private static long lastReport = -100L;
    /**
     * Last yaw and pitch sent; a NaN yaw forces the next AIM report whether or not the view moved.
     */
    private static float reportedYaw = Float.NaN;
    private static float reportedPitch;
    /**
     * Set once EXIT is sent, so EXIT goes out only once and no FIRE or AIM follows it.
     */
    private static boolean leaving;
    private static boolean zoomHeld;
    /**
     * Occlusion setting saved at a frame's start; null means nothing is waiting to be restored.
     */
    private static Boolean frameOcclusion;
    /**
     * Point the player's view ray reaches, refreshed each tick while aboard.
     */
    private static double[] localAim;

    static boolean active() {
        return command != null;
    }

    /** True while the player stands on the gunnery deck during the control window. */
    static boolean aboard() {
        Minecraft mc = Minecraft.func_71410_x();
        // The player must be in the session's world, inside the control window for the current
        // age, and within 3 blocks (exclusive) of SEAT_Y in height.
        return active()
                && mc.field_71441_e == world
                && CarrierGunneryRules.controls(age())
                && mc.field_71439_g != null
                && Math.abs(mc.field_71439_g.field_70163_u - CarrierGunneryRules.SEAT_Y) < 3.0;
    }

    /**
     * Matches the launch only while aboard; commands below matches it for the whole session,
     * including the wait before boarding.
     */
    static boolean owns(UUID id) {
        return aboard() && command.getLaunchId().equals(id);
    }

    static boolean commands(UUID id) {
        return active() && command.getLaunchId().equals(id);
    }

    static boolean optic() {
        return aboard() && zoomHeld;
    }

    static double[] localAim() {
        return aboard() ? localAim : null;
    }

    private static long age() {
        // Gives -1 with no world or session; otherwise world time minus the launch's start tick.
        return world == null || command == null ? -1L : world.func_82737_E() - command.getStartTick();
    }

    static void begin(LaunchState launch) {
        Minecraft mc = Minecraft.func_71410_x();
        // A begin for the launch already under command is ignored, so repeats do not restart
        // timers or overwrite the saved view.
        if (command != null && command.getLaunchId().equals(launch.getLaunchId())) return;
        // Closing any previous session first puts its saved view back before the new one is
        // stored.
        reset();
        command = launch;
        world = mc.field_71441_e;
        previousView = mc.field_71474_y.field_74320_O;
        lastReport = -100L;
        lastRequest = -100L;
        reportedYaw = Float.NaN;
        leaving = false;
        // An open screen would block firing and zoom in the tick, so it is closed as the session
        // starts.
        if (mc.field_71462_r != null) mc.func_147108_a(null);
    }

    static void end(UUID id) {
        if (command != null && command.getLaunchId().equals(id)) close();
    }

    private static void close() {
        // Restores the occlusion flag first, in case the session ends between a frame's start and
        // end.
        restoreFrame();
        // The view is put back only when a session existed, so a close without one leaves the
        // player's view untouched.
        if (command != null) {
            Minecraft mc = Minecraft.func_71410_x();
            mc.field_71474_y.field_74320_O = previousView;
        }
        command = null;
        leaving = false;
        zoomHeld = false;
        localAim = null;
    }

    static void reset() {
        close();
        // Forgetting the world also turns off the tick's world-change check until the next begin.
        world = null;
    }

    private static boolean down(KeyBinding binding) {
        if (binding.func_151470_d()) return true;
        // Falls back to polling the device: codes below zero are mouse buttons offset by -100
        // (-100 is button 0, -99 button 1), codes 1 to 255 are keyboard keys, and 0 or anything
        // else counts as up.
        int code = binding.func_151463_i();
        return code < 0 ? code >= -100 && Mouse.isButtonDown(code + 100)
                : code > 0 && code < 256 && Keyboard.isKeyDown(code);
    }

    private static void exit() {
        Minecraft mc = Minecraft.func_71410_x();
        // Needs a session and a player, and sends at most once; leaving then stops firing and
        // aiming until close.
        if (active() && !leaving && mc.field_71439_g != null) {
            leaving = true;
            SpaceNetwork.CHANNEL.sendToServer(new CarrierControlMessage(command.getLaunchId(), CarrierControlMessage.EXIT, 0.0f, 0.0f));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.func_71410_x();
        // A client world other than the session's ends the session and forgets it.
        if (world != null && mc.field_71441_e != world) {
            reset();
            return;
        }
        if (!active()) return;
        // Closes without messaging the server when the player is missing or dead or the age has
        // reached RETURN.
        if (mc.field_71439_g == null || !mc.field_71439_g.func_70089_S() || age() >= CarrierGunneryRules.RETURN) {
            close();
            return;
        }
        // Pressing skip or opening the pause menu requests exit; the pause menu is then dismissed
        // at once.
        if (ClientControls.SKIP.func_151468_f() || mc.field_71462_r instanceof GuiIngameMenu) {
            exit();
            if (mc.field_71462_r instanceof GuiIngameMenu) mc.func_147108_a(null);
        }
        // Outside the deck or the control window no aim is kept, though exit requests above still
        // work.
        if (!aboard()) {
            localAim = null;
            return;
        }

        // Force first person for the fire-control view.
        mc.field_71474_y.field_74320_O = 0;
        // Aim and key states update even while leaving; only the messages below stop.
        localAim = trace(mc);
        boolean attack = down(mc.field_71474_y.field_74312_F);
        zoomHeld = mc.field_71462_r == null && down(mc.field_71474_y.field_74313_G);
        // Both bindings are forced up and their queued presses drained, so the game's own attack
        // and use handling gets nothing; the states read just above still count for this tick.
        KeyBinding.func_74510_a(mc.field_71474_y.field_74312_F.func_151463_i(), false);
        KeyBinding.func_74510_a(mc.field_71474_y.field_74313_G.func_151463_i(), false);
        while (mc.field_71474_y.field_74312_F.func_151468_f()) {}
        while (mc.field_71474_y.field_74313_G.func_151468_f()) {}
        if (leaving) return;

        // Yaw is wrapped into -180..180 before it is sent or compared.
        float yaw = MathHelper.func_76142_g(mc.field_71439_g.field_70177_z);
        float pitch = mc.field_71439_g.field_70125_A;
        long t = age();
        // A shot needs no open screen, attack held and SHOT_INTERVAL ticks since the last request;
        // it also counts as a report, so the AIM timer restarts too.
        if (mc.field_71462_r == null && attack && t - lastRequest >= CarrierGunneryRules.SHOT_INTERVAL) {
            lastReport = t;
            lastRequest = t;
            BroadsideFireControl.Fleet fleet = BroadsideFireControl.find(command.getLaunchId());
            // An aim outside the arc plays the denied sound locally, but FIRE is still sent.
            if (fleet != null && localAim != null && !BroadsideFireControl.inArc(fleet, localAim)) {
                BroadsideAudio.denied();
            }
            report(CarrierControlMessage.FIRE, yaw, pitch);
        } else if (t - lastReport >= CarrierGunneryRules.AIM_INTERVAL
                && (Float.isNaN(reportedYaw)
                || Math.abs(MathHelper.func_76142_g(yaw - reportedYaw)) > 0.05f
                || Math.abs(pitch - reportedPitch) > 0.05f)) {
            // AIM goes out at most every AIM_INTERVAL ticks and only when yaw or pitch moved more
            // than 0.05 degrees; the yaw difference is wrapped, so 179.98 reported and -179.99 now
            // gives 0.03 and sends nothing.
            lastReport = t;
            report(CarrierControlMessage.AIM, yaw, pitch);
        }
    }

    /**
     * The sent angles become the baseline for the next AIM change check.
     */
    private static void report(int action, float yaw, float pitch) {
        reportedYaw = yaw;
        reportedPitch = pitch;
        SpaceNetwork.CHANNEL.sendToServer(new CarrierControlMessage(command.getLaunchId(), action, yaw, pitch));
    }

    /** Client-only aim trace. */
    private static double[] trace(Minecraft mc) {
        // Walks the look vector 8 blocks at a time up to RANGE, ray tracing each segment; the last
        // step is clamped, so if RANGE were 100, step 13 gives 100 and ends the walk.
        Vec3d eye = mc.field_71439_g.func_174824_e(1.0f);
        Vec3d look = mc.field_71439_g.func_70676_i(1.0f);
        Vec3d previous = eye;
        for (int step = 1; ; step++) {
            double distance = Math.min(CarrierGunneryRules.RANGE, step * 8.0);
            Vec3d current = eye.func_178787_e(look.func_186678_a(distance));
            // A point over an unloaded chunk stops the walk at the last point reached; >> 4 turns
            // block coordinates into chunk coordinates.
            if (mc.field_71441_e.func_72863_F().func_186026_b(MathHelper.func_76128_c(current.field_72450_a) >> 4,
                    MathHelper.func_76128_c(current.field_72449_c) >> 4) == null) {
                return new double[] {previous.field_72450_a, previous.field_72448_b, previous.field_72449_c};
            }
            // Segments lying wholly at or above height 256 skip the ray trace, since no blocks
            // exist there.
            if (previous.field_72448_b < 256.0 || current.field_72448_b < 256.0) {
                RayTraceResult hit = mc.field_71441_e.func_147447_a(previous, current, false, true, false);
                if (hit != null && hit.field_72313_a == RayTraceResult.Type.BLOCK)
                    return new double[] {hit.field_72307_f.field_72450_a, hit.field_72307_f.field_72448_b,
                            hit.field_72307_f.field_72449_c};
            }
            // With no block hit, the walk ends at the current point once it drops below zero
            // height or reaches RANGE.
            if (current.field_72448_b < 0.0 || distance >= CarrierGunneryRules.RANGE)
                return new double[] {current.field_72450_a, current.field_72448_b, current.field_72449_c};
            previous = current;
        }
    }

    @SubscribeEvent
    public void movement(InputUpdateEvent event) {
        if (!aboard()) return;
        // Movement keys are swallowed while aboard.
        event.getMovementInput().field_192832_b = 0.0f;
        event.getMovementInput().field_78902_a = 0.0f;
        event.getMovementInput().field_78901_c = false;
        event.getMovementInput().field_78899_d = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void mouse(MouseEvent event) {
        // Left and right mouse buttons are cancelled for the whole session, even before boarding,
        // while movement is held only aboard.
        if (active() && (event.getButton() == 0 || event.getButton() == 1)) event.setCanceled(true);
    }

    @SubscribeEvent
    public void hand(RenderHandEvent event) {
        if (aboard()) event.setCanceled(true);
    }

    @SubscribeEvent
    public void fov(EntityViewRenderEvent.FOVModifier event) {
        if (aboard()) event.setFOV(optic() ? 30.0f : 78.0f);
    }

    @SubscribeEvent
    public void frame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            restoreFrame();
            return;
        }
        if (!aboard()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The prior value is saved each frame, so the END phase puts back whatever held before
        // this frame.
        frameOcclusion = mc.field_175612_E;
        // Chunk occlusion culling is switched off for this frame and restored at its end.
        mc.field_175612_E = false;
    }

    private static void restoreFrame() {
        Minecraft mc = Minecraft.func_71410_x();
        if (frameOcclusion != null) {
            mc.field_175612_E = frameOcclusion;
            frameOcclusion = null;
        }
    }

    @SubscribeEvent
    public void overlay(RenderGameOverlayEvent.Pre event) {
        // The crosshair hides for the whole session, the hotbar only aboard.
        if (active() && event.getType() == RenderGameOverlayEvent.ElementType.CROSSHAIRS) event.setCanceled(true);
        if (aboard() && event.getType() == RenderGameOverlayEvent.ElementType.HOTBAR) event.setCanceled(true);
    }

    @SubscribeEvent
    public void hud(RenderGameOverlayEvent.Post event) {
        // Draws once per frame after the whole overlay, for the whole session.
        if (!active() || event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer font = mc.field_71466_p;
        int w = event.getResolution().func_78326_a();
        int h = event.getResolution().func_78328_b();
        // Age includes the partial tick so flashes and timers move smoothly between ticks.
        double age = age() + event.getPartialTicks();
        // White flash peaking at BOARD: flash falls linearly to zero 10 ticks either side and
        // alpha is flash squared times 235, so 5 ticks away gives 0.5 and alpha 58.
        double flash = Math.max(0.0, 1.0 - Math.abs(age - CarrierGunneryRules.BOARD) / 10.0);
        if (flash > 0.0) {
            Gui.func_73734_a(0, 0, w, h, ((int) (flash * flash * 235.0) << 24) | 0xEAF8FF);
        }
        int accent = leaving ? WARN : TEXT;
        Gui.func_73734_a(0, 0, w, 28, 0xD0081420);
        font.func_175063_a("ARMADA-B / BROADSIDE COMMAND", 12.0f, 7.0f, accent);
        // Seconds left until RETURN, capped at CONTROL_TICKS and floored at 0, at 20 ticks a
        // second.
        String timer = String.format(Locale.ROOT, "%.1fs",
                Math.max(0.0, Math.min(CarrierGunneryRules.CONTROL_TICKS, CarrierGunneryRules.RETURN - age)) / 20.0);
        font.func_175063_a(timer, w - 12.0f - font.func_78256_a(timer), 7.0f, accent);
        String exit = ClientControls.SKIP.getDisplayName() + " or Esc";
        // Leaving outranks aboard; before boarding, the hint counts down to BOARD.
        String hint = leaving
                ? "RETURNING TO DEPLOYMENT POINT"
                : aboard()
                ? "ATTACK: fire  /  USE: gun optic  /  " + exit + ": return"
                : String.format(Locale.ROOT, "WARP ARRIVAL / Transfer beam in %.1fs / %s: cancel",
                Math.max(0.0, CarrierGunneryRules.BOARD - age) / 20.0, exit);
        Gui.func_73734_a(0, h - 24, w, h, 0xD0081420);
        font.func_175063_a(hint, Math.max(4, (w - font.func_78256_a(hint)) / 2), h - 16.0f, accent);
        // Reticle, optic marks, readout and battery panel appear only aboard.
        if (!aboard()) return;

        int x = w / 2;
        int y = h / 2;
        if (optic()) {
            // The optic darkens side bands an eighth of the width wide (at least 18 px) and draws
            // seven ticks 18 px apart below centre, the middle one longer.
            int edge = Math.max(18, w / 8);
            Gui.func_73734_a(0, 28, edge, h - 24, 0xDD030A12);
            Gui.func_73734_a(w - edge, 28, w, h - 24, 0xDD030A12);
            Gui.func_73734_a(edge, 28, edge + 1, h - 24, 0xAA8FEAFF);
            Gui.func_73734_a(w - edge - 1, 28, w - edge, h - 24, 0xAA8FEAFF);
            for (int mark = -3; mark <= 3; mark++) {
                Gui.func_73734_a(x + mark * 18, y + 32, x + mark * 18 + 1, y + (mark == 0 ? 42 : 37), 0xAA8FEAFF);
            }
        }
        BroadsideFireControl.Fleet fleet = BroadsideFireControl.find(command.getLaunchId());
        long tick = world.func_82737_E();
        String readout = "ACQUIRING";
        int readoutColor = TEXT;
        if (fleet != null && localAim != null) {
            // A result of 0 or more is the index of a battery with a solution; RNG is the player's
            // distance to the aim point and TOF the battery ring's distance to it, turned into
            // flight ticks, then seconds.
            int battery = BroadsideFireControl.solutionFor(fleet, localAim, tick);
            double range = Math.sqrt(mc.field_71439_g.func_70092_e(localAim[0], localAim[1], localAim[2]));
            if (battery >= 0) {
                double[] ring = BroadsideBatteries.ring(fleet.frame, battery);
                double tof = BroadsideBatteries.flightTicks(Math.sqrt(sq(ring[0] - localAim[0]) + sq(ring[1] - localAim[1]) + sq(ring[2] - localAim[2]))) / 20.0;
                readout = String.format(Locale.ROOT, "%s  RNG %dm  TOF %.2fs",
                        BroadsideBatteries.NAMES[battery], Math.round(range), tof);
                readoutColor = GOOD;
            } else if (BroadsideFireControl.inArc(fleet, localAim)) {
                readout = String.format(Locale.ROOT, "RELOADING  RNG %dm", Math.round(range));
                readoutColor = WARN;
            } else {
                readout = "NO FIRING SOLUTION";
                readoutColor = ALERT;
            }
        }
        // The reticle takes the readout colour at a fixed 0xDD alpha; the centre dot stays white.
        int reticle = 0xDD000000 | readoutColor;
        Gui.func_73734_a(x - 20, y, x - 6, y + 1, reticle);
        Gui.func_73734_a(x + 6, y, x + 20, y + 1, reticle);
        Gui.func_73734_a(x, y - 20, x + 1, y - 6, reticle);
        Gui.func_73734_a(x, y + 6, x + 1, y + 20, reticle);
        Gui.func_73734_a(x - 1, y - 1, x + 2, y + 2, 0xFFFFFFFF);
        font.func_175063_a(readout, x - font.func_78256_a(readout) / 2, y + 26.0f, readoutColor);
        String mode = optic() ? "OPTICAL LINK x2.6" : "FIRE-CONTROL GONDOLA / HOLD USE FOR OPTIC";
        font.func_175063_a(mode, Math.max(4, (w - font.func_78256_a(mode)) / 2), 35.0f, accent);
        // Absolute world time with partial tick, the same time base CarrierGunneryScene.draw uses
        // for poses.
        if (fleet != null) batteries(font, fleet, age + command.getStartTick(), 8, 50);
    }

    private static void batteries(FontRenderer font, BroadsideFireControl.Fleet fleet, double tick, int left, int top) {
        // One row per pose, 11 px apart below a header, each with a status swatch, name, state
        // word and a 22 px charge bar.
        DestroyerBatteryModel.Pose[] poses = BroadsideFireControl.poses(fleet, tick);
        Gui.func_73734_a(left - 4, top - 4, left + 150, top + 11 * poses.length + 14, 0x900A1620);
        font.func_175063_a("VENTRAL BATTERIES", left, top, TEXT);
        int inFlight = 0;
        for (CarrierShot shot : fleet.shots) {
            // A shot counts as in flight from its fire tick up to, but not including, its impact
            // tick.
            if (tick >= shot.fire && tick < shot.impact) inFlight++;
        }
        if (inFlight > 0) font.func_175063_a(inFlight + " IN FLIGHT", left + 100, top, GOOD);
        for (int i = 0; i < poses.length; i++) {
            DestroyerBatteryModel.Pose p = poses[i];
            int row = top + 12 + i * 11;
            int color = DestroyerBatteryModel.statusColor(p);
            Gui.func_73734_a(left, row + 1, left + 5, row + 6, 0xFF000000 | color);
            font.func_175063_a(BroadsideBatteries.NAMES[i], left + 9.0f, row, TEXT);
            String state;
            // Any status not listed shows STANDBY.
            switch (p.status) {
                case DestroyerBatteryModel.READY: state = "READY"; break;
                case DestroyerBatteryModel.LAYING: state = "LAYING"; break;
                case DestroyerBatteryModel.RELOAD: state = "RELOAD"; break;
                case DestroyerBatteryModel.NO_ARC: state = "NO ARC"; break;
                default: state = "STANDBY"; break;
            }
            font.func_175063_a(state, left + 86.0f, row, color);
            // Width is 22 times charge, rounded, so a charge of 0.5 fills 11 px.
            int bar = (int) Math.round(22.0 * p.charge);
            Gui.func_73734_a(left + 124, row + 2, left + 146, row + 5, 0x60000000);
            Gui.func_73734_a(left + 124, row + 2, left + 124 + bar, row + 5, 0xC0000000 | color);
        }
    }

    private static double sq(double value) {
        return value * value;
    }
}
