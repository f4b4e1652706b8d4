/*
 * Plays the ground-level supernova sounds for the local player. At the end of each client tick it
 * matches every SUPERNOVA launch in the bridge's launch map to a Track keyed by launch id,
 * creating tracks as needed and stopping and dropping those whose launch has gone. A Track turns
 * world age into its own audio clock, starts a pressure hit when the clock says so, starts rumble
 * and wind loops after the aftermath, and crossfades each sound's open and muffled copies by how
 * sheltered the player is. Changing or leaving the world stops every track.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.SupernovaTiming;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

final class SupernovaWitnessEffects {
    private final LocalClientBridge bridge;
    private final Map<UUID, Track> tracks = new HashMap<UUID, Track>();
    /**
     * World the tracks belong to; a different world or a missing player triggers clear.
     */
    private WorldClient world;

    SupernovaWitnessEffects(LocalClientBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Runs only in the END phase, at LOWEST priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (world != mc.field_71441_e || mc.field_71439_g == null) {
            clear();
            world = mc.field_71441_e;
        }
        // Checked again after the reset, because the new world may be null.
        if (world == null || mc.field_71439_g == null) {
            return;
        }
        Set<UUID> active = new HashSet<UUID>();
        boolean underwater = mc.field_71439_g.func_70090_H();
        // Floors the player position and shifts by 4 to get chunk coordinates; a missing chunk
        // counts as covered.
        Chunk chunk = world.func_72863_F().func_186026_b(
                MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4,
                MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4);
        // The player counts as covered when the sky is not visible from eye level.
        boolean covered = chunk == null || !chunk.func_177444_d(new BlockPos(
                mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e(),
                mc.field_71439_g.field_70161_v));
        for (LaunchState launch : bridge.launches.values()) {
            if (launch.getAttack() != AttackId.SUPERNOVA) {
                continue;
            }
            // Age in world ticks since the launch began; a launch with a later start is skipped
            // and not marked active.
            double age = world.func_82737_E() - launch.getStartTick();
            if (age < 0) {
                continue;
            }
            active.add(launch.getLaunchId());
            // Being underwater also counts as covered, so the muffled copies take over.
            tracks.computeIfAbsent(launch.getLaunchId(), id -> new Track())
                    .update(age, covered || underwater, underwater);
        }
        // Tracks whose launch is no longer listed are stopped before removal, so their sounds end
        // with them.
        tracks.entrySet().removeIf(entry -> {
            if (active.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().stop();
            return true;
        });
    }

    private void clear() {
        for (Track track : tracks.values()) {
            track.stop();
        }
        tracks.clear();
    }

    /**
     * Sound state for one launch, driven once per tick by the handler above.
     */
    private static final class Track {
        final CinematicSoundtrack audio = new CinematicSoundtrack();
        private final SupernovaAudioTiming.Clock clock = new SupernovaAudioTiming.Clock();
        private CinematicSoundtrack.LocalSound[] pressure;
        private CinematicSoundtrack.LocalSound[] rumble;
        private CinematicSoundtrack.LocalSound[] wind;
        private double shelter;
        private boolean initialized;
        private boolean finished;

        void update(double worldAge, boolean covered, boolean underwater) {
            if (finished) {
                return;
            }
            double age = clock.advance(worldAge);
            // Once END is reached the track stops and stays finished, so it does not restart while
            // the launch is still listed.
            if (age >= SupernovaTiming.END) {
                stop();
                finished = true;
                return;
            }
            if (!initialized) {
                // The first update snaps shelter to the current cover, so the mix starts on the
                // right side.
                shelter = covered ? 1.0D : 0.0D;
                initialized = true;
            }
            // Exponential smoothing: going from open to covered, shelter moves 0 → 0.16 → 0.294
            // over two ticks.
            shelter += ((covered ? 1.0D : 0.0D) - shelter) * 0.16D;
            audio.prune();
            if (clock.pressureDue()) {
                // Replaces the pressure pair each time the clock reports a hit due.
                pressure = pair("pressure_hit", false, 3.2F);
            }
            // Gains are set only from AFTERMATH on; before that a pressure pair keeps the mix it
            // started with.
            if (age >= SupernovaTiming.AFTERMATH) {
                if (rumble == null) {
                    // Loops are created once and after that only remixed each tick.
                    rumble = pair("rumble_loop", true, 0.0F);
                }
                if (age >= 492.0D && wind == null) {
                    wind = pair("wind_loop", true, 0.0F);
                }
                mix(pressure, 0.74D, underwater);
                mix(rumble, SupernovaAudioTiming.rumble(age), underwater);
                mix(wind, SupernovaAudioTiming.wind(age), underwater);
            }
        }

        // Plays an open and a muffled variant side by side so their gains can be crossfaded.
        private CinematicSoundtrack.LocalSound[] pair(String name, boolean loop, float seconds) {
            // Slot 0 is the open sound and slot 1 the muffled one; mix relies on that order.
            return new CinematicSoundtrack.LocalSound[]{
                    audio.playEvent(new ResourceLocation("beyondthespace", "supernova." + name), loop, 0.001F, 1.0F, seconds),
                    audio.playEvent(new ResourceLocation("beyondthespace", "supernova." + name + "_muffled"), loop, 0.001F, 1.0F, seconds)
            };
        }

        /**
         * Null pairs are skipped, since the pressure, rumble and wind pairs are each created only
         * when their start condition is met.
         */
        private void mix(CinematicSoundtrack.LocalSound[] pair, double gain, boolean underwater) {
            if (pair == null) {
                return;
            }
            pair[0].setMix((float) (gain * SupernovaAudioTiming.openness(shelter)), 1.0F);
            pair[1].setMix((float) (gain * SupernovaAudioTiming.muffled(shelter, underwater)), 1.0F);
        }

        /**
         * Drops the sound references and clears initialized, so a later update would snap shelter
         * again.
         */
        void stop() {
            audio.stop();
            wind = null;
            rumble = null;
            pressure = null;
            initialized = false;
        }
    }
}
