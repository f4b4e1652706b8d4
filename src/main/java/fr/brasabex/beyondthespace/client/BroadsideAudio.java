package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.BroadsideBatteries;
import fr.brasabex.beyondthespace.api.CarrierGunneryRules;
import fr.brasabex.beyondthespace.api.CarrierShot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.ITickableSound;
import net.minecraft.client.audio.PositionedSound;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;

/**
 * Broadside gunnery audio, driven off the same client fleet that draws the turrets.
 *
 * <p>Gun reports, impacts, shell fly-bys and reloads are scheduled as delayed cues (distance over
 * {@link #SOUND_SPEED}), each battery gets a servo loop that follows its slew speed, and a bridge loop plays while the
 * player is aboard.</p>
 */
final class BroadsideAudio {
    /**
     * Blocks per tick used for every delay here, so a sound from 343 blocks away is heard 20 ticks
     * after its event.
     */
    static final double SOUND_SPEED = 17.15;

    private BroadsideAudio() {
    }

    /** A sound scheduled for a later world tick. */
    private static final class Cue {
        final long tick;
        final String name;
        final double x, y, z;
        final float range;
        final float pitch;

        Cue(long tick, String name, double x, double y, double z, float range, float pitch) {
            this.tick = tick;
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.range = range;
            this.pitch = pitch;
        }
    }

    /**
     * Kept in insertion order, not tick order, so tick() has to scan the whole list.
     */
    private static final List<Cue> CUES = new ArrayList<>();

    /** Servo loops keyed by launch, one per battery. */
    private static final Map<UUID, Servo[]> SERVOS = new HashMap<>();

    /** Last seen age per launch, used to detect when the board ticks are crossed — see {@link #transfers}. */
    private static final Map<UUID, Long> AGES = new HashMap<>();

    /** The bridge loop while the player is aboard. */
    private static Bed bed;

    static void shot(BroadsideFireControl.Fleet fleet, CarrierShot shot) {
        // With no view entity the shot schedules no cues at all, not even the reload.
        Entity listener = Minecraft.func_71410_x().func_175606_aa();
        if (listener == null) {
            return;
        }

        // Vary the pitch slightly per shot so a volley does not sound like one repeated sample.
        float pitch = (float) (0.93 + 0.14 * CarrierRenderer.seed((int) shot.fire * 7 + shot.battery * 13 + shot.barrel));

        double gun = distance(listener.field_70165_t, listener.field_70163_u + listener.func_70047_e(),
                listener.field_70161_v, shot.x, shot.y, shot.z);
        double impact = distance(listener.field_70165_t, listener.field_70163_u + listener.func_70047_e(),
                listener.field_70161_v, shot.hitX, shot.hitY, shot.hitZ);

        // A near and a far layer for both the report and the impact, each delayed by distance.
        cue(shot.fire + delay(gun), "broadside_fire", shot.x, shot.y, shot.z, 200f, pitch);
        // The far layer shares the near layer's delay and pitch and differs only in range.
        cue(shot.fire + delay(gun), "broadside_fire_far", shot.x, shot.y, shot.z, 900f, pitch);
        cue(shot.impact + delay(impact), "broadside_impact", shot.hitX, shot.hitY, shot.hitZ, 160f, pitch);
        cue(shot.impact + delay(impact), "broadside_impact_far", shot.hitX, shot.hitY, shot.hitZ, 800f, pitch);

        // The fly-by: find the listener's nearest point on the shell's path and play the pass there if it is close
        // enough and in the middle part of the flight.
        double dx = shot.hitX - shot.x;
        double dy = shot.hitY - shot.y;
        double dz = shot.hitZ - shot.z;
        // This is the squared length. Below 1e-6 the path is treated as a point, u becomes 0, and
        // no fly-by is scheduled.
        double length = dx * dx + dy * dy + dz * dz;
        // u is the projection of the listener onto the path: 0 at the muzzle, 1 at the impact.
        double u = length < 1.0e-6 ? 0 : ((listener.field_70165_t - shot.x) * dx
                + (listener.field_70163_u + listener.func_70047_e() - shot.y) * dy + (listener.field_70161_v - shot.z) * dz) / length;
        double px = shot.x + dx * u;
        double py = shot.y + dy * u;
        double pz = shot.z + dz * u;
        double miss = distance(listener.field_70165_t, listener.field_70163_u + listener.func_70047_e(),
                listener.field_70161_v, px, py, pz);
        // The muzzle and impact ends are left out because those moments already have their own
        // cues.
        if (u > 0.08 && u < 0.9 && miss < 48) {
            // The shell is assumed to move evenly from fire to impact. For example, fire 100,
            // impact 140, u 0.5 and miss 34.3 give 100 + 20 + 2 = 122.
            long at = shot.fire + Math.round(u * (shot.impact - shot.fire)) + delay(miss);
            cue(at, "broadside_shell_flyby", px, py, pz, 64f, pitch);
        }

        // The reload, six ticks after firing, at the battery's ring.
        double[] ring = BroadsideBatteries.ring(fleet.frame, shot.battery);
        double rx = ring[0];
        double ry = ring[1];
        double rz = ring[2];
        // The reload keeps pitch 1 and is not varied per shot.
        cue(shot.fire + 6 + delay(distance(listener.field_70165_t, listener.field_70163_u + listener.func_70047_e(),
                listener.field_70161_v, rx, ry, rz)), "broadside_reload", rx, ry, rz, 80f, 1f);

        // The lock confirmation is only played for the client that owns the launch.
        if (CarrierGunneryClient.owns(shot.launchId)) {
            local("broadside_lock", 0.55f, 1f);
        }
    }

