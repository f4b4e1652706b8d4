/*
 * Client side of the launch bridge: it keeps the latest state of each launch in the current world,
 * opens a cinema screen only for a launch this client asked for, and drives the carrier and
 * kinetic rain subsystems each tick. preparePresentation opens a short window that names the
 * selected attack. A matching MARKING state arriving inside that window opens the matching cinema
 * and closes the window. Any entry point that sees a different client world resets every subsystem
 * and forgets all launches. Carrier shot and aim messages are forwarded only for launches already
 * stored.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.CarrierShot;
import fr.brasabex.beyondthespace.api.ClientBridge;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.LaunchTimeline;
import fr.brasabex.beyondthespace.common.ItemOrbitalRemote;
import fr.brasabex.beyondthespace.common.LaunchController;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public class LocalClientBridge implements ClientBridge {
    /**
     * Launch states by id, in arrival order; the ticked subsystems receive its values.
     */
    final Map<UUID, LaunchState> launches = new LinkedHashMap<>();
    private WorldClient world;
    /**
     * Last world tick at which a requested launch may still open a cinema; -1 means nothing is
     * awaited.
     */
    private long awaitingUntil = -1;
    private AttackId awaitingAttack;

    /**
     * When false, no cinema opens, but a matching state still closes the waiting window.
     */
    public static boolean filmsEnabled = true;

    @Override
    public void enqueue(Runnable action) {
        // The action is handed to the Minecraft client to run rather than being run here.
        Minecraft.func_71410_x().func_152344_a(action);
    }

    @Override
    public void onSelection(AttackId attack) {
    }

    @Override
    public void onLaunchState(LaunchState state) {
        Minecraft mc = Minecraft.func_71410_x();
        // States for another dimension, or arriving with no world loaded, are ignored.
        if (mc.field_71441_e == null || mc.field_71441_e.field_73011_w.getDimension() != state.getDimension()) {
            return;
        }
        // A different world object means the stored launches belong to a world that is gone.
        if (world != mc.field_71441_e) {
            reset();
            world = mc.field_71441_e;
        }
        // A completed launch ends its gunnery and is forgotten; an open cinema is closed only if
        // it shows this launch.
        if (state.getPhase() == LaunchPhase.COMPLETE) {
            CarrierGunneryClient.end(state.getLaunchId());
            launches.remove(state.getLaunchId());
            if (mc.field_71462_r instanceof RailgunCinema && ((RailgunCinema) mc.field_71462_r).matches(state.getLaunchId())) {
                mc.func_147108_a(null);
            }
            if (mc.field_71462_r instanceof AsteroidPullerCinema && ((AsteroidPullerCinema) mc.field_71462_r).matches(state.getLaunchId())) {
                mc.func_147108_a(null);
            }
            if (mc.field_71462_r instanceof SupernovaCinema && ((SupernovaCinema) mc.field_71462_r).matches(state.getLaunchId())) {
                mc.func_147108_a(null);
            }
            if (mc.field_71462_r instanceof GravityInversionCinema && ((GravityInversionCinema) mc.field_71462_r).matches(state.getLaunchId())) {
                mc.func_147108_a(null);
            }
            return;
        }
        LaunchState old = launches.get(state.getLaunchId());
        // Phases are ordered by wire id; an equal id is accepted and replaces the stored state.
        if (old != null && old.getPhase().getWireId() > state.getPhase().getWireId()) {
            return; // Stale state: a later phase is already known
        }
        launches.put(state.getLaunchId(), state);
        // Only the first state seen for a railgun launch can open its film, and only while in
        // MARKING inside the window.
        if (old == null && state.getAttack() == AttackId.RAILGUN
            && awaitingAttack == state.getAttack() && state.getPhase() == LaunchPhase.MARKING
            && awaitingUntil >= mc.field_71441_e.func_82737_E()) {
            awaitingUntil = -1;
            if (state.getAttack() == AttackId.RAILGUN && filmsEnabled && mc.field_71462_r == null) {
                mc.func_147108_a(new RailgunCinema(state));
            }
        }
    }

    @Override
    public void onPresentationState(LaunchState state) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71441_e.field_73011_w.getDimension() != state.getDimension()) {
            return;
        }
        // Carrier gunnery never opens a cinema: any open film and any pending request are cleared
        // before gunnery begins, and its COMPLETE only ends gunnery here.
        if (state.getAttack() == AttackId.CARRIER_GUNNERY) {
            if (state.getPhase() == LaunchPhase.COMPLETE) {
                CarrierGunneryClient.end(state.getLaunchId());
                return;
            }
            onLaunchState(state);
            stopPresentation();
            CarrierGunneryClient.begin(state);
            return;
        }
        // Only the launch this client just asked for opens a cinema.
        boolean pending = awaitingAttack == state.getAttack()
            && awaitingUntil >= mc.field_71441_e.func_82737_E();
        // pending is read before this call because a world change makes onLaunchState reset, which
        // clears the request.
        onLaunchState(state);
        // Only MARKING opens a film; the window closes on that state whether or not a screen is
        // shown.
        if (pending && (state.getAttack() == AttackId.ASTEROID_PULLER || state.getAttack() == AttackId.SUPERNOVA || state.getAttack() == AttackId.GRAVITY_INVERSION)
            && state.getPhase() == LaunchPhase.MARKING) {
            awaitingUntil = -1;
            if (filmsEnabled && mc.field_71462_r == null) {
                mc.func_147108_a(state.getAttack() == AttackId.SUPERNOVA
                    ? new SupernovaCinema(state)
                    : state.getAttack() == AttackId.GRAVITY_INVERSION
                    ? new GravityInversionCinema(state)
                    : new AsteroidPullerCinema(state));
            }
        }
    }

    @Override
    public void preparePresentation() {
        Minecraft mc = Minecraft.func_71410_x();
        if (world != mc.field_71441_e) {
            reset();
            world = mc.field_71441_e;
        }
        if (mc.field_71441_e != null) {
            // The window includes its last tick: if the request is made at tick 1000, a state at
            // 1010 is still accepted but one at 1011 is not.
            awaitingUntil = mc.field_71441_e.func_82737_E() + 10; // Accept the matching launch for 10 ticks
            // The awaited attack is the one the player's remote has selected at the moment of
            // asking.
            awaitingAttack = ItemOrbitalRemote.selected(LaunchController.remote(mc.field_71439_g));
        }
    }

    @Override
    public void stopPresentation() {
        Minecraft mc = Minecraft.func_71410_x();
        // Closes whichever of the four cinema types is open, whatever launch it shows.
        if (mc.field_71462_r instanceof RailgunCinema) {
            mc.func_147108_a(null);
        }
        if (mc.field_71462_r instanceof AsteroidPullerCinema) {
            mc.func_147108_a(null);
        }
        if (mc.field_71462_r instanceof SupernovaCinema) {
            mc.func_147108_a(null);
        }
        if (mc.field_71462_r instanceof GravityInversionCinema) {
            mc.func_147108_a(null);
        }
        awaitingUntil = -1;
        awaitingAttack = null;
    }

    @Override
    public void reset() {
        // Every client subsystem is cleared and world is set to null, so each caller stores the
        // current world right after.
        CarrierGunneryClient.reset();
        BroadsideFireControl.reset();
        BroadsideAudio.reset();
        KineticRainAudio.reset();
        launches.clear();
        awaitingUntil = -1;
        world = null;
        stopPresentation();
    }

    @Override
    public void onCarrierShot(CarrierShot shot) {
        Minecraft mc = Minecraft.func_71410_x();
        LaunchState state = launches.get(shot.launchId);
        // Shots are dropped for unknown launches or when the client is in another dimension.
        if (state != null && mc.field_71441_e != null && mc.field_71441_e.field_73011_w.getDimension() == shot.dimension) {
            BroadsideFireControl.shot(state, shot);
        }
    }

    @Override
    public void onCarrierAim(UUID launchId, boolean valid, double x, double y, double z) {
        LaunchState state = launches.get(launchId);
        if (state != null) {
            BroadsideFireControl.aim(state, valid, x, y, z);
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at its end.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (world != mc.field_71441_e) {
            reset();
            world = mc.field_71441_e;
        }
        if (world != null) {
            // Launches are dropped 200 ticks past their attack's full timeline, so a launch whose
            // COMPLETE is never received still leaves the map.
            launches.entrySet().removeIf(entry -> world.func_82737_E() - entry.getValue().getStartTick()
                > LaunchTimeline.totalTicks(entry.getValue().getAttack()) + 200);
        }
        // BroadsideAudio reads the fleets only after fire control has ticked; with no world,
        // KineticRainAudio clears its ages.
        BroadsideFireControl.tick(world, launches.values());
        KineticRainAudio.tick(world, launches.values());
        BroadsideAudio.tick(world, BroadsideFireControl.fleets());
    }

}
