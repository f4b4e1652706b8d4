/*
 * Deterministic math for the gravity inversion effect: every result is a pure function of a seed,
 * a tick age and positions, and random values come from KineticRainRules.unit. The phase ticks
 * chain from ASCENSION to END and also serve as LaunchTimeline's durations. drive returns
 * per-source block velocities phase by phase. fragment builds full poses for floating terrain
 * pieces from anchor, tear, orbit and axis, while shock and damagePulse time the blast ring and
 * the damage.
 */
package fr.brasabex.beyondthespace.api;

/** Pure timings, targeting, gravity and terrain-graft rules for the gravity inversion ultimate. */
public final class GravityInversionRules {
    /**
     * Phase ticks are ascension 80, rotation 200, collapse 300, slam 306, impact 316, shock 336
     * and end 380. LaunchTimeline uses the differences between them as the six phase durations.
     */
    public static final int FAILURE = 0;
    public static final int ASCENSION = 80;
    public static final int ROTATION = ASCENSION + 120;
    public static final int COLLAPSE = ROTATION + 100;
    public static final int SLAM = COLLAPSE + 6;
    public static final int IMPACT = SLAM + 10;
    public static final int SHOCK = IMPACT + 20;
    public static final int END = SHOCK + 44;

    /**
     * The affected zone is a vertical cylinder of radius 180 around the target's block centre,
     * spanning from 24 below to 120 above its Y. REACH is that radius rounded up to whole blocks.
     */
    public static final double RADIUS = 180.0;
    public static final int REACH = (int) Math.ceil(RADIUS);
    public static final double FLOOR = 24.0;
    public static final double CEILING = 120.0;
    public static final int DAMAGE_INTERVAL = 10;
    public static final float DAMAGE_PER_SECOND = 15.0F;
    /**
     * One pulse every 10 ticks is two pulses per second at 20 ticks per second, so 7.5 per pulse
     * yields the 15 per second.
     */
    public static final float PULSE_DAMAGE = DAMAGE_PER_SECOND / 2.0F;
    public static final float COLLAPSE_DAMAGE = 120.0F;

    /**
     * Four flips of 25 ticks fill the 100-tick rotation phase exactly, and each flip blends its
     * gravity direction over FLIP_BLEND ticks.
     */
    public static final int FLIP = 25;
    public static final int FLIPS = 4;
    public static final int FLIP_BLEND = 4;
    public static final double THROW = 0.95;
    public static final double MIN_LIFT = 5.0;
    public static final double MAX_LIFT = 64.0;

    public static final int FRAGMENTS = 30;
    public static final double AXIS_HEIGHT = 44.0;
    public static final double AXIS_TILT = 0.32;
    public static final double ORBIT = 5.340707511102648;
    public static final double SPIN_RATE = 0.053407075111026485;
    public static final double SPIN_SPEED = 0.55;
    /**
     * 243 blocks, so the shock ring ends outside the affected radius.
     */
    public static final double SHOCK_RADIUS = RADIUS * 1.35;
    public static final double SHOCK_PUSH = 1.5;
    public static final double SHOCK_LIFT = 0.55;

    private GravityInversionRules() {
    }

    /**
     * Pulses fall on ages 80, 90, and so on up to 290, giving 22 pulses in total; age 300 is
     * collapse and is excluded.
     */
    public static boolean damagePulse(long age) {
        return age >= ASCENSION && age < COLLAPSE && (age - ASCENSION) % DAMAGE_INTERVAL == 0L;
    }

    public static boolean contains(BlockTarget center, double x, double y, double z) {
        // Offsets are measured from the block's centre, which is why 0.5 is added.
        double dx = x - (center.getX() + 0.5);
        double dz = z - (center.getZ() + 0.5);
        return dx * dx + dz * dz <= RADIUS * RADIUS
                && y >= center.getY() - FLOOR && y <= center.getY() + CEILING;
    }

