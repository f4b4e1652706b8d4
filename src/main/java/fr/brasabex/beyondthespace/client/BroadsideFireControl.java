package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.BroadsideBatteries;
import fr.brasabex.beyondthespace.api.CarrierGunneryRules;
import fr.brasabex.beyondthespace.api.CarrierShot;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.WorldClient;

/**
 * Client-side simulation of the carrier gunnery batteries. Each fleet steps its batteries once per world tick towards
 * the laid shot's bearing, the current aim, or the rest bearing, and keeps the shots it can still show.
 */
final class BroadsideFireControl {
    /** How long a shot is kept after its impact, in ticks. */
    static final int LINGER = 240;

    /** Largest tick gap that is replayed; beyond it the fleet snaps to the current tick. */
    private static final int CATCH_UP = 40;

    /** One battery's state. */
    static final class Battery {
        /** Current (yaw, pitch). */
        final double[] bearing;

        /** The bearing at the start of the last step. */
        final double[] previous;

        /** The shot being laid, until it fires. */
        CarrierShot laying;

        /** World tick at which each barrel last fired. */
        final long[] fired = {-2305843009213693952L, -2305843009213693952L};

        /** Tick from which the battery can take a new shot. */
        long readyAt = -2305843009213693952L;

        /** Whether the battery had a goal other than rest in the last step. */
        boolean tracking;

        /** An aim is set but this battery has no solution for it. */
        boolean outOfArc;

        /** Largest per-axis bearing change in the last step. The audio's turret-servo loop follows this. */
        double speed;

        /**
         * Both arrays are cloned so bearing and previous never alias each other or the rest array.
         */
        Battery(double[] rest) {
            bearing = rest.clone();
            previous = rest.clone();
        }
    }

    static final class Fleet {
        final LaunchState launch;
        final BroadsideBatteries.Frame frame;
        /**
         * Index is the battery number in CarrierShot.battery. BroadsideAudio makes one servo per
         * entry.
         */
        final Battery[] batteries = new Battery[BroadsideBatteries.COUNT];

        /** Shots received for this fleet, capped at 96 and pruned once they are past {@link #LINGER}. */
        final List<CarrierShot> shots = new ArrayList<>();

        /** Last aim point, null when there is none. */
        double[] aim;

        /** Last tick stepped. */
        long tick = Long.MIN_VALUE;

        Fleet(LaunchState launch) {
            this.launch = launch;
            this.frame = BroadsideBatteries.frame(launch);
            for (int i = 0; i < batteries.length; i++) {
                batteries[i] = new Battery(BroadsideBatteries.rest(frame));
            }
        }
    }

    /**
     * Insertion order keeps fleets() and shots() stable from tick to tick.
     */
    private static final Map<UUID, Fleet> FLEETS = new LinkedHashMap<>();

    private BroadsideFireControl() {
    }

    static Fleet fleet(LaunchState launch) {
        // The first LaunchState seen for an id is kept. Later objects with the same id do not
        // replace it or its frame.
        return FLEETS.computeIfAbsent(launch.getLaunchId(), id -> new Fleet(launch));
    }

    static Fleet find(UUID launchId) {
        return FLEETS.get(launchId);
    }

    static Collection<Fleet> fleets() {
        // A live view. BroadsideAudio iterates it and must not hold it across tick().
        return FLEETS.values();
    }

    /** Every shot still kept, across all fleets. */
    static List<CarrierShot> shots() {
        List<CarrierShot> out = new ArrayList<>();
        for (Fleet fleet : FLEETS.values()) {
            out.addAll(fleet.shots);
        }
        return out;
    }

    static void shot(LaunchState launch, CarrierShot shot) {
        Fleet fleet = fleet(launch);
        fleet.shots.add(shot);
        // Past 96 the earliest received shot is dropped, whether or not it has landed.
        if (fleet.shots.size() > 96) {
            fleet.shots.remove(0);
        }
        // The battery lays the shot now and is ready again 40 ticks after it fires.
        Battery battery = fleet.batteries[shot.battery];
        battery.laying = shot;
        // CATCH_UP doubles as the reload length, and poses() divides by the same 40 to draw the
        // charge.
        battery.readyAt = shot.fire + CATCH_UP;
        BroadsideAudio.shot(fleet, shot);
    }