    static void denied() {
        // This reuses the lock sample at a lower pitch and gain, so a refusal sounds different
        // from a lock.
        local("broadside_lock", 0.5f, 0.55f);
    }

    static void tick(WorldClient world, Collection<BroadsideFireControl.Fleet> fleets) {
        Minecraft mc = Minecraft.func_71410_x();
        Entity listener = mc.func_175606_aa();
        // Losing the world or the view entity drops every pending cue and stops every loop.
        if (world == null || listener == null) {
            reset();
            return;
        }

        long now = world.func_82737_E();

        Iterator<Cue> cues = CUES.iterator();
        while (cues.hasNext()) {
            Cue cue = cues.next();
            // The list is unsorted, so a later entry may already be due.
            if (cue.tick > now) {
                continue;
            }
            // A due cue is removed before the lateness check, so a cue that is too late is
            // discarded rather than retried. A cue for tick 100 seen at tick 104 is dropped.
            cues.remove();
            // Cues more than three ticks late are dropped instead of played.
            if (now - cue.tick <= 3) {
                play(new WorldSound(cue.name, cue.x, cue.y, cue.z, cue.range, cue.pitch));
            }
        }

        Map<UUID, BroadsideFireControl.Fleet> live = new HashMap<>();
        for (BroadsideFireControl.Fleet fleet : fleets) {
            live.put(fleet.launch.getLaunchId(), fleet);
        }

        // Stop the servo loops of fleets that are gone.
        Iterator<Map.Entry<UUID, Servo[]>> servos = SERVOS.entrySet().iterator();
        while (servos.hasNext()) {
            Map.Entry<UUID, Servo[]> entry = servos.next();
            if (live.containsKey(entry.getKey())) {
                continue;
            }
            for (Servo servo : entry.getValue()) {
                // The sound handler stops a tickable sound once func_147667_k returns true.
                servo.done = true;
            }
            servos.remove();
        }

        // A launch that disappears and comes back counts as new, because its previous age is gone.
        AGES.keySet().retainAll(live.keySet());

        for (BroadsideFireControl.Fleet fleet : live.values()) {
            UUID id = fleet.launch.getLaunchId();
            long age = now - fleet.launch.getStartTick();

            Long was = AGES.put(id, age);
            // On first sight the previous age is age - 1. A fleet first seen exactly at age 68
            // still gets the cue, but one first seen later does not.
            transfers(fleet, was == null ? age - 1 : was, age, listener);

            // Servo loops start only within the engagement window of the launch.
            if (!SERVOS.containsKey(id) && age >= 60L && age < CarrierGunneryRules.END) {
                // Five loops, one per entry of Fleet.batteries.
                Servo[] loops = new Servo[BroadsideBatteries.COUNT];
                for (int battery = 0; battery < loops.length; battery++) {
                    loops[battery] = new Servo(fleet, battery);
                    play(loops[battery]);
                }
                SERVOS.put(id, loops);
            }
        }

        boolean aboard = CarrierGunneryClient.aboard();
        // A bed that finished on its own, after fading out or losing the listener, is replaced.
        if (aboard && (bed == null || bed.done)) {
            bed = new Bed();
            play(bed);
        }
        if (!aboard && bed != null) {
            // The bed fades itself out through its own ticks. Only the reference is dropped here.
            bed.fading = true;
            bed = null;
        }

        // Cap the pending cues, dropping the oldest.
        if (CUES.size() > 256) {
            // The list is in insertion order, so this drops the earliest scheduled cues, not the
            // earliest ticks.
            CUES.subList(0, CUES.size() - 256).clear();
        }
    }

