package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.LaunchState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/**
 * World-space rendering of a railgun launch: the ground beacons, the six mirrors, the cloud deck
 * of the launch film, the light cone and the ground caustics, all driven by
 * {@link RailgunVisualTiming}.
 */
final class RailgunScene {

    static final int GREEN = 0x4DFFA0;
    private static final int DEEP = 0x17C873;
    private static final int PALE = 0xB8FFD8;
    private static final int CORE = 0xF2FFF7;

    /** Number of cloud puffs in the deck. */
    private static final int PUFFS = 150;

    /** Segments of a full ring. */
    private static final int SEGMENTS = 64;

    private RailgunScene() {}

    /**
     * Draws the scene at time {@code age}.
     *
     * <p>{@code emission} swaps the mirrors for the emissive part of their model and skips the
     * cloud deck.
     */
    static void draw(LaunchState state, double x, double y, double z, double age,
                     boolean emission) {
        // The order matters because the cloud deck switches to ordinary alpha blending and then
        // restores additive blending (GL_SRC_ALPHA, GL_ONE), which the cone and caustics drawn
        // after it rely on.
        beacons(x, y, z, age);
        mirrors(x, y, z, age, emission);
        if (!emission && localFilm(state)) {
            // The cloud deck is only drawn while the cinema of this launch is open.
            cloudDeck(x, z, age);
        }
        cone(x, y, z, age);
        caustics(x, y, z, age);
    }

    /** Whether the screen currently open is the cinema of this launch. */
    private static boolean localFilm(LaunchState state) {
        // Only a cinema whose launch id matches draws the deck, so another launch's film never
        // shows this deck.
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71462_r instanceof RailgunCinema
                && ((RailgunCinema) mc.field_71462_r).matches(state.getLaunchId());
    }

    /** Ground level under a block column, as seen by the player; fallback when not loaded yet. */
    static double surface(double x, double z, double fallback) {
        Minecraft mc = Minecraft.func_71410_x();
        // Math.floor before the cast maps negative coordinates to the right block: -0.5 gives -1,
        // not 0.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Shifting by 4 gives the chunk of the column, also for negatives (-1 >> 4 is -1); a null
        // chunk returns the fallback.
        if (mc.field_71441_e.func_72863_F().func_186026_b(bx >> 4, bz >> 4) == null) {
            return fallback;
        }
        // Lifted slightly off the blocks to avoid z-fighting with the terrain.
        return mc.field_71441_e.func_189649_b(bx, bz) + 0.05;
    }

    /**
     * Ground beacons under each mirror: a beam rises from the ground as the tracing reaches the
     * mirror, topped by a glow and linked to the mirror above by a thin beam.
     */
    private static void beacons(double x, double y, double z, double age) {
        double radius = RailgunVisualTiming.RADIUS;
        for (int i = 0; i < RailgunVisualTiming.MIRRORS; i++) {
            float visibility = (float) RailgunVisualTiming.beacon(i, age);
            if (visibility <= 0) continue;
            double a = RailgunVisualTiming.mirrorAngle(i);
            double px = x + Math.cos(a) * radius, pz = z + Math.sin(a) * radius;
            double ground = surface(px, pz, y);
            // The beam grows from 4 to 24 blocks above the ground; at visibility 0.5 its top is 14
            // blocks up.
            double top = ground + 4 + 20 * visibility;
            RailgunCinema.beam(px, ground, pz, px, top, pz, 0.45, GREEN,
                    PALE, CORE, 0.9F * visibility);
            EffectMesh.billboard(px, top, pz, 3 + 2 * visibility, GREEN,
                    0.8F * visibility);
            // Link from the beacon up to its mirror, brightening with the mirror's glint.
            float link = visibility * (float) Math.min(1, RailgunVisualTiming.glint(i, age) + 0.25);
            RailgunCinema.beam(px, top, pz, px, y + RailgunVisualTiming.MIRROR_HEIGHT, pz,
                    0.12, GREEN, PALE,
                    CORE, 0.3F * link);
        }
    }

    /**
     * The six mirror models, each tilted about its bearing axis according to its slew, with a
     * glare halo and the lock flash drawn as a billboard below it.
     */
    private static void mirrors(double x, double y, double z, double age, boolean emission) {
        double radius = RailgunVisualTiming.RADIUS, top = y + RailgunVisualTiming.MIRROR_HEIGHT;
        for (int i = 0; i < RailgunVisualTiming.MIRRORS; i++) {
            double a = RailgunVisualTiming.mirrorAngle(i);
            double mx = x + Math.cos(a) * radius, mz = z + Math.sin(a) * radius;
            double glare = RailgunVisualTiming.glare(i, age);
            // Each mirror's transforms are pushed and popped, so they never leak into the next
            // mirror or the billboards.
            GL11.glPushMatrix();
            GL11.glTranslated(mx, top, mz);
            // Stow/slew tilt around the bearing axis.
            GL11.glRotated(RailgunVisualTiming.tilt(i, age), -Math.sin(a), 0, Math.cos(a));
            // GL applies these to the model in reverse order (scale, yaw to the bearing, then
            // tilt), so the tilt axis above is in world space, horizontal and perpendicular to the
            // radius.
            GL11.glRotated(-Math.toDegrees(a), 0, 1, 0);
            GL11.glScaled(RailgunVisualTiming.MIRROR_SCALE,
                    RailgunVisualTiming.MIRROR_SCALE, RailgunVisualTiming.MIRROR_SCALE);
            if (emission) {
                OrbitalRailgunModel.emission(age, glare, i);
            } else {
                OrbitalRailgunModel.render(age, glare, i);
            }
            GL11.glPopMatrix();
            // The flash is drawn after the pop, so it is neither tilted nor scaled with the model.
            double flash = RailgunVisualTiming.lockFlash(i, age);
            EffectMesh.billboard(mx, top - 3, mz,
                    24 + 30 * glare + 60 * flash,
                    GREEN, (float) Math.min(1, 0.55 * glare + flash));
        }
    }