    /**
     * @param valid whether the aim point is valid; otherwise the fleet's aim is cleared.
     */
    static void aim(LaunchState launch, boolean valid, double x, double y, double z) {
        fleet(launch).aim = valid ? new double[]{x, y, z} : null;
    }

    /**
     * Drops fleets whose launch is gone, then steps every carrier gunnery fleet up to the world's current tick and
     * prunes old shots.
     */
    static void tick(WorldClient world, Collection<LaunchState> active) {
        Set<UUID> gunnery = new HashSet<>();
        for (LaunchState launch : active) {
            if (launch.getAttack() == AttackId.CARRIER_GUNNERY) {
                gunnery.add(launch.getLaunchId());
            }
        }
        // Ended launches are dropped even when there is no world.
        FLEETS.keySet().retainAll(gunnery);

        // Stepping needs the world; without one the fleets are kept as they are.
        if (world == null) {
            return;
        }

        long now = world.func_82737_E();
        for (LaunchState launch : active) {
            if (launch.getAttack() != AttackId.CARRIER_GUNNERY) {
                continue;
            }
            Fleet fleet = fleet(launch);

            // Replay gaps of up to CATCH_UP ticks; a new fleet or a longer gap starts from the previous tick.
            if (fleet.tick == Long.MIN_VALUE || now - fleet.tick > CATCH_UP) {
                // For example, last 100 and now 130 replays 101 to 130. Last 100 and now 150 steps
                // only 150.
                fleet.tick = now - 1;
            }
            while (fleet.tick < now) {
                step(fleet, ++fleet.tick);
            }

            // Pruning only runs for active gunnery fleets that have a world.
            fleet.shots.removeIf(shot -> now - shot.impact > LINGER);
        }
    }

    static void reset() {
        FLEETS.clear();
    }

    private static void step(Fleet fleet, long tick) {
        // From age 680 on there is no aim and the batteries return to rest.
        long age = tick - fleet.launch.getStartTick();
        // The owning client aims with its local cursor, others with the last received aim.
        boolean pilot = CarrierGunneryClient.owns(fleet.launch.getLaunchId());
        double[] aim = age >= CarrierGunneryRules.RETURN ? null
                : pilot ? CarrierGunneryClient.localAim() : fleet.aim;

        for (int id = 0; id < fleet.batteries.length; id++) {
            Battery battery = fleet.batteries[id];
            // previous holds the bearing from before this step, for poses() interpolation and for
            // speed.
            battery.previous[0] = battery.bearing[0];
            battery.previous[1] = battery.bearing[1];

            // A laid shot takes priority over the aim; with neither, the battery returns to rest.
            double[] committed = battery.laying != null ? bearing(battery.laying)
                    : aim == null ? null : BroadsideBatteries.solution(fleet.frame, id, aim[0], aim[1], aim[2]);
            battery.tracking = committed != null;
            battery.outOfArc = aim != null && committed == null;
            double[] goal = committed != null ? committed : BroadsideBatteries.rest(fleet.frame);
            BroadsideBatteries.step(battery.bearing, goal[0], goal[1]);

            // Firing happens on the first step at or after fire, even if the slew has not reached
            // the goal.
            if (battery.laying != null && tick >= battery.laying.fire) {
                // On firing the battery snaps onto the shot's bearing.
                battery.bearing[0] = goal[0];
                battery.bearing[1] = goal[1];
                // barrel must be 0 or 1.
                battery.fired[battery.laying.barrel] = battery.laying.fire;
                battery.laying = null;
            }

            // Peak per-axis rate, not the combined angle.
            battery.speed = Math.max(Math.abs(BroadsideBatteries.wrap(battery.bearing[0] - battery.previous[0])), Math.abs(battery.bearing[1] - battery.previous[1]));
        }
    }

