/*
 * Turns the age of a supernova sequence into the numbers the client renderer draws with: fade
 * envelopes, radii for the star, shells, fragments and sparks, surface noise, camera poses and
 * blended colours. Most envelopes are a rising ramp times one minus a later falling ramp, both
 * passed through smooth, so each value follows the phase marks in SupernovaTiming. Per-object
 * variation comes from random, a pure hash of a seed and an index, so the same seed gives the same
 * fragments and sparks every frame with no stored state. The class holds no mutable state, so its
 * static methods can be called in any order.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.SupernovaPhysics;
import fr.brasabex.beyondthespace.api.SupernovaTiming;

final class SupernovaVisuals {
    /**
     * Height added to the space-shot camera positions and to the wide pose's look target, so the
     * star sits at this Y.
     */
    static final double STAR_Y = 640.0D;
    /**
     * Convection frame count; CONVECTION_COLUMNS times CONVECTION_ROWS (4 × 4) equals it.
     */
    static final int CONVECTION_FRAMES = 16;
    static final int CONVECTION_COLUMNS = 4;
    static final int CONVECTION_ROWS = 4;
    static final double IMPACT_NEGATIVE = 1.2D;

    private SupernovaVisuals() {
    }

    /**
     * Delegates to RailgunCameraPath so both cinematics ease with the same curve.
     */
    static double smooth(double value) {
        return RailgunCameraPath.smooth(value);
    }

    /**
     * Unclamped linear interpolation: mix(2, 6, 0.25) = 3, and a value outside 0..1 extrapolates.
     */
    static double mix(double from, double to, double value) {
        return from + (to - from) * value;
    }

    /**
     * heat(290) passes (290 − 260) / 60 = 0.5 to smooth.
     */
    static double heat(double age) {
        return smooth((age - 260.0D) / 60.0D);
    }

    /**
     * Wobbles the envelope radius by ±0.4 % on a slow sine, so the star breathes instead of
     * keeping a fixed size.
     */
    static double starRadius(double age) {
        return SupernovaPhysics.ENVELOPE_RADIUS * (1.0D + 0.004D * Math.sin(age * 0.036D));
    }

    /**
     * Fades in from age 42 over 18 units and fades out within 4 units after detonation.
     */
    static double starAlpha(double age) {
        return smooth((age - 42.0D) / 18.0D) * (1.0D - smooth((age - SupernovaTiming.DETONATE) / 4.0D));
    }

    static double cutaway(double age) {
        return smooth((age - SupernovaTiming.COLLAPSE) / 18.0D) * (1.0D - smooth((age - 294.0D) / 18.0D));
    }

    /**
     * Steps one frame every 6 age units; floorMod keeps the result in 0..15 even for negative age:
     * age 100 gives floor(16.67) = 16, so frame 0, and age −1 gives −1, so frame 15.
     */
    static int convectionFrame(double age) {
        return Math.floorMod((int) Math.floor(age / 6.0D), CONVECTION_FRAMES);
    }

    /**
     * Uses the fractional part of age / 6, the progress through the current frame, so the next
     * frame can be cross-faded in; age 100 gives smooth(0.667).
     */
    static double convectionBlend(double age) {
        return smooth(age / 6.0D - Math.floor(age / 6.0D));
    }

    /**
     * Two multiplied sines plus a finer third give at most 0.011 of displacement, drifting slowly
     * with age.
     */
    static double surfaceDisplacement(double x, double y, double z, double age) {
        return 0.008D * Math.sin(x * 13.0D + y * 5.0D + age * 0.045D)
                * Math.sin(y * 11.0D - z * 7.0D - age * 0.033D)
                + 0.003D * Math.sin(z * 19.0D + x * 8.0D + age * 0.021D);
    }

    static double radiationAlpha(double age) {
        return smooth((age - SupernovaTiming.DETONATE) / 2.0D) * (1.0D - smooth((age - 420.0D) / 20.0D));
    }

    static double ejectaRadius(double age) {
        return SupernovaPhysics.ejectaRadius(age);
    }

    static double ejectaAlpha(double age) {
        return smooth((age - SupernovaTiming.DETONATE) / 3.0D) * (1.0D - smooth((age - 560.0D) / 80.0D));
    }

    /**
     * Shares the phase key 3100 + layer and the broad wave with ejectaDisplacement, so dense
     * patches line up with that layer's bulges; the second factor's argument is 0 at broad = −0.6
     * and reaches 1 at broad = −0.25.
     */
    static double ejectaDensity(double x, double y, double z, double age, long seed, int layer) {
        double phase = random(seed, 3100 + layer) * Math.PI * 2.0D;
        double broad = Math.sin(x * 4.7D + y * 2.3D + phase) * Math.cos(y * 5.3D - z * 3.1D - phase * 0.7D);
        double fine = Math.sin(x * 18.0D - z * 7.0D + phase + age * 0.004D)
                * Math.sin(y * 15.0D + x * 6.0D - phase);
        return smooth((0.58D + broad * 0.32D + fine * 0.25D - 0.25D) / 0.6D) * smooth((broad + 0.6D) / 0.35D);
    }

    static double ejectaDisplacement(double x, double y, double z, long seed, int layer) {
        double phase = random(seed, 3100 + layer) * Math.PI * 2.0D;
        return 0.09D * Math.sin(x * 4.7D + y * 2.3D + phase) * Math.cos(y * 5.3D - z * 3.1D - phase * 0.7D)
                + 0.035D * Math.sin(x * 12.0D - z * 9.0D + phase) * Math.sin(y * 11.0D + x * 4.0D - phase);
    }

    /**
     * Moves from a near-uniform 0.98 to a per-layer scale of 0.66 + 0.19·layer over 24 units after
     * detonation, raising the displacement up to 2.5× and adding curl as it unfolds; the curl
     * phase uses key 3400 + layer, not the density key.
     */
    static double ejectaScale(double x, double y, double z, double age, long seed, int layer) {
        double unfold = smooth((age - SupernovaTiming.DETONATE) / 24.0D);
        double phase = random(seed, 3400 + layer) * Math.PI * 2.0D;
        double curl = Math.sin(x * 9.0D + z * 5.0D + phase + age * 0.047D)
                * Math.sin(y * 8.0D - z * 4.0D - phase - age * 0.031D);
        return mix(0.98D, 0.66D + layer * 0.19D, unfold)
                * (1.0D + ejectaDisplacement(x, y, z, seed, layer) * (1.0D + unfold * 1.5D) + curl * unfold * 0.1D);
    }

    /**
     * Each layer starts 4 units after the one below it and fades over 24 + 9·layer units, so
     * higher layers last longer.
     */
    static double shockAlpha(double age, int layer) {
        double t = age - SupernovaTiming.DETONATE - layer * 4.0D;
        return smooth(t / 1.2D) * (1.0D - smooth(t / (24.0D + layer * 9.0D)));
    }

    /**
     * The growth term 0.36 − 0.09·layer shrinks per layer, so layer 2 tops out at 0.94 + 0.18 =
     * 1.12 times the ejecta radius once smooth reaches 1; the result never exceeds 96 % of the
     * radiation radius.
     */
    static double shockRadius(double age, int layer) {
        double t = Math.max(0.0D, age - SupernovaTiming.DETONATE - layer * 4.0D);
        return Math.min(SupernovaPhysics.radiationRadius(age) * 0.96D,
                ejectaRadius(age) * (0.94D + smooth(t / 20.0D) * (0.36D - layer * 0.09D)));
    }

    /**
     * Each fragment waits up to 7 units (key 4100 + index), then moves from 0.96 towards its own
     * factor in 0.82..1.62 (key 4300 + index) times the ejecta radius, capped at 84 % of the
     * radiation radius.
     */
    static double fragmentRadius(double age, long seed, int index) {
        double t = Math.max(0.0D, age - SupernovaTiming.DETONATE - random(seed, 4100 + index) * 7.0D);
        double velocity = 0.82D + random(seed, 4300 + index) * 0.80D;
        return Math.min(SupernovaPhysics.radiationRadius(age) * 0.84D,
                ejectaRadius(age) * mix(0.96D, velocity, smooth(t / 22.0D)));
    }

    /**
     * Reuses key 4100 + index, so the fragment fades in exactly when it starts to move.
     */
    static double fragmentAlpha(double age, long seed, int index) {
        double t = age - SupernovaTiming.DETONATE - random(seed, 4100 + index) * 7.0D;
        return smooth(t / 3.0D) * (1.0D - smooth((age - 540.0D) / 100.0D));
    }

    static double breakout(double age) {
        return smooth((age - 308.0D) / 10.0D) * (1.0D - smooth((age - SupernovaTiming.DETONATE) / 8.0D));
    }

    /**
     * Zero before detonation; the falling ramp starts 1.9 units after it and lasts 0.7.
     */
    static double impactFrame(double age) {
        return age < SupernovaTiming.DETONATE ? 0.0D : 1.0D - smooth((age - SupernovaTiming.DETONATE - 1.9D) / 0.7D);
    }

    /**
     * Window of IMPACT_NEGATIVE (1.2) units from detonation, inclusive at the start and exclusive
     * at the end.
     */
    static boolean impactNegative(double age) {
        return age >= SupernovaTiming.DETONATE && age < SupernovaTiming.DETONATE + IMPACT_NEGATIVE;
    }

    /**
     * Builds from the soundtrack's INHALE mark over 13 units and drops within half a unit of
     * detonation.
     */
    static double inhale(double age) {
        return smooth((age - SupernovaSoundtrack.INHALE) / 13.0D) * (1.0D - smooth((age - SupernovaTiming.DETONATE) / 0.5D));
    }

    /**
     * Takes the larger of a gather build-up capped at 0.45 and a full-strength recoil that starts
     * at 322.6 and fades over 20 units.
     */
    static double focusLines(double age) {
        double gather = 0.45D * smooth((age - 309.0D) / 9.0D) * (1.0D - smooth((age - 318.4D) / 0.6D));
        double recoil = smooth((age - 322.6D) / 0.4D) * (1.0D - smooth((age - 324.0D) / 20.0D));
        return Math.max(gather, recoil);
    }

    static double lensStreak(double age) {
        return smooth((age - SupernovaTiming.DETONATE - 2.6D) / 1.2D)
                * (1.0D - smooth((age - 324.0D) / 34.0D));
    }

    /**
     * The film variant starts at 321 and fades over 44 units; the other starts at IMPACT and fades
     * over 30.
     */
    static double rays(double age, boolean film) {
        double start = film ? 321.0D : SupernovaTiming.IMPACT;
        return smooth((age - start) / 3.0D)
                * (1.0D - smooth((age - start - 6.0D) / (film ? 44.0D : 30.0D)));
    }

    static double coreFlash(double age) {
        return smooth((age - 319.6D) / 0.4D) * (1.0D - smooth((age - SupernovaTiming.DETONATE) / 16.0D));
    }

    static double letterbox(double age) {
        return smooth((age - 300.0D) / 18.0D) * (1.0D - smooth((age - SupernovaTiming.DETONATE) / 1.5D));
    }

    static double vignette(double age) {
        // Nonzero only during the space shot, with a floor of 0.32 that the inhale raises, capped
        // at 1.
        return isSpaceShot(age) ? Math.min(1.0D, 0.32D + inhale(age) * 0.6D) : 0.0D;
    }

    /**
     * Same scheme as fragmentRadius with keys 8100 and 8300: a start delay of up to 3 units, a
     * factor in 1.05..1.90 and a cap at 90 % of the radiation radius.
     */
    static double sparkRadius(double age, long seed, int index) {
        double t = Math.max(0.0D, age - SupernovaTiming.DETONATE - random(seed, 8100 + index) * 3.0D);
        double velocity = 1.05D + random(seed, 8300 + index) * 0.85D;
        return Math.min(SupernovaPhysics.radiationRadius(age) * 0.90D,
                ejectaRadius(age) * mix(0.9D, velocity, smooth(t / 14.0D)));
    }

    /**
     * Each spark holds for 20 plus up to 60 random units (key 8500 + index) after its own start,
     * then fades over 30.
     */
    static double sparkAlpha(double age, long seed, int index) {
        double t = age - SupernovaTiming.DETONATE - random(seed, 8100 + index) * 3.0D;
        return smooth(t / 1.5D)
                * (1.0D - smooth((t - 20.0D - random(seed, 8500 + index) * 60.0D) / 30.0D));
    }

    /**
     * Fades in over 6 units from start and begins fading out 44 units later.
     */
    static double card(double age, double start) {
        return smooth((age - start) / 6.0D) * (1.0D - smooth((age - start - 44.0D) / 10.0D));
    }

    static double impactBlackout(double age) {
        return smooth((age - 318.5D) / 0.8D) * (1.0D - smooth((age - SupernovaTiming.DETONATE) / 0.6D));
    }

    static double irradiation(double age) {
        return smooth((age - SupernovaTiming.IMPACT) / 6.0D) * (1.0D - smooth((age - SupernovaTiming.AFTERMATH) / 32.0D));
    }

    static double atmosphere(double age) {
        return smooth((age - SupernovaTiming.AFTERMATH) / 12.0D) * (1.0D - smooth((age - 550.0D) / 90.0D));
    }

    /**
     * Sum of four pulses, a sharp one and a long one at both detonation and impact; the weights
     * add up to 1.92 and the sum is not clamped.
     */
    static double flash(double age) {
        return pulse(age, SupernovaTiming.DETONATE, 2.0D) * 0.76D
                + pulse(age, SupernovaTiming.DETONATE, 15.0D) * 0.18D
                + pulse(age, SupernovaTiming.IMPACT, 2.5D) * 0.78D
                + pulse(age, SupernovaTiming.IMPACT, 14.0D) * 0.20D;
    }

    /**
     * Zero before start, then one minus a ramp that runs over duration.
     */
    private static double pulse(double age, double start, double duration) {
        return age < start ? 0.0D : 1.0D - smooth((age - start) / duration);
    }

    static double darkness(double age) {
        return smooth((age - 34.0D) / 26.0D) * (1.0D - smooth((age - SupernovaTiming.AFTERMATH) / 130.0D));
    }

    static double exposure(double age) {
        return 0.60D * smooth((age - SupernovaTiming.WORLD_RETURN) / 16.0D) * (1.0D - smooth((age - SupernovaTiming.AFTERMATH) / 60.0D));
    }

    /**
     * True from STAR up to but not including WORLD_RETURN.
     */
    static boolean isSpaceShot(double age) {
        return age >= SupernovaTiming.STAR && age < SupernovaTiming.WORLD_RETURN;
    }

    /**
     * A triangle 7 units wide on each side of both cuts: at STAR + 3.5 the entrance term is 0.5,
     * giving smooth(0.5), and far from both cuts the input is 0.
     */
    static double transition(double age) {
        double entrance = Math.max(0.0D, 1.0D - Math.abs(age - SupernovaTiming.STAR) / 7.0D);
        double exit = Math.max(0.0D, 1.0D - Math.abs(age - SupernovaTiming.WORLD_RETURN) / 7.0D);
        return smooth(Math.max(entrance, exit));
    }

    /**
     * Builds a close orbit pose that settles after STAR and reframes around 150, and a wide pose
     * that pulls back from 365 to 1220 after 304, then blends them with
     * RailgunCameraPath.blendPoses on (age − 304) / 28. Pose arguments are position, look target,
     * roll and field of view, as the copy at the end shows.
     */
    static RailgunCameraPath.Pose spaceCamera(double age) {
        double settle = smooth((age - SupernovaTiming.STAR) / 30.0D);
        double reframe = smooth((age - 150.0D) / 30.0D);
        double angle = mix(mix(0.88D, 1.05D, settle), 1.18D, reframe);
        double radius = mix(mix(345.0D, 305.0D, settle), 300.0D, reframe);
        RailgunCameraPath.Pose close = new RailgunCameraPath.Pose(
                Math.cos(angle) * radius,
                STAR_Y + mix(mix(240.0D, 210.0D, settle), 180.0D, reframe),
                Math.sin(angle) * radius,
                0.0D,
                634.0D,
                0.0D,
                mix(-3.0D, 0.0D, settle),
                mix(mix(57.0D, 52.0D, settle), 50.0D, reframe)
        );
        double pullback = smooth((age - 304.0D) / 78.0D);
        double wideRadius = mix(365.0D, 1220.0D, pullback);
        double kick = pulse(age, SupernovaTiming.DETONATE, 9.0D);
        double punch = pulse(age, SupernovaTiming.DETONATE, 16.0D);
        // The shake amplitude switches on only from 321.2, although its pulse is timed from
        // detonation.
        double jolt = pulse(age, SupernovaTiming.DETONATE, 30.0D) * (age >= 321.2D ? 1 : 0);
        double shake = age - SupernovaTiming.DETONATE;
        RailgunCameraPath.Pose wide = new RailgunCameraPath.Pose(
                Math.cos(1.18D) * wideRadius,
                STAR_Y + mix(135.0D, 350.0D, pullback),
                Math.sin(1.18D) * wideRadius,
                Math.sin(shake * 2.9D) * jolt * 11.0D,
                STAR_Y + Math.sin(shake * 3.7D + 1.0D) * jolt * 8.0D,
                Math.cos(shake * 2.3D) * jolt * 11.0D,
                Math.sin(shake * 1.7D) * kick * 2.6D,
                66.0D + punch * 12.0D
        );
        RailgunCameraPath.Pose blended = RailgunCameraPath.blendPoses(close, wide, (age - 304.0D) / 28.0D);
        double squeeze = inhale(age) * 12.0D;
        // Returns the blended pose as it is when there is no inhale, so no copy is built.
        if (squeeze <= 0.0D) {
            return blended;
        }
        // The inhale narrows the field of view by up to 12.
        return new RailgunCameraPath.Pose(blended.x, blended.y, blended.z,
                blended.targetX, blended.targetY, blended.targetZ, blended.roll, blended.fov - squeeze);
    }

    /**
     * Ground-level pose at the given offset: the height never drops below minimumY, a shake of up
     * to 0.4 decays over 30 units after AFTERMATH, and within 125 units of the origin the camera
     * settles to look at height 10 with a field of view of 55.
     */
    static RailgunCameraPath.Pose groundCamera(double age, double offsetX, double offsetZ, double minimumY) {
        double impact = Math.max(0.0D, age - SupernovaTiming.AFTERMATH);
        double look = mix(600.0D, 24.0D, smooth((age - 435.0D) / 80.0D));
        boolean limitedTerrain = Math.hypot(offsetX, offsetZ) < 125.0D;
        double settle = limitedTerrain ? smooth((age - 500.0D) / 70.0D) : 0.0D;
        double height = Math.max(minimumY, mix(12.0D, 8.0D, smooth((age - SupernovaTiming.AFTERMATH) / 100.0D)));
        double shake = age < SupernovaTiming.AFTERMATH ? 0.0D : (1.0D - smooth(impact / 30.0D)) * 0.4D;
        double pressure = pulse(age, SupernovaTiming.AFTERMATH, 18.0D);
        double lens = mix(69.0D, 55.0D, settle) + pressure * 4.0D;
        return new RailgunCameraPath.Pose(
                offsetX + Math.sin(age * 2.1D) * shake,
                height + Math.sin(age * 2.7D) * shake,
                offsetZ,
                0.0D,
                mix(look, 10.0D, settle),
                0.0D,
                Math.sin(age * 1.9D) * (shake + pressure * 0.8D),
                lens
        );
    }

    /**
     * Pure hash of seed and index: offsets the seed by index times a constant, applies three
     * xor-shift and multiply rounds, then scales the top 53 bits into [0, 1); the same inputs
     * always give the same value.
     */
    static double random(long seed, int index) {
        long value = seed + index * -7046029254386353131L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value = value ^ (value >>> 31);
        return (value >>> 11) * (1.0D / (1L << 53));
    }

    /**
     * Clamps amount to 0..1 and interpolates each 8-bit RGB channel, truncating, and drops the
     * alpha bits: warm 0x000000, hot 0xFF0000 and amount 0.5 give r = (int) 127.5 = 127, so
     * 0x7F0000.
     */
    static int color(int warm, int hot, double amount) {
        double t = Math.max(0.0D, Math.min(1.0D, amount));
        int r = (int) mix((warm >> 16) & 0xFF, (hot >> 16) & 0xFF, t);
        int g = (int) mix((warm >> 8) & 0xFF, (hot >> 8) & 0xFF, t);
        int b = (int) mix(warm & 0xFF, hot & 0xFF, t);
        return (r << 16) | (g << 8) | b;
    }
}
