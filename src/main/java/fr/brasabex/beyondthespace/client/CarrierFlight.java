package fr.brasabex.beyondthespace.client;

/**
 * The carrier's cinematic as a pure function of mission age. All distances are in
 * blocks, relative to the anchor in {@link Plan}.
 */
final class CarrierFlight {
    private CarrierFlight() {}

    // Bay geometry, in hull-local coordinates (negative x = astern).
    static final double BAY_X = -198.0, BAY_Y = -42.0;
    static final double BOW = 395.0;
    static final double STERN = 311.0;
    static final double CENTER_Y = -10.0; // gate centre height relative to the hull
    static final double APERTURE_RADIUS = 150.0;
    static final double RETRACTED = 11.0; // cradle at rest
    static final double DROP = 14.0;      // cradle travel out through the aperture

    /** Mission timeline and placement of the carrier. */
    static final class Plan {
        // Mission milestones (seconds).
        final double warpOpen, exitStart, station, bayOpen, release, bayClose, spool, depart, jump;
        // Station anchor, heading about Y, approach distance and altitude offset.
        final double anchorX, anchorY, anchorZ, heading, approach, altitude;

        Plan(double warpOpen, double exitStart, double station, double bayOpen,
             double release, double bayClose, double spool, double depart, double jump,
             double anchorX, double anchorY, double anchorZ,
             double heading, double approach, double altitude) {
            this.warpOpen = warpOpen; this.exitStart = exitStart; this.station = station;
            this.bayOpen = bayOpen; this.release = release; this.bayClose = bayClose;
            this.spool = spool; this.depart = depart; this.jump = jump;
            this.anchorX = anchorX; this.anchorY = anchorY; this.anchorZ = anchorZ;
            this.heading = heading; this.approach = approach; this.altitude = altitude;
        }

        double hx() { return Math.cos(heading); }
        double hz() { return -Math.sin(heading); }
        /** Hull origin when parked, placed so the bay sits over the anchor. */
        double stationX() { return anchorX - BAY_X * hx(); }
        double stationY() { return anchorY + altitude; }
        double stationZ() { return anchorZ - BAY_X * hz(); }
        /** Where the arrival seam sits, along the carrier's line (negative = astern). */
        double arrivalPlane() { return -approach; }
        /**
         * The departure seam is fixed 110 blocks ahead of where the bow is at the moment of the
         * jump.
         */
        double departurePlane() { return travel(jump) + BOW + 110.0; }

        /**
         * Distance travelled along the carrier's line at this age (negative = still
         * astern).
         */
        double travel(double age) {
            // Milestones must rise in order: exitStart < station <= depart < jump. Equal exitStart
            // and station would divide by zero below.
            if (age < exitStart) return -approach - BOW;
            if (age < station) { // decelerating out of the gate
                double u = (age - exitStart) / (station - exitStart);
                double rest = 1.0 - u;
                // Cubic ease-out from the parked-astern distance to zero, so the hull arrives at
                // station at zero speed. speed() returns the derivative of this curve.
                return (-approach - BOW) * rest * rest * rest;
            }
            if (age < depart) return 0.0; // holding station
            double t = age - depart; // departure run: constant acceleration
            // Acceleration is 0.25 blocks/s². With depart=100 and jump=140 the hull has run 200
            // blocks and is doing 10 blocks/s at the jump.
            if (age < jump) return 0.125 * t * t;
            double cruise = 0.125 * (jump - depart) * (jump - depart);
            double speed = 0.25 * (jump - depart); // blocks/second at the jump
            double j = age - jump;
            // After the jump the acceleration rises to 150 blocks/s². Position and speed stay
            // continuous across the jump.
            return cruise + speed * j + 75.0 * j * j;
        }

        /** Speed along the carrier's line at this age, in blocks per second. */
        double speed(double age) {
            if (age < exitStart || (age >= station && age < depart)) return 0.0;
            if (age < station) {
                double u = (age - exitStart) / (station - exitStart);
                double rest = 1.0 - u;
                return 3.0 * (approach + BOW) * rest * rest / (station - exitStart);
            }
            if (age < jump) return 0.25 * (age - depart);
            return 0.25 * (jump - depart) + 150.0 * (age - jump);
        }
    }

    static final class Gate {
        double x, y, z;     // centre
        double open;        // 0..1 opening, 0 = closed
        double energy;      // 0..1
        double flash = -1;  // age of the flash, -1 = none
        double collapse;    // 0..1
    }

    static final class State {
        double x, y, z;
        double stretch = 1.0;
        double stretchAnchor; // local position along the line the stretch is anchored at
        double engine;        // 0..~1, drives the nozzle glow
        double brake;         // 0..1 braking after the exit
        double bay, cradle, clamps;
        double lights;        // 0..1 lights coming up
        boolean visible;      // between the exit and shortly after the jump
        boolean clipArrival, clipDeparture;
        double arrivalPlaneX, arrivalPlaneZ;     // world point of the arrival seam
        double departurePlaneX, departurePlaneZ;
        final Gate arrival = new Gate(), departure = new Gate();
    }

