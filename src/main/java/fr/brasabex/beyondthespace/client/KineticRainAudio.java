/*
 * Turns active kinetic rain launches into positioned sound cues on the client. Each tick finds the
 * listener's eye and works out each launch's age in ticks. It then replays every age since the
 * last call through events, which fires cues at fixed ages for the carrier and the hammer and
 * passes rod cues to rods. AGES is the shared state: it holds the last age handled per launch, so
 * no age fires twice. Most cues go through at, which schedules them with BroadsideAudio after a
 * delay taken from the distance to the listener.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.KineticRainRules;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.Entity;

/// Sound cues of the kinetic rain strike: carrier arrival and departure, the rods and the hammer, each
/// delayed by its distance from the listener.
final class KineticRainAudio {
    /**
     * Last age handled per launch id; at the end of every tick, entries for launches that are no
     * longer live are dropped.
     */
    private static final Map<UUID, Long> AGES = new HashMap<>();

    private KineticRainAudio() {
    }

    static void tick(WorldClient world, Collection<LaunchState> launches) {
        Entity listener = Minecraft.func_71410_x().func_175606_aa();
        // Without a world or a camera entity no cue can be placed, so the stored ages are
        // forgotten and any launch seen later starts fresh.
        if (world == null || listener == null) {
            reset();
            return;
        }
        long now = world.func_82737_E();
        // Eye position of the camera entity; the distance delay, the 110-block scream test and the
        // nearest-rod choice all measure against it.
        double[] ear = {listener.field_70165_t, listener.field_70163_u + listener.func_70047_e(), listener.field_70161_v};
        Set<UUID> live = new HashSet<>();
        for (LaunchState state : launches) {
            if (state.getAttack() != AttackId.KINETIC_RAIN || state.getPhase() == LaunchPhase.COMPLETE) {
                continue;
            }
            long age = now - state.getStartTick();
            // Launches that have not started yet or are past END make no sound and are not marked
            // live, so any stored age for them is dropped.
            if (age < 0 || age > KineticRainRules.END) {
                continue;
            }
            live.add(state.getLaunchId());
            Long previous = AGES.put(state.getLaunchId(), age);
            // A launch seen for the first time plays only its current age, with no catch-up. After
            // that, every age past the last one handled is replayed, but never more than 40 back:
            // last 100, now 103 plays 101 to 103; last 10, now 200 plays 160 to 200. If the age
            // has not advanced, the loop is empty.
            long from = previous == null ? age : Math.max(previous + 1, age - 40);
            CarrierFlight.Plan plan = KineticRainScene.plan(state);
            for (long tick = from; tick <= age; tick++) {
                // The fourth argument is the world tick of that age, so replayed cues keep their
                // own times.
                events(state, plan, (int) tick, state.getStartTick() + tick, ear);
            }
        }
        AGES.keySet().retainAll(live);
    }

    static void reset() {
        AGES.clear();
    }

    /**
     * Each check compares against one exact age, so a cue fires once per launch as long as tick
     * never passes the same age twice.
     */
    private static void events(LaunchState state, CarrierFlight.Plan plan, int age, long tick, double[] ear) {
        CarrierFlight.State s = CarrierFlight.at(plan, age);
        double[] bay = CarrierFlight.hardPoint(plan, s);
        double sternClear = CarrierFlight.clearTime(plan, -CarrierFlight.STERN, plan.arrivalPlane());
        if (age == 4) {
            at(tick, "carrier_warp_open", s.arrival.x, s.arrival.y, s.arrival.z, 900, 1, ear);
        }
        if (age == 22) {
            at(tick, "carrier_brake", s.x, s.y, s.z, 700, 1, ear);
        }
        // The arrival rift collapses two ticks after the rounded time the plan gives for the stern
        // to clear the arrival plane.
        if (age == (int) Math.round(sternClear) + 2) {
            at(tick, "carrier_warp_collapse", s.arrival.x, s.arrival.y, s.arrival.z, 900, 1, ear);
        }
        if (age == KineticRainRules.BAY_OPEN) {
            at(tick, "carrier_bay_open", bay[0], bay[1], bay[2], 400, 1.0f, ear);
        }
        if (age == KineticRainRules.BAY_CLOSE) {
            // The bay closing reuses the opening sound at a lower pitch.
            at(tick, "carrier_bay_open", bay[0], bay[1], bay[2], 400, 0.85f, ear);
        }
        if (age == KineticRainRules.SPOOL) {
            at(tick, "carrier_spool", s.x, s.y, s.z, 700, 1, ear);
        }
        if (age == 420) {
            at(tick, "carrier_warp_open", s.departure.x, s.departure.y, s.departure.z, 900, 0.9f, ear);
        }
        if (age == 431) {
            at(tick, "carrier_warp_collapse", s.departure.x, s.departure.y, s.departure.z, 900, 1, ear);
        }
        rods(state, age, tick, bay, ear);
        double fallback = state.getTarget().getY() + 1;
        double x = state.getTarget().getX() + 0.5;
        double z = state.getTarget().getZ() + 0.5;
        // The hammer sounds sit over the centre of the target block, at the ground height from
        // KineticRainVfx, with the target's Y + 1 as the fallback.
        double y = KineticRainVfx.ground(x, z, fallback);
        if (age == KineticRainRules.HAMMER_RELEASE) {
            at(tick, "carrier_clamp_release", bay[0], bay[1], bay[2], 400, 0.8f, ear);
        }
        if (age == KineticRainRules.HAMMER_RELEASE) { // Cued without the distance delay
            BroadsideAudio.cue(tick, "kinetic_hammer_fall", x, y + 40, z, 480, 1.0f);
        }
        if (age == KineticRainRules.HAMMER_IMPACT) {
            at(tick, "kinetic_hammer_impact", x, y + 2, z, 1200, 1.0f, ear);
        }
    }

    private static void rods(LaunchState state, int age, long tick, double[] bay, double[] ear) {
        // Both come from salvo, one at age + FLIGHT and one at the age itself. A negative result
        // means no group at that age; otherwise it is the first rod of a group of four.
        int launched = KineticRainRules.salvo(age + KineticRainRules.FLIGHT);
        int landed = KineticRainRules.salvo(age);
        double fallback = state.getTarget().getY() + 1;
        if (launched >= 0) {
            // Only the rod nearest the listener is voiced, so each group plays one launch cue
            // rather than four.
            int rod = nearest(state, launched, ear);
            double[] m = KineticRainRules.mark(state, rod);
            float pitch = pitch(state, rod);
            at(tick, "kinetic_rod_launch", bay[0], bay[1], bay[2], 480, pitch, ear);
            // m holds the mark as {x, z}. The scream plays only when the listener is within 110
            // blocks of the mark horizontally, one tick after the launch and without the distance
            // delay.
            if (Math.hypot(m[0] - ear[0], m[1] - ear[2]) < 110) {
                BroadsideAudio.cue(tick + 1, "kinetic_rod_scream", m[0],
                    KineticRainVfx.ground(m[0], m[1], fallback) + 10, m[1], 160, pitch);
            }
        }
        if (landed >= 0) {
            // As with launches, one impact is voiced per group, placed one block above the ground
            // at the nearest mark.
            int rod = nearest(state, landed, ear);
            double[] m = KineticRainRules.mark(state, rod);
            double y = KineticRainVfx.ground(m[0], m[1], fallback) + 1;
            at(tick, "kinetic_rod_impact", m[0], y, m[1], 256, pitch(state, rod), ear);
            if ((landed / KineticRainRules.ARMS) % 2 == 0) { // Only every other group of four also carries the distant report
                at(tick, "kinetic_rod_impact_far", m[0], y, m[1], 900, pitch(state, rod), ear);
            }
        }
    }

    /// The rod of the group of four starting at `first` whose mark lies closest to the listener.
    private static int nearest(LaunchState state, int first, double[] ear) {
        int nearest = first;
        double best = Double.MAX_VALUE;
        for (int rod = first; rod < first + KineticRainRules.ARMS; rod++) {
            double[] m = KineticRainRules.mark(state, rod);
            double distance = Math.hypot(m[0] - ear[0], m[1] - ear[2]);
            // The strict comparison keeps the earlier rod when two marks are equally close.
            if (distance < best) {
                best = distance;
                nearest = rod;
            }
        }
        return nearest;
    }

    /// Per-rod pitch variation derived from the launch seed.
    private static float pitch(LaunchState state, int rod) {
        return (float) (0.92 + 0.16 * KineticRainRules.unit(state.getSeed(), 500 + rod));
    }

    /**
     * The cue is pushed later by BroadsideAudio.delay of the straight-line distance from the ear,
     * so farther sounds arrive later.
     */
    private static void at(long tick, String name, double x, double y, double z, float range, float pitch, double[] ear) {
        BroadsideAudio.cue(tick + BroadsideAudio.delay(BroadsideAudio.distance(ear[0], ear[1], ear[2], x, y, z)),
            name, x, y, z, range, pitch);
    }
}