    /**
     * Plays the board cue when the launch age crosses tick 68 or 678: locally for the commanding client, at the
     * deployment otherwise.
     */
    private static void transfers(BroadsideFireControl.Fleet fleet, long previous, long age, Entity listener) {
        BlockTarget deployment = fleet.launch.getDeployment();
        double x = deployment.getX() + 0.5;
        // The height is halfway between the deployment block and y 240.
        double y = (deployment.getY() + 240) / 2.0;
        double z = deployment.getZ() + 0.5;
        boolean pilot = CarrierGunneryClient.commands(fleet.launch.getLaunchId());

        // Each cue is checked on its own, so a long gap can play both in one tick.
        for (long cue : new long[]{68L, 678L}) {
            // A cue plays only when previous < cue <= age.
            if (previous >= cue || age < cue) {
                continue;
            }
            if (pilot) {
                local("broadside_board", 0.8f, 1f);
            } else {
                play(new WorldSound("broadside_board", x, y, z, 128f, 1f));
            }
        }
    }

    static void reset() {
        CUES.clear();
        for (Servo[] servos : SERVOS.values()) {
            for (Servo servo : servos) {
                servo.done = true;
            }
        }
        SERVOS.clear();
        AGES.clear();
        // Stop the bed at once rather than fading it.
        if (bed != null) {
            // done instead of fading, so the bed stops without easing down.
            bed.done = true;
        }
        bed = null;
    }

    static void cue(long tick, String name, double x, double y, double z, float range, float pitch) {
        CUES.add(new Cue(tick, name, x, y, z, range, pitch));
    }

    static long delay(double distance) {
        // Rounded to the nearest tick, so anything under about 8.6 blocks gets no delay.
        return Math.round(distance / SOUND_SPEED);
    }