    public static double smooth(double value) {
        // Smoothstep on the clamped input: 0, 0.5 and 1 map to themselves, both ends are flat, and
        // inputs out of range saturate.
        double x = clamp(value, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    public static double unit(long seed, int index) {
        return KineticRainRules.unit(seed, index);
    }

    public static double lift(double age) {
        // The value is 0 at age 80 and rises to 1 at age 140.
        return smooth((age - ASCENSION) / 60.0);
    }

    /** Random pole crossings; the vertical component alternates between up and down. */
    public static double[] gravity(long seed, int index) {
        // A negative index means no flip has happened yet, so the direction is straight up; drive
        // uses this as the starting direction of the first flip.
        if (index < 0) {
            return new double[]{0.0, 1.0, 0.0};
        }
        // The heading starts at a seeded angle, and each later flip turns it by a further 0.6π to
        // 1.4π, so consecutive headings differ by at least 108 degrees.
        double turn = unit(seed, 10) * Math.PI * 2.0;
        for (int i = 1; i <= index; i++) {
            turn += Math.PI * (0.6 + 0.8 * unit(seed, 10 + i));
        }
        // Even indices lean upward with a vertical part of 0.42 to 0.62, and odd indices lean
        // downward at -0.3 to -0.45.
        double up = index % 2 == 0
                ? 0.42 + 0.2 * unit(seed, 30 + index)
                : -0.3 - 0.15 * unit(seed, 30 + index);
        // The horizontal part is sized so the returned vector has unit length.
        double horizontal = Math.sqrt(1.0 - up * up);
        return new double[]{
                horizontal * Math.cos(turn), up, horizontal * Math.sin(turn)
        };
    }

    /** Distinct hover height per source. */
    public static double hover(int source) {
        // The result lies between 14 and 38 blocks; the source id is scrambled by a multiplication
        // before it is used as the seed.
        return 14.0 + 24.0 * unit(source * 0x2545f4914f6cdd1dL, 7);
    }

    public static int flip(double age) {
        // Returns -1 outside the rotation phase, and otherwise the index of the 25-tick slot. For
        // example, age 260 gives (260 - 200) / 25 = 2.4, which is flip 2.
        if (age < ROTATION || age >= COLLAPSE) {
            return -1;
        }
        return Math.min(FLIPS - 1, (int) ((age - ROTATION) / FLIP));
    }

    /** Returns the visual velocity to add with absolute position, or null to keep terrain untouched. */
    public static double[] drive(long effectSeed, double age, double x, double y, double z,
                                 int source, boolean loose) {
        // There is no motion before age 0 or from impact onward; in those cases the terrain is
        // left as it is.
        if (age < FAILURE || age >= IMPACT) {
            return null;
        }
        if (age < ASCENSION) {
            // Before ascension only loose sources move. The ramp is 0 until age 20 and full at
            // 70, giving an upward speed of 0.04 to 0.14.
            if (!loose) {
                return null;
            }
            double ramp = smooth((age - 20.0) / 50.0);
            return ramp <= 0.0 ? null : new double[]{0.0, 0.04 + 0.1 * ramp, 0.0};
        }
        // Spin turns about the vertical line through x = 0, z = 0, so x and z are read as offsets
        // from that axis.
        double distance = Math.sqrt(x * x + z * z);
        if (age < ROTATION) {
            // Loose sources get the full ramp at once, while the others follow lift.
            double ramp = Math.max(loose ? 1.0 : 0.0, lift(age));
            // Vertical speed acts as a spring toward the source's hover height: 0.05 per block of
            // gap, clamped to -0.25 through 0.42, plus a small sine bob. Both parts scale with
            // ramp.
            double vertical = clamp((hover(source) - y) * 0.05, -0.25, 0.42)
                    * ramp + Math.sin(age * 0.15 + source) * 0.03 * ramp;
            // Tangential speed grows with distance up to SPIN_SPEED, which is reached near 10.3
            // blocks. It stays at 10% until age 140 and then eases to full strength by age 200.
            // Dividing by distance lets -z and x serve as the unit tangent multiplied by that
            // speed.
            double spin = distance < 1.0 ? 0.0
                    : Math.min(SPIN_SPEED, SPIN_RATE * distance)
                    * (0.1 + 0.9 * smooth((age - (ASCENSION + 60.0)) / 60.0))
                    * ramp / distance;
            // The vector (-z, x) is perpendicular to (x, z), so this adds rotation without any
            // radial drift.
            return new double[]{-z * spin, vertical, x * spin};
        }
        if (age < COLLAPSE) {
            int index = flip(age);
            // Ticks into the current flip, from 0 to 25.
            double local = age - ROTATION - index * (double) FLIP;
            // For flip 0 the previous direction is gravity(-1), which is straight up.
            double[] from = gravity(effectSeed, index - 1);
            double[] to = gravity(effectSeed, index);
            // The old direction blends into the new one over the first 4 ticks; for example, local
            // 2 gives a bend of 0.5.
            double bend = smooth(local / FLIP_BLEND);
            // Throw speed decays across each flip, from 0.95 at its start to 0.5225 at its end.
            double speed = THROW * (1.0 - 0.45 * local / FLIP);
            double vx = (from[0] + (to[0] - from[0]) * bend) * speed;
            double vy = (from[1] + (to[1] - from[1]) * bend) * speed;
            double vz = (from[2] + (to[2] - from[2]) * bend) * speed;
            // Keep the height within the lift band.
            if (y < MIN_LIFT) {
                // Below height 5 a source is pushed up by at least 0.2 per block short, so y 0
                // gets at least 1.0. Above height 64 it is held down in the same way.
                vy = Math.max(vy, (MIN_LIFT - y) * 0.2);
            }
            if (y > MAX_LIFT) {
                vy = Math.min(vy, (MAX_LIFT - y) * 0.2);
            }
            // The same spin as during ascension, but at full strength with no ramp.
            double spin = distance < 1.0 ? 0.0 : Math.min(SPIN_SPEED, SPIN_RATE * distance) / distance;
            vx -= z * spin;
            vz += x * spin;
            // Beyond 166 blocks from the axis, a radial pull of 0.08 per block over the limit
            // draws sources back toward the inside. For example, at 176 blocks the inward pull is
            // 0.8.
            double outside = distance - (RADIUS - 14.0);
            if (outside > 0.0) {
                vx -= x / distance * outside * 0.08;
                vz -= z / distance * outside * 0.08;
            }
            return new double[]{vx, vy, vz};
        }
        if (age < SLAM) {
            // Collapse is a near-still pause of 6 ticks before the slam.
            return new double[]{0.0, 0.01, 0.0};
        }
        // During the slam the speed is set so the source would reach about y = -1 by impact, but
        // it never drops below 2.2 per tick. For example, y 40 at age 310 gives 41 / 6 ≈ 6.8
        // downward. The max with 1 stops fractional ages within a tick of impact from dividing by
        // less than 1.
        return new double[]{0.0, -Math.max(2.2, (y + 1.0) / Math.max(1.0, IMPACT - age)), 0.0};
    }

    /** Shock ring radius, expanding beyond RADIUS after impact. */
    public static double shock(double age) {
        // Zero up to impact, then an ease-out cubic over 50 ticks up to SHOCK_RADIUS. For example,
        // 25 ticks after impact gives 243 × 0.875 ≈ 212.6; after 50 ticks the radius holds at 243.
        if (age <= IMPACT) {
            return 0.0;
        }
        double local = Math.min(1.0, (age - IMPACT) / 50.0);
        return SHOCK_RADIUS * (1.0 - Math.pow(1.0 - local, 3.0));
    }

    public static double orbit(double age) {
        // Returns an angle in radians: ORBIT eased over the rotation phase, plus 0.22 for each
        // flip after the first, each eased in over 6 ticks from its start. From collapse on, the
        // value stays frozen at ORBIT + 0.66.
        if (age <= ROTATION) {
            return 0.0;
        }
        double capped = Math.min(age, COLLAPSE);
        double local = capped - ROTATION;
        double flips = 0.0;
        for (int i = 1; i <= flip(Math.min(age, COLLAPSE - 1.0)); i++) {
            flips += smooth((local - i * (double) FLIP) / 6.0) * 0.22;
        }
        return ORBIT * smooth(local / (COLLAPSE - ROTATION)) + flips;
    }

    /** Tilted spin axis used by the orbit cluster. */
    public static double[] axis(long effectSeed) {
        // A unit vector tilted AXIS_TILT radians from vertical toward a seeded horizontal
        // direction.
        double horizontal = unit(effectSeed, 4) * Math.PI * 2.0;
        return new double[]{
                Math.cos(horizontal) * Math.sin(AXIS_TILT), Math.cos(AXIS_TILT),
                Math.sin(horizontal) * Math.sin(AXIS_TILT)
        };
    }

    public static double[] anchor(long effectSeed, int fragment) {
        // Each fragment owns keys 200 + 8f through 206 + 8f, so fragments draw independent values.
        // Within that block, offsets 0 to 2 are used here, 3 is hover, 4 is tear, 5 is spin and 6
        // is yaw.
        int index = 200 + fragment * 8;
        double angle = unit(effectSeed, index) * Math.PI * 2.0;
        // Distance from the axis ranges from 24 to 160, and the square root spreads fragments
        // evenly by area instead of crowding the centre. Size ranges from 5 to 18, and squaring
        // favours small pieces.
        double distance = 24.0
                + Math.sqrt(unit(effectSeed, index + 1)) * 136.0;
        double size = 5.0 + Math.pow(unit(effectSeed, index + 2), 2.0) * 13.0;
        // Returns the x offset, the z offset and the size.
        return new double[]{Math.cos(angle) * distance, Math.sin(angle) * distance, size};
    }

    /** Staggered per-fragment tear time. */
    public static double tear(long effectSeed, int fragment) {
        // Tear times fall between age 80 and 150.
        return ASCENSION + unit(effectSeed, 204 + fragment * 8) * 70.0;
    }

    public static double[] fragment(long effectSeed, int fragment, double age, double groundY) {
        double[] anchor = anchor(effectSeed, fragment);
        double size = anchor[2];
        double tear = tear(effectSeed, fragment);
        // Hover height is 22 to 68. emerge eases from 0 to 1 over the 55 ticks after the tear,
        // lifting the piece from just below groundY.
        double hover = 22.0 + unit(effectSeed, 203 + fragment * 8) * 46.0;
        double emerge = smooth((age - tear) / 55.0);
        double x = anchor[0];
        double z = anchor[1];
        double y = groundY - 0.3 + (hover - groundY + 0.3) * emerge
                + Math.sin(age * 0.05 + fragment) * 1.2 * emerge;
        // Slow continuous yaw spin once torn loose.
        double spin = (unit(effectSeed, 205 + fragment * 8) - 0.5) * 0.07 * 0.5;
        // The spin rate is at most ±0.0175 radians per tick, and it only accumulates after the
        // tear.
        double yaw = unit(effectSeed, 206 + fragment * 8) * Math.PI * 2.0
                + Math.max(0.0, age - tear) * spin;
        double pitch = Math.sin(age * 0.03 + fragment * 1.7) * 0.18 * emerge;

        // orbit holds its value from collapse onward, so the cluster stops turning once rotation
        // ends.
        double theta = orbit(Math.min(age, SLAM));
        if (theta != 0.0) {
            double[] k = axis(effectSeed);
            double px = x;
            // Rotates the point by theta about axis k through (0, AXIS_HEIGHT, 0) using Rodrigues'
            // formula. The cross product k × p supplies the sin terms, and the projection onto k
            // supplies the (1 - cos) terms.
            double py = y - AXIS_HEIGHT;
            double pz = z;
            double cos = Math.cos(theta);
            double sin = Math.sin(theta);
            double dot = k[0] * px + k[1] * py + k[2] * pz;
            x = px * cos + (k[1] * pz - k[2] * py) * sin + k[0] * dot * (1.0 - cos);
            y = AXIS_HEIGHT + py * cos + (k[2] * px - k[0] * pz) * sin + k[1] * dot * (1.0 - cos);
            z = pz * cos + (k[0] * py - k[1] * px) * sin + k[2] * dot * (1.0 - cos);
            // Keep the rotated fragment above a minimum height.
            y = Math.max(y, 6.0 + size * 0.5);
            // Secondary roll while orbiting.
            pitch += Math.sin(theta + fragment) * 0.35;
        }
        double alpha = 1.0;
        // During collapse, pieces only tremble. From the slam they sink quadratically over 10
        // ticks until 35% of their size is below groundY, and their pitch levels out.
        if (age >= COLLAPSE && age < SLAM) {
            y += Math.sin(age * 3.1 + fragment) * 0.15;
        } else if (age >= SLAM) {
            double local = Math.min(1.0, (age - SLAM) / 10.0);
            y += (groundY - size * 0.35 - y) * local * local;
            pitch *= 1.0 - local;
            if (age > IMPACT) {
                // After impact they keep sinking at 0.04 per tick.
                y -= (age - IMPACT) * 0.04;
            }
            // Opacity fades from 1 at age 336 to 0 at age 374, before END at 380.
            alpha = 1.0 - smooth((age - (IMPACT + 20.0)) / 38.0);
        }
        // The pose holds the x and z offsets, height, yaw, pitch and opacity.
        return new double[]{x, y, z, yaw, pitch, alpha};
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }
}