    /** The whole thing, at a mission age in seconds. */
    static State at(Plan plan, double age) {
        State s = new State();
        double travel = plan.travel(age);
        double hx = plan.hx(), hz = plan.hz();
        s.x = plan.stationX() + hx * travel;
        s.y = plan.stationY();
        s.z = plan.stationZ() + hz * travel;

        // Between the jump and jump+6, visible stays true while clipDeparture is also set.
        double gone = plan.jump + 6.0; // held past the jump so the flash reads
        s.visible = age >= plan.exitStart && age < gone;
        s.lights = smooth((age - plan.exitStart) / 6.0);

        // Arrival: stretch about the bow, easing off over 12 seconds.
        double arrive = age - plan.exitStart;
        if (arrive >= 0.0 && arrive < 12.0) {
            s.stretch = 1.0 + 1.7 * square(1.0 - arrive / 12.0);
            s.stretchAnchor = BOW;
        }
        // The jump: stretch about the stern.
        if (age >= plan.jump) {
            s.stretch = 1.0 + 5.0 * smooth((age - plan.jump) / 4.0);
            s.stretchAnchor = -STERN;
        }

        // Clip at the arrival seam for the first half of the deceleration, and at the
        // departure seam from a second before the jump.
        s.clipArrival = age < plan.exitStart + (plan.station - plan.exitStart) * 0.5;
        s.arrivalPlaneX = plan.stationX() + hx * plan.arrivalPlane();
        s.arrivalPlaneZ = plan.stationZ() + hz * plan.arrivalPlane();
        s.clipDeparture = age >= plan.jump - 1.0;
        s.departurePlaneX = plan.stationX() + hx * plan.departurePlane();
        s.departurePlaneZ = plan.stationZ() + hz * plan.departurePlane();

        // Braking after the exit, easing off before reaching station.
        s.brake = smooth((age - plan.exitStart - 6.0) / 6.0) * (1.0 - smooth((age - plan.station + 8.0) / 10.0));
        double idle = 0.22 * smooth((age - plan.exitStart - 14.0) / 20.0);
        double spool = smooth((age - plan.spool) / (plan.depart - plan.spool));
        double warp = 0.9 * smooth((age - plan.jump + 4.0) / 4.0);
        // engine reaches 1.0 at depart. The warp term starts 4 s before the jump and lifts it to
        // 1.9.
        s.engine = idle + 0.78 * spool + warp;

        // The drop: bay opens, cradle lowers, clamps let go, cradle retracts and the bay closes.
        s.bay = smooth((age - plan.bayOpen) / 10.0) * (1.0 - smooth((age - plan.bayClose) / 12.0));
        // Lowering runs from bayOpen+6 to release-2. This needs release - bayOpen > 8.
        double lower = smooth((age - plan.bayOpen - 6.0) / (plan.release - plan.bayOpen - 8.0));
        // Retraction runs from release+2 to bayClose. This needs bayClose - release > 2.
        double retract = smooth((age - plan.release - 2.0) / (plan.bayClose - plan.release - 2.0));
        // The cradle ranges from -11 (retracted) up to 14 at full drop. That is a total travel of
        // 25.
        s.cradle = -RETRACTED + (RETRACTED + DROP) * lower * (1.0 - retract);
        // The clamps open over the 2 seconds before release, after lowering has finished.
        s.clamps = smooth((age - plan.release + 2.0) / 2.0);

        // Arrival gate: opens from warpOpen and collapses once the stern has cleared the seam.
        Gate in = s.arrival;
        in.x = s.arrivalPlaneX; in.y = s.y + CENTER_Y; in.z = s.arrivalPlaneZ;
        // The arrival gate collapses only after the stern, not the bow, has passed its seam.
        double sternClear = clearTime(plan, -STERN, plan.arrivalPlane());
        in.open = smooth((age - plan.warpOpen) / 8.0) * (1.0 - smooth((age - sternClear - 2.0) / 12.0));
        in.energy = smooth((age - plan.warpOpen + 6.0) / 10.0) * (1.0 - smooth((age - sternClear - 8.0) / 10.0));
        in.flash = sternClear;
        in.collapse = smooth((age - sternClear - 2.0) / 12.0);

        // Departure gate: opens ahead of the bow shortly before the jump and collapses after it.
        Gate out = s.departure;
        out.x = s.departurePlaneX; out.y = s.y + CENTER_Y; out.z = s.departurePlaneZ;
        out.open = smooth((age - plan.jump + 8.0) / 6.0) * (1.0 - smooth((age - plan.jump - 6.0) / 10.0));
        out.energy = smooth((age - plan.jump + 12.0) / 8.0) * (1.0 - smooth((age - plan.jump - 12.0) / 10.0));
        out.flash = plan.jump + 3.0;
        out.collapse = smooth((age - plan.jump - 6.0) / 10.0);
        return s;
    }

    /** Bisects the age at which the hull-local point {@code localX} crosses {@code plane}. */
    static double clearTime(Plan plan, double localX, double plane) {
        double lo = plan.exitStart, hi = plan.station;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2.0;
            if (plan.travel(mid) + localX > plane) hi = mid; else lo = mid;
        }
        // hi is returned so the result lies at or just after the crossing.
        return hi;
    }

    /** World position of the cradle's hard point at this moment. */
    static double[] hardPoint(Plan plan, State s) {
        // A positive cradle value moves the hard point down, below the bay floor.
        return new double[]{s.x + BAY_X * plan.hx(), s.y + BAY_Y - 1.0 - s.cradle, s.z + BAY_X * plan.hz()};
    }

    /**
     * Clamped smoothstep. It returns 0 for t <= 0 and 1 for t >= 1, with zero slope at both ends.
     */
    static double smooth(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }
    private static double square(double v) { return v * v; }
}