    static double distance(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static void local(String name, float gain, float pitch) {
        Entity listener = Minecraft.func_71410_x().func_175606_aa();
        if (listener == null) {
            return;
        }
        WorldSound sound = new WorldSound(name, listener.field_70165_t,
                listener.field_70163_u + listener.func_70047_e(), listener.field_70161_v, 16f, pitch);
        sound.level(gain);
        play(sound);
    }

    private static void play(ISound sound) {
        Minecraft.func_71410_x().func_147118_V().func_147682_a(sound);
    }

    private static ResourceLocation location(String name) {
        return new ResourceLocation("beyondthespace", "cinematic." + name);
    }

    private static final class WorldSound extends PositionedSound {
        WorldSound(String name, double x, double y, double z, float range, float pitch) {
            super(location(name), SoundCategory.PLAYERS);
            field_147660_d = (float) x;
            field_147661_e = (float) y;
            field_147658_f = (float) z;
            // Volume carries the range: 200 becomes 12.5, and the sound system hears it over about
            // 16 × volume blocks.
            field_147662_b = range / 16f;
            field_147663_c = pitch;
            field_147666_i = AttenuationType.LINEAR;
        }

        void level(float gain) {
            // This replaces the range-derived volume, so the sound is heard over about 16 blocks
            // at most.
            field_147662_b = gain;
        }
    }

    private abstract static class Loop extends PositionedSound implements ITickableSound {
        private final float range;
        private boolean created;

        /**
         * The gain never drops below this floor. ease() clamps to it.
         */
        float gain = 0.002f;
        boolean done;
        boolean fading;

        Loop(String name, float range) {
            super(location(name), SoundCategory.PLAYERS);
            this.range = range;
            field_147659_g = true;
            // A repeat delay of 0 makes the loop restart without a gap.
            field_147665_h = 0;
            field_147666_i = AttenuationType.LINEAR;
        }

        @Override
        public float func_147653_e() {
            // The first read happens when the sound starts, so the audible distance is set from
            // range. Every later read returns the eased gain.
            if (!created) {
                created = true;
                return range / 16f;
            }
            return gain;
        }

        void ease(float target, float rate) {
            // This moves a fixed fraction of the way each tick. Fading toward 0 at rate 0.15, a
            // gain of 0.45 becomes 0.3825.
            gain += ((fading ? 0f : target) - gain) * rate;
            gain = Math.max(0.002f, gain);
            // The floor of 0.002 is below 0.005, so a fading loop always ends. A loop that is not
            // fading never ends here.
            if (fading && gain < 0.005f) {
                done = true;
            }
        }

        @Override
        public boolean func_147667_k() {
            return done;
        }
    }

    /** One battery's turret servo loop. */
    private static final class Servo extends Loop {
        private final BroadsideFireControl.Fleet fleet;
        private final int battery;

        Servo(BroadsideFireControl.Fleet fleet, int battery) {
            super("broadside_servo_loop", 96f);
            this.fleet = fleet;
            this.battery = battery;
            // The loop is positioned before play() so its first frame is at the ring.
            place();
        }

        private void place() {
            // Placed at the battery's ring, recomputed every tick.
            double[] ring = BroadsideBatteries.ring(fleet.frame, battery);
            field_147660_d = (float) ring[0];
            field_147661_e = (float) ring[1];
            field_147658_f = (float) ring[2];
        }

        @Override
        public void func_73660_a() {
            place();

            // Gain follows the battery's slew speed relative to the yaw rate, rising faster than it falls.
            double slew = fleet.batteries[battery].speed / BroadsideBatteries.YAW_RATE;
            // face reaches 1 at 0.625 × YAW_RATE. At half the yaw rate, face is 0.8, the target
            // gain 0.68 and the pitch 1.08.
            float face = (float) Math.min(1.0, slew * 1.6);
            ease(0.85f * face, 0.85f * face > gain ? 0.5f : 0.25f);

            // Pitch climbs with the slew speed too.
            field_147663_c = 0.80f + 0.35f * face;
        }
    }

    /** The bridge loop. It follows the player instead of being anchored in the world. */
    private static final class Bed extends Loop {
        Bed() {
            super("broadside_bridge_loop", 16f);
            follow();
        }

        private void follow() {
            Entity listener = Minecraft.func_71410_x().func_175606_aa();
            if (listener == null) {
                // A bed with no listener ends itself, and tick() creates a new one while the
                // player is aboard.
                done = true;
                return;
            }
            field_147660_d = (float) listener.field_70165_t;
            field_147661_e = (float) (listener.field_70163_u + listener.func_70047_e());
            field_147658_f = (float) listener.field_70161_v;
        }

        @Override
        public void func_73660_a() {
            follow();

            // Quieter while looking through the optic.
            ease(CarrierGunneryClient.optic() ? 0.22f : 0.45f, 0.15f);
        }
    }
}