    /** The (yaw, pitch) from a shot's muzzle to its impact point. */
    static double[] bearing(CarrierShot shot) {
        double dx = shot.hitX - shot.x;
        double dy = shot.hitY - shot.y;
        double dz = shot.hitZ - shot.z;
        // Yaw 0 points along +x and pi/2 along -z. Pitch is elevation above the horizontal.
        return new double[]{Math.atan2(-dz, dx), Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))};
    }

    /**
     * Sample the fleet at a fractional {@code tick}, interpolating yaw along the shortest arc so a turret crossing the
     * -pi/pi seam does not swing the long way round.
     */
    static DestroyerBatteryModel.Pose[] poses(Fleet fleet, double tick) {
        DestroyerBatteryModel.Pose[] poses = DestroyerBatteryModel.rest();
        // Clamped so a render tick outside the last step never extrapolates.
        double frac = Math.max(0.0, Math.min(1.0, tick - fleet.tick));

        for (int id = 0; id < poses.length; id++) {
            Battery battery = fleet.batteries[id];
            DestroyerBatteryModel.Pose pose = poses[id];

            // Yaw relative to the hull's heading.
            double yaw = battery.previous[0] + BroadsideBatteries.wrap(battery.bearing[0] - battery.previous[0]) * frac;
            pose.yaw = BroadsideBatteries.wrap(yaw - fleet.frame.heading);
            pose.pitch = battery.previous[1] + (battery.bearing[1] - battery.previous[1]) * frac;

            pose.age = tick;
            for (int b = 0; b < 2; b++) {
                // The initial fired value makes since huge, so an unfired barrel shows no recoil,
                // heat or flash.
                double since = tick - battery.fired[b];
                pose.recoil[b] = recoil(since);
                // Heat falls to about 0.37 after 50 ticks. The flash falls to the same level after
                // 1.6 ticks.
                pose.heat[b] = since < 0 ? 0 : Math.exp(-since / 50.0);
                pose.flash[b] = since < 0 ? 0 : Math.exp(-since / 1.6);
            }

            // The charge fills as the reload completes; a laid shot reads as fully charged.
            double remaining = (battery.readyAt - tick) / 40.0;
            pose.charge = battery.laying != null ? 1.0 : 1.0 - Math.max(0.0, Math.min(1.0, remaining));

            // 2 laid, 3 reloading, 4 out of arc, 1 tracking, 0 idle.
            pose.status = battery.laying != null ? DestroyerBatteryModel.LAYING
                    : remaining > 0 ? DestroyerBatteryModel.RELOAD
                    : battery.outOfArc ? DestroyerBatteryModel.NO_ARC
                    : battery.tracking ? DestroyerBatteryModel.READY
                    : DestroyerBatteryModel.IDLE;
        }
        return poses;
    }

    /** Recoil: a linear kick to 2.6 over 0.6 ticks, then a smoothstep return over 14 ticks. */
    static double recoil(double since) {
        if (since < 0) {
            return 0;
        }
        if (since < 0.6) {
            // Since 0.3 gives 1.3.
            return 2.6 * since / 0.6;
        }
        double t = (since - 0.6) / 14.0;
        if (t >= 1.0) {
            return 0;
        }
        // This is continuous at both ends: 2.6 at since 0.6 and 0 at since 14.6. Since 7.6 gives t
        // 0.5 and 1.3.
        return 2.6 * (1 - t * t * (3 - 2 * t));
    }

    /**
     * The ready battery with a solution on the point that needs the fewest slew ticks to lay it, or -1 if there is
     * none.
     */
    static int solutionFor(Fleet fleet, double[] point, long tick) {
        int best = -1;
        // The comparison is strict, so on a tie the lower battery id wins.
        int slew = Integer.MAX_VALUE;
        for (int id = 0; id < fleet.batteries.length; id++) {
            Battery battery = fleet.batteries[id];
            // Batteries that are laying or reloading are skipped.
            if (battery.laying != null || battery.readyAt > tick) {
                continue;
            }
            double[] bearing = BroadsideBatteries.solution(fleet.frame, id, point[0], point[1], point[2]);
            if (bearing == null) {
                continue;
            }
            int ticks = BroadsideBatteries.slewTicks(battery.bearing, bearing[0], bearing[1]);
            if (ticks < slew) {
                best = id;
                slew = ticks;
            }
        }
        return best;
    }

    /**
     * Readiness is ignored. Any battery with a solution counts.
     */
    static boolean inArc(Fleet fleet, double[] point) {
        for (int id = 0; id < fleet.batteries.length; id++) {
            if (BroadsideBatteries.solution(fleet.frame, id, point[0], point[1], point[2]) != null) {
                return true;
            }
        }
        return false;
    }
}