    // --- Environment ------------------------------------------------------

    /**
     * Cloud deck at cloud height: puffs on a golden-angle spiral, pushed outward as the hole
     * around the impact opens.
     */
    private static void cloudDeck(double x, double z, double age) {
        float veil = (float) RailgunVisualTiming.cloudDeck(age);
        if (veil <= 0) {
            return;
        }
        double reach = RailgunVisualTiming.cloudHole(age);
        double deck = Minecraft.func_71410_x().field_71441_e.field_73011_w.func_76571_f();
        // Puffs are drawn with ordinary alpha blending (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA), not
        // additively.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < PUFFS; i++) {
            // 2.39996323 is the golden angle in radians, so successive puffs never line up; the
            // whole spiral turns 0.0015 rad per tick.
            double angle = i * 2.39996323 + age * 0.0015;
            // The square root spreads puffs evenly over the area: r0 runs from about 30.5 for puff
            // 0 to about 331.5 for puff 149.
            double t = (i + 0.5) / PUFFS, r0 = 12 + 320 * Math.sqrt(t);
            // Inner puffs are pushed out by the hole.
            double r = r0 + reach * RailgunCameraPath.smooth(1 - r0 / 340.0);
            // Sizes cycle 26 to 54, and heights step 0 to 3.6 above the deck so overlapping puffs
            // do not sit in one plane.
            double size = 26 + (i % 5) * 7, puffY = deck + i % 7 * 0.6;
            // Puffs the hole has passed fade towards half alpha over the next 120 blocks of its
            // reach.
            double condense = (reach - r0) / 120.0;
            float alpha = veil * 0.8F * (float) (1 - 0.5 * RailgunCameraPath.smooth(condense));
            double px = x + Math.cos(angle) * r, pz = z + Math.sin(angle) * r;
            // Each puff is a disc fading from its opaque centre to a transparent edge.
            for (int k = 0; k < 16; k++) {
                // Sixteen wedges take every fourth of the 64 ring entries; d reaches 64, the
                // repeated closing entry.
                int c = k * 4, d = (k + 1) * 4;
                EffectMesh.vertex(buffer, px, puffY, pz, 0xF7FAFC, alpha);
                EffectMesh.vertex(buffer, px + RING_COS[c] * size, puffY, pz + RING_SIN[c] * size, 0xDCE4EC, 0);
                EffectMesh.vertex(buffer, px + RING_COS[d] * size, puffY, pz + RING_SIN[d] * size, 0xDCE4EC, 0);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
    }

    // --- The push -----------------------------------------------------------

    private static final double[] RING_COS = new double[65], RING_SIN = new double[65];

    static {
        // The tables hold SEGMENTS + 1 entries so that index i + 1 and the closing index 64 stay
        // valid; entry 64 repeats entry 0.
        for (int i = 0; i <= SEGMENTS; i++) {
            double angle = i * Math.PI * 2 / SEGMENTS;
            RING_COS[i] = Math.cos(angle);
            RING_SIN[i] = Math.sin(angle);
        }
    }

    /**
     * Band edges as fractions from the front (0) to the top (1), packed near the front; six bands.
     */
    private static final double[] SHELL_HEIGHTS = {0, 0.04, 0.12, 0.25, 0.45, 0.7, 1};

    /**
     * The light cone: three nested shells between the descending front and the mirror ring, the
     * beams from each mirror, the closing front ring, the central axis beam and the contact
     * flash.
     */
    private static void cone(double x, double y, double z, double age) {
        float veil = (float) RailgunVisualTiming.light(age);
        if (veil <= 0) return;
        double ringRadius = RailgunVisualTiming.RADIUS, mirrorHeight = RailgunVisualTiming.MIRROR_HEIGHT;
        double front = RailgunVisualTiming.front(age);
        double topRadius = ringRadius * RailgunVisualTiming.spread(age);
        // With the front at mirror height the radius is the ring radius; with the front on the
        // ground it is the spread footprint, 288 blocks before the focus (120 × 2.4).
        double frontRadius = RailgunCameraPath.mix(topRadius, ringRadius, front / mirrorHeight);
        double focus = RailgunVisualTiming.intensity(age);
        shell(x, y, z, front, mirrorHeight, frontRadius, ringRadius, DEEP, veil * 0.2F);
        shell(x, y, z, front, mirrorHeight, frontRadius * 0.62, ringRadius * 0.62, GREEN, veil * 0.08F);
        shell(x, y, z, front, mirrorHeight, frontRadius * 0.3, ringRadius * 0.3, PALE, veil * 0.06F);
        // One beam per mirror, from the front up to the mirror, thickening with the focus.
        for (int i = 0; i < RailgunVisualTiming.MIRRORS; i++) {
            double a = RailgunVisualTiming.mirrorAngle(i), c = Math.cos(a), s = Math.sin(a);
            RailgunCinema.beam(x + c * frontRadius, y + front, z + s * frontRadius,
                    x + c * ringRadius, y + mirrorHeight, z + s * ringRadius, 2 + 3 * focus, GREEN,
                    PALE, CORE,
                    veil * (float) RailgunVisualTiming.shaft(i, age));
        }
        // Ring at the front, fading out right after the focus.
        if (age < RailgunVisualTiming.FOCUSED - 57) {
            float edge = veil * (float) (1 - RailgunCameraPath.smooth(
                    (age - RailgunVisualTiming.FOCUS) / 3.0));
            EffectMesh.glowRing(x, y + front + 0.5, z, frontRadius, 2.5, PALE, edge);
        }
        // Central axis beam, growing with the focus.
        if (focus > 0) {
            RailgunCinema.beam(x, y, z, x, y + mirrorHeight, z, 1 + 5 * focus, GREEN,
                    PALE, CORE, veil * (float) focus);
        }
        // Contact flash at the ground, widening as it fades.
        float impact = (float) RailgunVisualTiming.contact(age);
        // The flash falls below 0.02 about 15.6 ticks after FOCUS, when it is about 138 wide.
        if (impact > 0.02F) {
            EffectMesh.billboard(x, y + 8, z,
                    60 + (age - RailgunVisualTiming.FOCUS) * 5, GREEN, impact);
        }
    }

    /**
     * A shell stretching from {@code frontY} to {@code top} between two radii, in bands whose
     * alpha fades towards the top.
     */
    private static void shell(double cx, double y, double cz, double frontY, double top,
                              double frontRadius, double topRadius, int color, float alpha) {
        // Nothing is drawn for zero alpha, or once the front has reached the top and the shell has
        // no height.
        if (alpha <= 0 || top <= frontY) return;
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int band = 0; band < SHELL_HEIGHTS.length - 1; band++) {
            double t0 = SHELL_HEIGHTS[band], t1 = SHELL_HEIGHTS[band + 1];
            double ay = RailgunCameraPath.mix(frontY, top, t0), by = RailgunCameraPath.mix(frontY, top, t1);
            double ar = RailgunCameraPath.mix(frontRadius, topRadius, t0);
            double br = RailgunCameraPath.mix(frontRadius, topRadius, t1);
            // Alpha runs from full at the front (t = 0) to 0.35 of it at the top (t = 1).
            float a0 = alpha * (float) (0.35 + 0.65 * (1 - t0) * (1 - t0));
            float a1 = alpha * (float) (0.35 + 0.65 * (1 - t1) * (1 - t1));
            for (int i = 0; i < SEGMENTS; i++) {
                EffectMesh.vertex(buffer, cx + RING_COS[i] * ar, y + ay, cz + RING_SIN[i] * ar, color, a0);
                EffectMesh.vertex(buffer, cx + RING_COS[i + 1] * ar, y + ay, cz + RING_SIN[i + 1] * ar, color, a0);
                EffectMesh.vertex(buffer, cx + RING_COS[i + 1] * br, y + by, cz + RING_SIN[i + 1] * br, color, a1);
                EffectMesh.vertex(buffer, cx + RING_COS[i] * br, y + by, cz + RING_SIN[i] * br, color, a1);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * The footprint: three rings on the ground, shrinking from the cone's footprint towards the
     * centre, starting at the focus.
     */
    private static void caustics(double x, double y, double z, double age) {
        // The rings start at the focus, even though the light is already on during the descent.
        if (age < RailgunVisualTiming.FOCUS) return;
        float veil = (float) RailgunVisualTiming.light(age);
        if (veil <= 0) return;
        double base = RailgunVisualTiming.RADIUS, focus = RailgunVisualTiming.intensity(age);
        double baseRadius = base * RailgunVisualTiming.spread(age);
        for (int k = 0; k < 3; k++) {
            double phase = RailgunVisualTiming.causticPhase(k, age);
            double radius = baseRadius * RailgunVisualTiming.causticRadius(phase);
            // sin(phase·π) is zero at phase 0 and 1, so each ring fades in as it appears and out
            // as it collapses.
            EffectMesh.glowRing(x, y + 0.6, z, radius, 1.2 + 2 * focus, PALE,
                    veil * 0.55F * (float) Math.sin(phase * Math.PI));
        }
    }

}
