/*
 * Renders the world-space effects of one launch, frame by frame, from nothing but the launch's age
 * in ticks and its seed. draw first checks the age window and fetches or builds a per-launch
 * Cache, then runs the passes in a fixed order. The debris cubes, textured fragments, hole disks,
 * entity marks and screen overlays run only outside the emission pass. Cache holds the target
 * centre, a lazily filled terrain height grid, the crack network, per-fragment ground heights and
 * meshes, so world queries are made once and reused on later frames. Positions come from
 * GravityInversionRules.unit draws taken with the seed and fixed integer keys, and each effect
 * keeps its draws in its own key range.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.GravityInversionRules;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IProjectile;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * World-space visuals of a gravity inversion: a crack network spreading from the target, debris and
 * torn ground fragments lifted around a tilted axis, gravity flips, the slam back down at 306 ticks
 * and the impact with its shock rings and dust from 316 ticks on.
 */
final class GravityInversionScene {

    /**
     * Colour of the thin bright core ribbon laid along each fissure segment.
     */
    private static final int CORE = 0xFFE4FA;
    /**
     * Tint passed to every smoke sprite in dust, both for the rolling ring and for the puffs
     * around holes.
     */
    private static final int DUST = 0x5C4B3C;
    /** Earth tones for the flying debris cubes. */
    private static final int[] EARTH = {0x6B4F36, 0x777777, 0x5E8A3A, 0x4A3A2C};
    /** Length of one crack segment. */
    private static final double STEP = 2.6;
    /** Spacing of the terrain height samples. */
    private static final double CELL = 6.0;
    /** Half-width of the sampled terrain grid around the target. */
    private static final double SPAN = GravityInversionRules.SHOCK_RADIUS + 12.0;
    /**
     * Point sparks drawn per frame. Mote i takes keys 20000 + i through 25000 + i, so above 1000
     * its draws would run into the next effect's key range.
     */
    private static final int MOTES = 320;
    /**
     * Debris cubes per frame, keyed 30000 + i through 37000 + i; like MOTES it must stay at or
     * below 1000 to keep the ranges apart.
     */
    private static final int DEBRIS = 90;
    /**
     * Streaks per flip. Streak i uses keys 40000 + k * 1000 + i * 6 up to + 4, so at 167 streaks
     * the last key reaches the first key of flip k + 1; the count must stay at 166 or below.
     */
    private static final int STREAKS = 140;

    /**
     * Per-launch caches keyed by launch id and shared by every call to draw. Stale entries are
     * pruned only when a launch without a cache shows up.
     */
    private static final Map<UUID, Cache> CACHES = new HashMap<UUID, Cache>();

    /**
     * Static helpers only; never instantiated.
     */
    private GravityInversionScene() {
    }

    /** Draws the scene at the given age; the emission pass skips the opaque and screen-space parts. */
    static void draw(LaunchState launch, double age, boolean emission) {
        // The world and the view entity are checked here because witness, entities and every
        // height lookup dereference them without further checks.
        Minecraft mc = Minecraft.func_71410_x();
        if (age < 0.0 || age >= GravityInversionRules.END
                || mc.field_71441_e == null || mc.func_175606_aa() == null) {
            return;
        }
        // The long passed in stamps Cache.used and drives the pruning in cache, so it must grow by
        // one per tick for the 200 threshold to mean ticks.
        Cache c = cache(launch, mc.field_71441_e.func_82737_E());

        // Screen overlays are left out while any cinema is showing.
        boolean ownFilm = mc.field_71462_r instanceof GravityInversionCinema
                && ((GravityInversionCinema) mc.field_71462_r).matches(launch.getLaunchId());
        // ownFilm is false here, so a GravityInversionCinema screen for a different launch also
        // counts as another film; witness runs only when neither flag is set.
        boolean otherFilm = !ownFilm && (mc.field_71462_r instanceof RailgunCinema
                || mc.field_71462_r instanceof AsteroidPullerCinema
                || mc.field_71462_r instanceof SupernovaCinema
                || mc.field_71462_r instanceof GravityInversionCinema);

        // debris and fragments turn on depth writes inside their own passes; keeping them out of
        // the emission pass leaves it to the blended glow effects.
        if (!emission) {
            if (!ownFilm && !otherFilm) {
                witness(c, age);
            }
            debris(c, age);
            fragments(c, age);
            holes(c, age);
            entities(launch, age);
        }
        // These passes run in both passes; impact receives the flag so it can leave out its dust
        // sprites in the emission pass.
        perimeter(c, age);
        fissures(c, age);
        motes(c, age);
        glows(c, age);
        axisRings(c, age);
        flips(c, age);
        slam(c, age);
        impact(c, age, emission);
    }

    /**
     * Returns the launch's cache, creating it on first use. Creation calls cracks, which can
     * generate thousands of segments, so a cache is built once per launch id, not once per frame.
     */
    private static Cache cache(LaunchState launch, long now) {
        Cache c = CACHES.get(launch.getLaunchId());
        if (c == null) {
            for (Iterator<Cache> it = CACHES.values().iterator(); it.hasNext(); ) {
                Cache old = it.next();
                // Drops a cache idle for over 200 ticks, for example used at 1000 with now at
                // 1250, and also any cache stamped later than now, which happens when the clock
                // runs backward.
                if (now - old.used > 200 || now < old.used) {
                    it.remove();
                }
            }
            c = new Cache(launch);
            CACHES.put(launch.getLaunchId(), c);
        }
        // Refreshed on every call, so a launch drawn each frame is never pruned while it is
        // running.
        c.used = now;
        return c;
    }

    /**
     * Screen flashes for a viewer near the target: a red pulse on each flip, a dark tint while the
     * slam charges and a white flash at impact, all fading out between 180 and 540 blocks away.
     */
    private static void witness(Cache c, double age) {
        Entity view = Minecraft.func_71410_x().func_175606_aa();
        // Horizontal distance only, so a viewer high above the target still gets the full effect.
        double horizontal = Math.hypot(view.field_70165_t - c.cx, view.field_70161_v - c.cz);
        // The ramp input is 0 at 180 blocks and 1 at 540 blocks; beyond the far end near drops to
        // 0 or below and the early return skips all overlays.
        double near = 1.0 - GravityInversionRules.smooth((horizontal - 180.0) / 360.0);
        if (near <= 0.0) {
            return;
        }
        // flip gives the index of the current gravity flip, or a negative value when no flip is
        // under way.
        int k = GravityInversionRules.flip(age);
        if (k >= 0) {
            // Ticks since flip k began, which is age − ROTATION − FLIP·k, decay at rate 0.5: four
            // ticks in the factor is e^−2 ≈ 0.14.
            double fold = Math.exp(-(age - GravityInversionRules.ROTATION - (double) GravityInversionRules.FLIP * k) * 0.5);
            SupernovaScene.overlay(GravityInversionVisuals.MAGENTA, (float) (0.16 * near * fold));
        }
        if (age >= GravityInversionRules.COLLAPSE && age < GravityInversionRules.SLAM) {
            // Ramps in over the first two ticks of the 300–306 window and holds until the slam.
            double hold = GravityInversionRules.smooth((age - GravityInversionRules.COLLAPSE) / 2.0);
            SupernovaScene.overlay(GravityInversionVisuals.VOID, (float) (0.3 * near * hold));
        }
        if (age >= GravityInversionRules.IMPACT) {
            // Peaks at 0.8·near at impact and decays at rate 0.3 per tick, down to about 5% after
            // ten ticks.
            SupernovaScene.overlay(GravityInversionVisuals.WHITE, (float) (0.8 * near * Math.exp(-(age - GravityInversionRules.IMPACT) * 0.3)));
        }
    }

    /** Distance from the centre the crack front has reached, growing between ticks 2 and 64. */
    private static double front(double age) {
        // t runs from 0 at tick 2 to 1 at tick 64.
        double t = (age - 2.0) / 62.0;
        // The extra 4% carries the front past RADIUS. Crack segments start no farther out than
        // RADIUS, so every one of them is showing by tick 64. The exponent below 1 makes the front
        // spread quickly at first and then slow down.
        return GravityInversionRules.RADIUS * 1.04
                * Math.pow(GravityInversionRules.smooth(t), 0.65);
    }

    /**
     * Fissure brightness by age: steady while the cracks spread, a flash after each flip, bright
     * during the slam, then a burst at impact that cools off.
     */
    private static double crackGlow(double age) {
        // Phases are tested in time order, so each threshold also implies that every earlier one
        // has passed.
        if (age < GravityInversionRules.ASCENSION) {
            return 1.0;
        }
        if (age < GravityInversionRules.ROTATION) {
            return 0.9;
        }
        if (age < GravityInversionRules.COLLAPSE) {
            int k = GravityInversionRules.flip(age);
            // Jumps to 1.8 at the start of each flip and settles back toward 0.9. fissures clamps
            // alpha to 1, so values above 1 mostly brighten segments far behind the front.
            return 0.9 + 0.9 * Math.exp(-(age - GravityInversionRules.ROTATION - (double) GravityInversionRules.FLIP * k) * 0.35);
        }
        if (age < GravityInversionRules.SLAM) {
            return 1.5;
        }
        if (age < GravityInversionRules.IMPACT) {
            return 1.1;
        }
        // Right at impact the glow is 2.6 + 0.6 = 3.2. The exponential term fades quickly, and the
        // second term fades out over 64 ticks.
        double t = age - GravityInversionRules.IMPACT;
        return 2.6 * Math.exp(-t * 0.12) + 0.6 * (1.0 - GravityInversionRules.smooth(t / 64.0));
    }

    /** Glowing crack segments the front has reached, brightest near the front. */
    private static void fissures(Cache c, double age) {
        // Segments with a start distance beyond this value are not drawn yet.
        double front = front(age);
        double glow = crackGlow(age);
        // Returns when the crack front has not started growing yet.
        if (front <= 0.0) {
            return;
        }
        // After impact the glow sheets above the cracks shoot up and then sink back.
        double charge = age >= GravityInversionRules.IMPACT
                ? 7.0 * Math.exp(-(age - GravityInversionRules.IMPACT) * 0.15) : 0.0;
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        // Every visible segment goes into one quad batch, and the whole batch is drawn once after
        // the loop.
        for (double[] s : c.cracks) {
            if (s[4] > front) {
                continue;
            }
            // Segments that start right at the front get 1; eight blocks behind it, e^−1 ≈ 0.37.
            // So alpha ranges between half and all of glow.
            double tip = Math.exp(-(front - s[4]) / 8.0);
            float a = (float) Math.min(1.0, glow * (0.5 + 0.5 * tip));
            double x0 = c.cx + s[0];
            double z0 = c.cz + s[1];
            double x1 = c.cx + s[2];
            double z1 = c.cz + s[3];
            // Slots 6 and 7 cache the ground height at the start and end of the segment. The 0.05
            // lift keeps the ribbon just above the block tops.
            double y0 = c.crackGround(s, 6, x0, z0) + 0.05;
            double y1 = c.crackGround(s, 7, x1, z1) + 0.05;
            double dx = x1 - x0;
            double dz = z1 - z0;
            double length = Math.sqrt(dx * dx + dz * dz);
            // A zero-length segment would divide by zero when its normal is computed.
            if (length < 1.0e-6) {
                continue;
            }
            // Horizontal perpendicular of the segment, scaled to half its width: a width of 1.6
            // gives offsets of 0.8.
            double nx = -dz / length * s[5] * 0.5;
            double nz = dx / length * s[5] * 0.5;
            // Two ribbons per segment: a wide faint bed fading crosswise, and a thin bright core.
            softRibbon(b, x0, y0, z0, x1, y1, z1, nx * 4.0, nz * 4.0, GravityInversionVisuals.MAGENTA, a * 0.45f);
            softRibbon(b, x0, y0 + 0.01, z0, x1, y1 + 0.01, z1, nx, nz, CORE, a);
            // A vertical sheet over the segment, fading upward.
            double lip = 0.5 + 2.2 * tip + charge;
            // The sheet's bottom edge has half the alpha and its top edge lip blocks higher is
            // transparent. After impact charge adds up to 7 blocks to its height.
            EffectMesh.vertex(b, x0, y0, z0, GravityInversionVisuals.MAGENTA, a * 0.5f);
            EffectMesh.vertex(b, x1, y1, z1, GravityInversionVisuals.MAGENTA, a * 0.5f);
            EffectMesh.vertex(b, x1, y1 + lip, z1, GravityInversionVisuals.MAGENTA, 0f);
            EffectMesh.vertex(b, x0, y0 + lip, z0, GravityInversionVisuals.MAGENTA, 0f);
        }
        // Draws the whole crack batch in one call.
        Tessellator.func_178181_a().func_78381_a();
    }

    /** A ribbon brighter along its middle than at either edge. */
    private static void softRibbon(BufferBuilder b, double x0, double y0, double z0, double x1, double y1,
                                   double z1, double ox, double oz, int rgb, float alpha) {
        // Two quads share the centre line. Centre vertices carry alpha and the edges offset by
        // ±(ox, oz) carry zero, so the colour fades out toward both sides.
        EffectMesh.vertex(b, x0 - ox, y0, z0 - oz, rgb, 0f);
        EffectMesh.vertex(b, x0, y0, z0, rgb, alpha);
        EffectMesh.vertex(b, x1, y1, z1, rgb, alpha);
        EffectMesh.vertex(b, x1 - ox, y1, z1 - oz, rgb, 0f);
        EffectMesh.vertex(b, x0, y0, z0, rgb, alpha);
        EffectMesh.vertex(b, x0 + ox, y0, z0 + oz, rgb, 0f);
        EffectMesh.vertex(b, x1 + ox, y1, z1 + oz, rgb, 0f);
        EffectMesh.vertex(b, x1, y1, z1, rgb, alpha);
    }

    /**
     * Animation time for motes and debris: real time until 300, nearly frozen while the slam charges
     * (0.04 per tick), then 2.5 per tick after 306.
     */
    private static double held(double age) {
        // Example: age 303 gives 300 + 3·0.04 = 300.12. Age 310 gives 300 + 6·0.04 + 4·2.5 =
        // 310.24, so after the slam the animation catches up fast.
        return age < GravityInversionRules.COLLAPSE ? age
                : GravityInversionRules.COLLAPSE + (Math.min(age, GravityInversionRules.SLAM) - GravityInversionRules.COLLAPSE) * 0.04
                        + Math.max(0.0, age - GravityInversionRules.SLAM) * 2.5;
    }

    /** Sparks rising from opened fissures, wound around the centre with the orbit, pulled down at the slam. */
    private static void motes(Cache c, double age) {
        int n = c.cracks.size();
        // The size check keeps the index draw below from picking a segment out of an empty list.
        if (age < 8.0 || age >= GravityInversionRules.IMPACT || n == 0) {
            return;
        }
        double front = front(age);
        double hold = held(age);
        GL11.glPointSize(2.8f);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_POINTS, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < MOTES; i++) {
            // Scaling the seeded draw by the segment count picks which crack this mote rises from.
            double[] s = c.cracks.get((int) (GravityInversionRules.unit(c.seed, 20000 + i) * n));
            if (s[4] > front) {
                continue;
            }
            // Offsets of up to ±1.5 blocks around the segment start, relative to the centre.
            double px = s[0] + (GravityInversionRules.unit(c.seed, 21000 + i) - 0.5) * 3.0;
            double pz = s[1] + (GravityInversionRules.unit(c.seed, 22000 + i) - 0.5) * 3.0;
            double g = c.crackGround(s, 6, c.cx + s[0], c.cz + s[1]);
            double speed = 0.06 + 0.10 * GravityInversionRules.unit(c.seed, 23000 + i);
            double column = 10.0 + 40.0 * GravityInversionRules.unit(c.seed, 24000 + i);
            // Height fraction within the mote's 10–50 block column. The % 1.0 wraps it so each
            // mote loops back to the ground, and lift speeds the climb by up to 2.5 times.
            // Example: hold 100, speed 0.1, column 20, no lift gives 0.5 plus the seeded offset.
            double phase = ((hold * speed * (1.0 + 1.5 * GravityInversionRules.lift(hold))) / column
                    + GravityInversionRules.unit(c.seed, 25000 + i)) % 1.0;
            double y = g + phase * column;
            if (age >= GravityInversionRules.SLAM) {
                // Pulled back to the ground over the ten slam ticks.
                double fall = Math.min(1.0, (age - GravityInversionRules.SLAM) / 10.0);
                // Quadratic ease: five ticks into the slam, fall is 0.5 and the mote has covered
                // 25% of the gap to 0.3 above the ground.
                y += (g + 0.3 - y) * fall * fall;
            }
            // The twist grows with height fraction, so higher motes are wound farther around the
            // centre. The orbit angle is frozen at its slam value.
            double twist = GravityInversionRules.orbit(Math.min(age, GravityInversionRules.SLAM)) * 0.5 * phase;
            double cos = Math.cos(twist);
            double sin = Math.sin(twist);
            // Rotates the mote's offset about the vertical line through the centre. The sine alpha
            // makes it invisible at the bottom and top of its column.
            EffectMesh.vertex(b, c.cx + px * cos - pz * sin, y, c.cz + px * sin + pz * cos,
                    i % 5 == 0 ? GravityInversionVisuals.WHITE : i % 2 == 0 ? GravityInversionVisuals.MAGENTA : GravityInversionVisuals.CYAN,
                    (float) Math.sin(phase * Math.PI) * 0.9f);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Tumbling earth cubes thrown up along the opened cracks. They rise with the lift, turn about the
     * inversion axis with the orbit, and fall back to the ground during the slam.
     */
    private static void debris(Cache c, double age) {
        int n = c.cracks.size();
        // Debris stays drawn until tick 317, one tick past impact, so the cubes are seen landing.
        if (age < 6.0 || age >= 317.0 || n == 0) {
            return;
        }
        double front = front(age);
        double spin = held(age);
        double[] k = GravityInversionRules.axis(c.seed);
        // Colour and depth bits are saved so the blend function and depth mask changed below are
        // restored in finally, even when drawing throws.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        try {
            // Opaque cubes: normal blending with depth writes on.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDepthMask(true);
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            for (int i = 0; i < DEBRIS; i++) {
                double[] s = c.cracks.get((int) (GravityInversionRules.unit(c.seed, 30000 + i) * n));
                // A cube appears at the later of a seeded time between ticks 6 and 66 and a time
                // tied to its distance. For example, a segment starting 90 of 180 blocks out
                // appears no earlier than tick 32.
                double start = Math.max(6.0 + GravityInversionRules.unit(c.seed, 31000 + i) * 60.0,
                        s[4] / GravityInversionRules.RADIUS * 64.0);
                if (s[4] > front || age < start) {
                    continue;
                }
                int u = i % EARTH.length;
                double size = 0.25 + Math.pow(GravityInversionRules.unit(c.seed, 33000 + i), 2.0) * 1.1;
                // Ground height relative to aimY, so the whole cube position stays relative to
                // (cx, aimY, cz) until it is drawn.
                double g = c.crackGround(s, 6, c.cx + s[0], c.cz + s[1]) - c.aimY;
                double weight = GravityInversionRules.unit(c.seed, 34000 + i);
                // Climbs over 40 ticks to 1–4 blocks; a larger weight gives a higher climb.
                double rise = GravityInversionRules.smooth((age - start) / 40.0) * (1.0 + 3.0 * weight);
                // Extra height from the lift curve, 6–46 blocks per cube.
                double up = GravityInversionRules.lift(age) * (6.0
                        + 40.0 * GravityInversionRules.unit(c.seed, 35000 + i));
                // Uses the held time, so the bob nearly stops during the 300–306 charge.
                double drift = Math.sin(spin * 0.08 + i) * 0.5;
                double[] p = new double[] {s[0] + (GravityInversionRules.unit(c.seed, 32000 + i) - 0.5) * 4.0,
                        g + size * 0.5 - 0.4 + rise + up + drift,
                        s[1] + (GravityInversionRules.unit(c.seed, 36000 + i) - 0.5) * 4.0};
                // Turn angle is 60–100% of the orbit angle, frozen at its slam value, so cubes
                // with different weights spread around the axis.
                double angle = GravityInversionRules.orbit(Math.min(age, GravityInversionRules.SLAM))
                        * (0.6 + 0.4 * weight);
                if (angle != 0.0) {
                    p = turn(p, k, angle);
                }
                // After the turn a cube may have swung below the terrain; this keeps it at least
                // one size above the ground.
                p[1] = Math.max(p[1], g + size);
                if (age >= GravityInversionRules.SLAM) {
                    // Brought back down to the ground over the ten slam ticks.
                    double land = Math.min(1.0, (age - GravityInversionRules.SLAM) / 10.0);
                    // The same quadratic ease as the motes, ending with the cube's centre half a
                    // size above the ground, resting on it.
                    p[1] += (g + size * 0.5 - p[1]) * land * land;
                }
                // Adding i to the yaw keeps cubes with equal spin from turning in step.
                cube(b, c.cx + p[0], c.aimY + p[1], c.cz + p[2], size,
                        spin * (0.05 + 0.10 * weight) + i,
                        spin * (0.04 + 0.08 * GravityInversionRules.unit(c.seed, 37000 + i)),
                        EARTH[u]);
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            GL11.glPopAttrib();
        }
    }

    /** Rodrigues rotation of {@code p} about the unit axis {@code k} through a point 44 blocks above the origin. */
    private static double[] turn(double[] p, double[] k, double radians) {
        // Shifts to the axis point, applies v·cos + (k×v)·sin + k(k·v)(1−cos), then shifts back. k
        // must be unit length. Example: k = (0,1,0) and a quarter turn take (1, AXIS_HEIGHT, 0) to
        // (0, AXIS_HEIGHT, −1).
        double x = p[0];
        double y = p[1] - GravityInversionRules.AXIS_HEIGHT;
        double z = p[2];
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dot = k[0] * x + k[1] * y + k[2] * z;
        return new double[] {
                x * cos + (k[1] * z - k[2] * y) * sin + k[0] * dot * (1.0 - cos),
                GravityInversionRules.AXIS_HEIGHT + y * cos + (k[2] * x - k[0] * z) * sin + k[1] * dot * (1.0 - cos),
                z * cos + (k[0] * y - k[1] * x) * sin + k[2] * dot * (1.0 - cos)};
    }

    /** Face normals of a unit cube. */
    private static final double[][] CUBE_FACES = {
            {0, 1, 0},
            {0, -1, 0},
            {1, 0, 0},
            {-1, 0, 0},
            {0, 0, 1},
            {0, 0, -1}};

    /** An unlit cube turned by yaw and pitch, each face shaded by how far its normal points up. */
    private static void cube(BufferBuilder b, double x, double y, double z, double size,
                             double yaw, double pitch, int rgb) {
        // h is the half edge; each face is built at ±h around the cube's centre.
        double h = size * 0.5;
        double cy = Math.cos(yaw);
        double sy = Math.sin(yaw);
        double cp = Math.cos(pitch);
        double sp = Math.sin(pitch);
        for (double[] f : CUBE_FACES) {
            // The first tangent is X for the top and bottom faces and Y for the side faces, so it
            // is never parallel to the normal. t2 is the normal crossed with t1.
            double[] t1 = f[1] != 0 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
            double[] t2 = new double[] {f[1] * t1[2] - f[2] * t1[1],
                    f[2] * t1[0] - f[0] * t1[2], f[0] * t1[1] - f[1] * t1[0]};
            // Only pitch changes how far a normal points up, since yaw turns about Y. Shade runs
            // from 0.55 for a face turned straight down to 1.0 for a face turned straight up.
            double ny = f[1] * cp - f[2] * sp;
            double shade = 0.55 + 0.45 * (ny * 0.5 + 0.5);
            int color = scale(rgb, shade);
            for (int corner = 0; corner < 4; corner++) {
                // Corners (a, d) go (−1,−1), (1,−1), (1,1), (−1,1), walking the face's rim in
                // order to give a valid quad.
                double a = corner == 0 || corner == 3 ? -1 : 1;
                double d = corner < 2 ? -1 : 1;
                double lx = (f[0] + t1[0] * a + t2[0] * d) * h;
                double ly = (f[1] + t1[1] * a + t2[1] * d) * h;
                double lz = (f[2] + t1[2] * a + t2[2] * d) * h;
                // Pitch turns the corner about X first, then yaw turns the result about Y before
                // the centre is added.
                double rolled_y = ly * cp - lz * sp;
                double rolled_z = ly * sp + lz * cp;
                EffectMesh.vertex(b, x + lx * cy + rolled_z * sy, y + rolled_y,
                        z - lx * sy + rolled_z * cy, color, 1f);
            }
        }
    }

    /**
     * Multiplies each channel and caps it at 255; the callers here pass factors from 0.55 to 1, so
     * the cap does not come into play. Example: channel 0x80 at 0.5 becomes 64.
     */
    private static int scale(int rgb, double factor) {
        int r = (int) Math.min(255, ((rgb >> 16) & 255) * factor);
        int g = (int) Math.min(255, ((rgb >> 8) & 255) * factor);
        int b = (int) Math.min(255, (rgb & 255) * factor);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Torn ground fragments drawn with the block atlas, each placed and turned as
     * {@link GravityInversionRules#fragment} dictates. GL state is saved and restored around the pass.
     */
    private static void fragments(Cache c, double age) {
        if (age < GravityInversionRules.ASCENSION) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // The active texture unit is read before any state changes and restored last. The 2D
        // binding read below is also restored in finally.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
        int binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // The texture matrix is saved and reset to identity so the atlas coordinates in the meshes
        // are used as they are.
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        try {
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glAlphaFunc(GL11.GL_GREATER, 0.05f);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDepthMask(true);
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            // Each fragment has its own begin, transform and draw call, because its position and
            // rotation are applied through the modelview matrix.
            for (int i = 0; i < GravityInversionRules.FRAGMENTS; i++) {
                // Fragments appear one by one at their seeded tear ticks.
                if (age < GravityInversionRules.tear(c.seed, i)) {
                    continue;
                }
                // The result is used as: offset from (cx, aimY, cz), yaw and pitch in radians,
                // then alpha.
                double[] f = GravityInversionRules.fragment(c.seed, i, age, c.fragmentGround(i));
                // Nearly transparent fragments are skipped, which also avoids building their
                // meshes.
                if (f[5] <= 0.01) {
                    continue;
                }
                // The first call builds the mesh and may read world blocks, and the mesh is cached
                // only once its ground column is loaded.
                float[] mesh = c.mesh(i);
                GL11.glPushMatrix();
                try {
                    GL11.glTranslated(c.cx + f[0], c.aimY + f[1], c.cz + f[2]);
                    GL11.glRotated(Math.toDegrees(f[3]), 0, 1, 0);
                    GL11.glRotated(Math.toDegrees(f[4]), 1, 0, 0);
                    b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181709_i);
                    // Mesh stride is 8 floats: position, atlas UV, then RGB. Alpha comes from the
                    // fragment state so all faces fade together.
                    for (int v = 0; v < mesh.length; v += 8) {
                        b.func_181662_b(mesh[v], mesh[v + 1], mesh[v + 2])
                                .func_187315_a(mesh[v + 3], mesh[v + 4])
                                .func_181666_a(mesh[v + 5], mesh[v + 6], mesh[v + 7], (float) f[5])
                                .func_181675_d();
                    }
                    Tessellator.func_178181_a().func_78381_a();
                } finally {
                    GL11.glPopMatrix();
                }
            }
        } finally {
            GlStateManager.func_179144_i(binding);
            GL11.glMatrixMode(GL11.GL_TEXTURE);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            GlStateManager.func_179138_g(activeTexture);
        }
    }

    /**
     * Holes left where fragments were torn out: a dark disk under an additive rim, opening after the
     * tear and closing at impact.
     */
    private static void holes(Cache c, double age) {
        if (age < GravityInversionRules.ASCENSION) {
            return;
        }
        // Pass one draws the dark disks with normal alpha blending. Pass two switches to additive
        // blending for the rims.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        // Openness is kept per fragment so the rim pass does not repeat the smooth calls.
        double[] alphas = new double[GravityInversionRules.FRAGMENTS];
        for (int i = 0; i < GravityInversionRules.FRAGMENTS; i++) {
            // Opens over 12 ticks after the fragment's tear and closes over 3 ticks after impact.
            double open = GravityInversionRules.smooth((age - GravityInversionRules.tear(c.seed, i)) / 12.0)
                    * (1.0 - GravityInversionRules.smooth((age - GravityInversionRules.IMPACT) / 3.0));
            alphas[i] = open;
            if (open <= 0.0) {
                continue;
            }
            double[] anchor = GravityInversionRules.anchor(c.seed, i);
            double x = c.cx + anchor[0];
            double z = c.cz + anchor[1];
            double y = c.aimY + c.fragmentGround(i) + 0.04;
            // The disk radius is 0.42 of the fragment's size; the rim below sits a little wider at
            // 0.45.
            double r = anchor[2] * 0.42;
            // A fan of 16 triangles of 22.5° each. The centre is more opaque than the edge, 0.9
            // against 0.6 of openness.
            for (int s = 0; s < 16; s++) {
                double a0 = Math.PI * s / 8.0;
                double a1 = Math.PI * (s + 1) / 8.0;
                EffectMesh.vertex(b, x, y, z, GravityInversionVisuals.VOID, (float) open * 0.9f);
                EffectMesh.vertex(b, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, GravityInversionVisuals.VOID, (float) open * 0.6f);
                EffectMesh.vertex(b, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, GravityInversionVisuals.VOID, (float) open * 0.6f);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        for (int i = 0; i < GravityInversionRules.FRAGMENTS; i++) {
            if (alphas[i] <= 0.0) {
                continue;
            }
            double[] anchor = GravityInversionRules.anchor(c.seed, i);
            // The rim sits 0.08 above the ground, above the disk at 0.04, so the two layers do not
            // sit at one height.
            EffectMesh.glowRing(c.cx + anchor[0], c.aimY + c.fragmentGround(i) + 0.08, c.cz + anchor[1],
                    anchor[2] * 0.45, 0.9, GravityInversionVisuals.MAGENTA, (float) alphas[i] * 0.8f);
        }
    }

    /**
     * Airborne entities inside the target region: a velocity streak and a red billboard each. Items
     * and projectiles from tick 20, living entities from tick 80, at most 160.
     */
    private static void entities(LaunchState launch, double age) {
        if (age < 20.0 || age >= GravityInversionRules.IMPACT) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        float partial = mc.func_184121_ak();
        BlockTarget target = launch.getTarget();
        List<double[]> marks = new ArrayList<double[]>();
        // Only the viewer is excluded by name here. The two flag checks drop further entities, and
        // the type test keeps living entities, projectiles and items.
        for (Entity e : mc.field_71441_e.field_72996_f) {
            if (e == view || e.field_70128_L || e.field_70122_E) {
                continue;
            }
            boolean living = e instanceof EntityLivingBase;
            if (!living && !(e instanceof IProjectile) && !(e instanceof EntityItem)) {
                continue;
            }
            // Living entities wait for the ascension phase; items and projectiles are shown from
            // tick 20.
            if (living && age < GravityInversionRules.ASCENSION) {
                continue;
            }
            // Interpolates between the previous and current position by the partial tick, and
            // lifts y to mid-height so the mark sits on the body.
            double x = e.field_70142_S + (e.field_70165_t - e.field_70142_S) * partial;
            double y = e.field_70137_T + (e.field_70163_u - e.field_70137_T) * partial + e.field_70131_O * 0.5;
            double z = e.field_70136_U + (e.field_70161_v - e.field_70136_U) * partial;
            if (!GravityInversionRules.contains(target, x, y, z)) {
                continue;
            }
            // Layout: position, width, then the last tick's movement, which sets the streak
            // direction.
            marks.add(new double[] {x, y, z, e.field_70130_N, e.field_70165_t - e.field_70142_S,
                    e.field_70163_u - e.field_70137_T, e.field_70161_v - e.field_70136_U});
            // Stops scanning at 160 marks.
            if (marks.size() >= 160) {
                break;
            }
        }
        if (marks.isEmpty()) {
            return;
        }
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        for (double[] p : marks) {
            EffectMesh.vertex(b, p[0], p[1], p[2], GravityInversionVisuals.CYAN, 0.7f);
            // The tail reaches seven ticks of motion back and fades to zero there.
            EffectMesh.vertex(b, p[0] - p[4] * 7, p[1] - p[5] * 7, p[2] - p[6] * 7, GravityInversionVisuals.CYAN, 0f);
        }
        Tessellator.func_178181_a().func_78381_a();
        for (double[] p : marks) {
            // Billboard size grows with entity width: a width of 0.6 gives 0.8 + 0.78 = 1.58.
            EffectMesh.billboard(p[0], p[1], p[2], 0.8 + p[3] * 1.3, GravityInversionVisuals.MAGENTA, 0.5f);
        }
    }

    /**
     * A glow under each lifted fragment; during the flips a tether line from each fragment to the
     * inversion axis, and during the slam four vertical lines per fragment.
     */
    private static void glows(Cache c, double age) {
        if (age < GravityInversionRules.ASCENSION || age >= GravityInversionRules.SHOCK) {
            return;
        }
        double[] k = GravityInversionRules.axis(c.seed);
        // Tethers fade in over 12 ticks after rotation starts and fade out over 4 ticks after
        // collapse.
        double tether = GravityInversionRules.smooth((age - GravityInversionRules.ROTATION) / 12.0)
                * (1.0 - GravityInversionRules.smooth((age - GravityInversionRules.COLLAPSE) / 4.0));
        boolean slamming = age >= GravityInversionRules.SLAM && age < GravityInversionRules.IMPACT;
        double ox = c.cx;
        double oy = c.aimY + GravityInversionRules.AXIS_HEIGHT;
        double oz = c.cz;
        // Indexed by fragment number; entries stay null for fragments not yet torn, and the line
        // loop skips those.
        double[][] bodies = new double[GravityInversionRules.FRAGMENTS][];
        for (int i = 0; i < GravityInversionRules.FRAGMENTS; i++) {
            double tear = GravityInversionRules.tear(c.seed, i);
            if (age < tear) {
                continue;
            }
            double[] f = GravityInversionRules.fragment(c.seed, i, age, c.fragmentGround(i));
            double size = GravityInversionRules.anchor(c.seed, i)[2];
            // A fragment's glow builds over 55 ticks after its tear and follows its alpha.
            double rise = GravityInversionRules.smooth((age - tear) / 55.0) * f[5];
            bodies[i] = new double[] {c.cx + f[0], c.aimY + f[1], c.cz + f[2], size, rise};
            EffectMesh.billboard(c.cx + f[0], c.aimY + f[1] - size * 0.45, c.cz + f[2],
                    size * 0.9, GravityInversionVisuals.MAGENTA, (float) (0.28 * rise));
        }
        // Outside the tether window and the slam there are no lines to draw.
        if (tether <= 0.0 && !slamming) {
            return;
        }
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        for (double[] p : bodies) {
            if (p == null) {
                continue;
            }
            if (tether > 0.0) {
                // Line to the fragment's projection onto the axis.
                double t = (p[0] - ox) * k[0] + (p[1] - oy) * k[1] + (p[2] - oz) * k[2];
                EffectMesh.vertex(b, p[0], p[1], p[2], GravityInversionVisuals.MAGENTA, (float) (0.2 * tether * p[4]));
                EffectMesh.vertex(b, ox + k[0] * t, oy + k[1] * t, oz + k[2] * t, GravityInversionVisuals.CYAN, 0f);
            }
            if (slamming) {
                for (int corner = 0; corner < 4; corner++) {
                    // Four lines spaced 90° apart, starting at 0.6 rad, at 0.4 of the fragment's
                    // size. They run 34 blocks straight up and fade toward the top.
                    double a = corner * Math.PI / 2.0 + 0.6;
                    double r = p[3] * 0.4;
                    double x = p[0] + Math.cos(a) * r;
                    double z = p[2] + Math.sin(a) * r;
                    EffectMesh.vertex(b, x, p[1], z, GravityInversionVisuals.WHITE, 0.7f);
                    EffectMesh.vertex(b, x, p[1] + 34, z, GravityInversionVisuals.MAGENTA, 0f);
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /** The inversion axis as a beam, with concentric arc rings turning in alternating directions around it. */
    private static void axisRings(Cache c, double age) {
        // Fades in over the 16 ticks before rotation starts and fades out over 6 ticks after
        // collapse.
        double show = GravityInversionRules.smooth((age - GravityInversionRules.ROTATION + 16.0) / 16.0)
                * (1.0 - GravityInversionRules.smooth((age - GravityInversionRules.COLLAPSE) / 6.0));
        if (show <= 0.0) {
            return;
        }
        double[] k = GravityInversionRules.axis(c.seed);
        double ox = c.cx;
        double oy = c.aimY + GravityInversionRules.AXIS_HEIGHT;
        double oz = c.cz;
        // The beam starts where the axis reaches the aim height.
        double down = GravityInversionRules.AXIS_HEIGHT / k[1];
        // Each flip briefly thickens and brightens the beam and rings.
        int fk = GravityInversionRules.flip(age);
        double charge = fk < 0 ? 0.0 : Math.exp(-(age - GravityInversionRules.ROTATION - (double) GravityInversionRules.FLIP * fk) * 0.25);
        // The beam runs from the aim height out to 170 blocks past the axis origin. Its width is
        // 0.25 plus the flip charge.
        RailgunCinema.beam(ox - k[0] * down, oy - k[1] * down, oz - k[2] * down,
                ox + k[0] * 170.0, oy + k[1] * 170.0, oz + k[2] * 170.0,
                0.25 + charge, GravityInversionVisuals.WHITE, (float) (show * (0.12 + 0.55 * charge)));
        GL11.glPushMatrix();
        try {
            GL11.glTranslated(ox, oy, oz);
            // After alignY the local Y axis is the inversion axis, so the arcs are drawn around it
            // at the local origin.
            alignY(k);
            double theta = GravityInversionRules.orbit(age);
            double[] radii = {22.0, 48.0, 82.0, 124.0};
            for (int j = 0; j < radii.length; j++) {
                // Ring j turns at 1 + 0.25·j times the orbit angle, and the direction changes with
                // each ring.
                double spin = theta * (1.0 + 0.25 * j) * (j % 2 == 0 ? 1 : -1);
                float alpha = (float) (show * (0.35 + 0.5 * charge) * (1.0 - 0.15 * j));
                // Three arcs of 1.4 rad each, 120° apart, with ring j's start shifted by j
                // radians.
                for (int s = 0; s < 3; s++) {
                    double a0 = spin + s * Math.PI * 2.0 / 3.0 + j;
                    EffectMesh.arc(0.0, 0.0, 0.0, radii[j], 0.6 + 1.2 * charge + 0.2 * j,
                            a0, a0 + 1.4, j % 2 == 0 ? GravityInversionVisuals.MAGENTA : GravityInversionVisuals.CYAN, alpha);
                }
            }
        } finally {
            GL11.glPopMatrix();
        }
    }

    /** Orients model-local +Y to the unit direction {@code d}. */
    private static void alignY(double[] d) {
        // The clamp keeps acos from returning NaN when rounding pushes d[1] just past ±1.
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, d[1]))));
        // When d is nearly vertical, the cross product Y × d is almost zero and cannot serve as a
        // rotation axis; a half turn about X handles straight down.
        if (Math.abs(d[0]) + Math.abs(d[2]) < 1.0e-6) {
            if (d[1] < 0.0) {
                GL11.glRotated(180.0, 1, 0, 0);
            }
            return;
        }
        // Rotates about Y × d = (d[2], 0, −d[0]) by the angle between them.
        GL11.glRotated(angle, d[2], 0, -d[0]);
    }

    /**
     * On each gravity flip: streaks moving along the new gravity direction, and for the first 16
     * ticks two expanding rings perpendicular to it.
     */
    private static void flips(Cache c, double age) {
        int k = GravityInversionRules.flip(age);
        if (k < 0) {
            return;
        }
        // Ticks since flip k began. It is 0 at the start of each flip and resets when the next
        // flip begins.
        double into = age - GravityInversionRules.ROTATION - (double) GravityInversionRules.FLIP * k;
        // Starts at 0.75 and is about 0.23 after 10 ticks.
        float a = (float) (Math.exp(-into * 0.12) * 0.75);
        double[] g = GravityInversionRules.gravity(c.seed, k);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < STREAKS; i++) {
            int key = 40000 + k * 1000 + i * 6;
            // The square root spreads streaks evenly by area over a disk reaching 0.85 of the
            // radius.
            double r = Math.sqrt(GravityInversionRules.unit(c.seed, key)) * GravityInversionRules.RADIUS * 0.85;
            double angle = GravityInversionRules.unit(c.seed, key + 1) * Math.PI * 2.0;
            double px = c.cx + Math.cos(angle) * r;
            double pz = c.cz + Math.sin(angle) * r;
            // Each streak starts 4–64 blocks above the grid ground at its column.
            double py = c.ground(px, pz) + 4.0 + GravityInversionRules.unit(c.seed, key + 2) * 60.0;
            // Heads move 2.4–3.9 blocks per tick along the new gravity direction.
            double travel = into * (2.4 + GravityInversionRules.unit(c.seed, key + 3) * 1.5);
            double length = 5.0 + GravityInversionRules.unit(c.seed, key + 4) * 16.0;
            double hx = px + g[0] * travel;
            double hy = py + g[1] * travel;
            double hz = pz + g[2] * travel;
            int rgb = i % 3 == 0 ? GravityInversionVisuals.WHITE : i % 3 == 1 ? GravityInversionVisuals.CYAN : GravityInversionVisuals.MAGENTA;
            EffectMesh.vertex(b, hx, hy, hz, rgb, a);
            // The tail trails behind the head, opposite to gravity, and fades to zero.
            EffectMesh.vertex(b, hx - g[0] * length, hy - g[1] * length, hz - g[2] * length, rgb, 0f);
        }
        Tessellator.func_178181_a().func_78381_a();
        if (into >= 16.0) {
            return;
        }
        double t = into / 16.0;
        GL11.glPushMatrix();
        try {
            // Both rings are centred 26.4 above the aim height and turned so local Y follows the
            // new gravity.
            GL11.glTranslated(c.cx, c.aimY + 26.4, c.cz);
            alignY(g);
            // The outer ring grows from 12 to 202 blocks over the 16 ticks while fading out.
            EffectMesh.glowRing(0.0, 0.0, 0.0, 12.0 + 190.0 * t, 2.0 + 4.0 * t, GravityInversionVisuals.CYAN,
                    (float) ((1.0 - t) * 0.7));
            EffectMesh.glowRing(0.0, 0.0, 0.0, Math.max(0.0, 6.0 + 150.0 * t), 1.2, GravityInversionVisuals.WHITE,
                    (float) ((1.0 - t) * 0.5));
        } finally {
            GL11.glPopMatrix();
        }
    }

    /** Rings charging high above the target, then falling to the ground during the slam. */
    private static void slam(Cache c, double age) {
        // 300-306: two rings brighten 112 blocks above the aim height.
        if (age >= GravityInversionRules.COLLAPSE && age < GravityInversionRules.SLAM) {
            // Both charge rings reach full strength over the six ticks before the slam.
            float charge = (float) GravityInversionRules.smooth((age - GravityInversionRules.COLLAPSE) / 6.0);
            EffectMesh.glowRing(c.cx, c.aimY + 112.0, c.cz,
                    GravityInversionRules.RADIUS * 0.98, 3.0, GravityInversionVisuals.WHITE, charge * 0.6f);
            EffectMesh.glowRing(c.cx, c.aimY + 112.0, c.cz,
                    GravityInversionRules.RADIUS * 0.7, 2.0, GravityInversionVisuals.MAGENTA, charge * 0.4f);
        }
        // 306-318: four rings drop to the ground, fading out after 316.
        if (age < GravityInversionRules.SLAM || age >= 318.0) {
            return;
        }
        // t reaches 1 ten ticks after the slam starts, which is the impact tick.
        double t = Math.min(1.0, (age - GravityInversionRules.SLAM) / 10.0);
        // Full strength until impact, then down to zero two ticks later at 318, which is why later
        // ages return above.
        float out = (float) (age > GravityInversionRules.IMPACT ? 1.0 - (age - GravityInversionRules.IMPACT) / 2.0 : 1.0);
        for (int j = 0; j < 4; j++) {
            // Ring j starts 112 − 16·j above the ground and drops with 1 − t², speeding up as it
            // falls. At t = 0.5 the top ring is at 0.6 + 84 = 84.6.
            double y = c.aimY + 0.6 + (112 - 16 * j) * (1.0 - t * t);
            EffectMesh.glowRing(c.cx, y, c.cz, GravityInversionRules.RADIUS * (0.98 - 0.12 * j),
                    3 + j, j == 0 ? GravityInversionVisuals.WHITE : GravityInversionVisuals.MAGENTA, out * (1f - 0.2f * j) * 0.75f);
        }
    }

    /**
     * The impact from tick 316: flash billboards, a vertical beam, shock rings draped over the
     * terrain and, outside the emission pass, dust.
     */
    private static void impact(Cache c, double age, boolean emission) {
        if (age < GravityInversionRules.IMPACT) {
            return;
        }
        // t counts ticks since impact; fade reaches zero 64 ticks later.
        double t = age - GravityInversionRules.IMPACT;
        double fade = 1.0 - GravityInversionRules.smooth(t / 64.0);
        // A white flash billboard grows 6 blocks per tick and fades with e^−0.2t; a wider magenta
        // glow fades more slowly below it.
        EffectMesh.billboard(c.cx, c.aimY + 8.0, c.cz, 50.0 + t * 6.0, GravityInversionVisuals.WHITE, (float) Math.exp(-t * 0.2));
        EffectMesh.billboard(c.cx, c.aimY + 4.0, c.cz, 110.0 + t * 3.0, GravityInversionVisuals.MAGENTA,
                (float) (0.55 * Math.exp(-t * 0.09)));
        // A vertical beam 320 blocks tall, 10.6 wide at impact and narrowing toward 0.6.
        RailgunCinema.beam(c.cx, c.aimY, c.cz, c.cx, c.aimY + 320.0, c.cz, 0.6 + 10.0 * Math.exp(-t * 0.14),
                GravityInversionVisuals.MAGENTA, (float) (Math.exp(-t * 0.07) * 0.9));
        // Radius of the main shock front. Its curtain starts 18 blocks tall and sinks as it
        // spreads.
        double r = GravityInversionRules.shock(age);
        drapedRing(c, r, 4.0 + t * 0.15, 0.7, 2.0 + 16.0 * Math.exp(-t * 0.05), GravityInversionVisuals.WHITE, (float) fade);
        drapedRing(c, r * 0.86, 2.5, 0.5, 4.0 * Math.exp(-t * 0.05), GravityInversionVisuals.MAGENTA, (float) (fade * 0.6));
        // A second, fainter shock front seven ticks behind the first.
        double second = GravityInversionRules.shock(age - 7.0);
        // A non-positive radius means the second front has not started; drapedRing would also
        // reject radii of 0.5 or less.
        if (second > 0.0) {
            drapedRing(c, second, 2.5, 0.5, 3.0, GravityInversionVisuals.CYAN, (float) (fade * 0.45));
        }
        // A small ring at the centre grows 0.4 blocks per tick.
        EffectMesh.glowRing(c.cx, c.aimY + 0.3, c.cz, 14.0 + t * 0.4, 4.0, GravityInversionVisuals.MAGENTA, (float) fade);
        if (!emission) {
            dust(c, t, r, fade);
        }
    }

    /** Dust rolling behind the shock front, and puffs settling around each fragment's hole. */
    private static void dust(Cache c, double t, double r, double fade) {
        // All dust sprites are collected into one batch and drawn together at the end.
        MoonAttractVfx.Sprites smoke = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
        for (int i = 0; i < 96; i++) {
            // 96 evenly spaced angles with a small seeded jitter. Each puff sits 3–15 blocks
            // inside the front, never past the centre.
            double a = i * Math.PI * 2.0 / 96.0 + GravityInversionRules.unit(c.seed, 50000 + i) * 0.05;
            double rr = Math.max(0.0, r - 3.0 - GravityInversionRules.unit(c.seed, 51000 + i) * 12.0);
            double x = c.cx + Math.cos(a) * rr;
            double z = c.cz + Math.sin(a) * rr;
            // Puffs float 2–6 blocks above the ground and drift up 0.05 blocks per tick.
            double y = c.ground(x, z) + 2.0 + GravityInversionRules.unit(c.seed, 52000 + i) * 4.0 + t * 0.05;
            double size = 6.0 + GravityInversionRules.unit(c.seed, 53000 + i) * 6.0 + t * 0.12;
            smoke.add(x, y, z, size, size * 0.7, a + t * 0.01, DUST, (float) (fade * 0.55), i);
        }
        // Hole dust fades out over 45 ticks.
        float settle = (float) (1.0 - GravityInversionRules.smooth(t / 45.0));
        for (int i = 0; i < GravityInversionRules.FRAGMENTS; i++) {
            double[] anchor = GravityInversionRules.anchor(c.seed, i);
            double ground = c.aimY + c.fragmentGround(i);
            for (int j = 0; j < 4; j++) {
                // Four puffs per hole, turned by the fragment index so neighbouring holes do not
                // line up. The puffs spread 0.25 blocks per tick.
                double a = j * Math.PI / 2.0 + i;
                double rr = anchor[2] * 0.5 + t * 0.25;
                double size = anchor[2] * 0.5 + t * 0.1;
                smoke.add(c.cx + anchor[0] + Math.cos(a) * rr, ground + 1.5 + t * 0.06,
                        c.cz + anchor[1] + Math.sin(a) * rr, size, size * 0.75, a, DUST, settle * 0.6f, i + j);
            }
        }
        smoke.draw();
    }

    /** The 180-block boundary ring, fading in over the first 24 ticks and pulsing on each flip. */
    private static void perimeter(Cache c, double age) {
        // Fades in over the first 24 ticks and out over 8 ticks after impact.
        double mark = GravityInversionRules.smooth(age / 24.0)
                * (1.0 - GravityInversionRules.smooth((age - GravityInversionRules.IMPACT) / 8.0));
        if (mark <= 0.0) {
            return;
        }
        int f = GravityInversionRules.flip(age);
        // A burst at the start of each flip that fades at rate 0.3 per tick, widening the band and
        // raising its curtain.
        double pop = f < 0 ? 0.0 : Math.exp(-(age - GravityInversionRules.ROTATION - f * GravityInversionRules.FLIP) * 0.3);
        drapedRing(c, GravityInversionRules.RADIUS, 1.4 + pop * 2.0, 0.4, 1.5 + pop * 6.0, GravityInversionVisuals.MAGENTA,
                (float) (mark * (0.45 + 0.5 * pop)));
    }

    /** A ring laid over the terrain: a band fading to both edges, with an optional curtain above it. */
    private static void drapedRing(Cache c, double r, double w, double lift, double wall, int rgb, float alpha) {
        // Skips rings that are invisible or too small to show.
        if (alpha <= 0f || r <= 0.5) {
            return;
        }
        // 180 steps of 2° each.
        int steps = 180;
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        double pc = 1.0;
        double ps = 0.0;
        // The previous point starts at angle 0 and each step joins it to the current one. The last
        // step lands back at 2π, which closes the ring.
        double py = c.ground(c.cx + r, c.cz) + lift;
        for (int i = 1; i <= steps; i++) {
            double a = Math.PI * 2.0 * i / steps;
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            double y = c.ground(c.cx + cos * r, c.cz + sin * r) + lift;
            // The inner edge is clamped at the centre when the half-width exceeds the radius.
            double in = Math.max(0.0, r - w);
            double out = r + w;
            // Inner fade and outer fade: both edges blend to nothing.
            EffectMesh.vertex(b, c.cx + pc * in, py, c.cz + ps * in, rgb, 0f);
            EffectMesh.vertex(b, c.cx + cos * in, y, c.cz + sin * in, rgb, 0f);
            EffectMesh.vertex(b, c.cx + cos * r, y, c.cz + sin * r, rgb, alpha);
            EffectMesh.vertex(b, c.cx + pc * r, py, c.cz + ps * r, rgb, alpha);
            EffectMesh.vertex(b, c.cx + pc * r, py, c.cz + ps * r, rgb, alpha);
            EffectMesh.vertex(b, c.cx + cos * r, y, c.cz + sin * r, rgb, alpha);
            EffectMesh.vertex(b, c.cx + cos * out, y, c.cz + sin * out, rgb, 0f);
            EffectMesh.vertex(b, c.cx + pc * out, py, c.cz + ps * out, rgb, 0f);
            // Curtain rising from the band, fading upward.
            if (wall > 0.0) {
                EffectMesh.vertex(b, c.cx + pc * r, py, c.cz + ps * r, rgb, alpha * 0.6f);
                EffectMesh.vertex(b, c.cx + cos * r, y, c.cz + sin * r, rgb, alpha * 0.6f);
                EffectMesh.vertex(b, c.cx + cos * r, y + wall, c.cz + sin * r, rgb, 0f);
                EffectMesh.vertex(b, c.cx + pc * r, py + wall, c.cz + ps * r, rgb, 0f);
            }
            pc = cos;
            ps = sin;
            py = y;
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Top of the ground at this column: scans down at most 48 blocks from the heightmap past leaves
     * and passable non-liquid blocks. Double.NaN when the chunk is not loaded or the column is empty.
     */
    private static double surface(double x, double z) {
        Minecraft mc = Minecraft.func_71410_x();
        // Floor, not a cast, so negative coordinates map to the right block.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Chunk coordinates are block coordinates shifted right by 4 (16-block chunks). An
        // unloaded chunk yields NaN, and the callers fall back and try again later.
        if (mc.field_71441_e.func_72863_F().func_186026_b(bx >> 4, bz >> 4) == null) {
            return Double.NaN;
        }
        // The heightmap value minus one is taken as the topmost block to test.
        int top = mc.field_71441_e.func_189649_b(bx, bz) - 1;
        if (top <= 0) {
            return Double.NaN;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(bx, top, bz);
        IBlockState state = mc.field_71441_e.func_180495_p(pos);
        // The scan stops 48 blocks down, and never below Y 1.
        int floor = Math.max(1, top - 48);
        while (pos.func_177956_o() > floor && (state.func_185904_a() == Material.field_151584_j
                || !state.func_185904_a().func_76230_c() && !state.func_185904_a().func_76224_d())) {
            pos.func_181079_c(bx, pos.func_177956_o() - 1, bz);
            state = mc.field_71441_e.func_180495_p(pos);
        }
        // Returns the Y just above the block where the scan stopped, which is the top face of the
        // ground. When the scan runs out at the floor it returns floor + 1.
        return pos.func_177956_o() + 1;
    }

    /**
     * The crack network: 18 wandering arms from near the centre, branching now and then, cut at a
     * radius of 180 and capped at 4200 segments. Each segment is {x0, z0, x1, z1, distance of its
     * start from the centre, width, cached ground height at the start, at the end}, relative to the centre.
     */
    private static List<double[]> cracks(long seed) {
        List<double[]> out = new ArrayList<double[]>();
        Deque<double[]> pending = new ArrayDeque<double[]>();
        // All draws come from one key counter that starts at 1000. Adding, removing or reordering
        // a draw shifts every later segment and changes the whole network.
        int arms = 18;
        int key = 1000;
        for (int arm = 0; arm < arms; arm++) {
            // Arms are evenly spaced around the centre, each shifted by up to 0.8 of the spacing.
            double a = (arm + GravityInversionRules.unit(seed, key++) * 0.8) * Math.PI * 2.0 / arms;
            // Arms start 1.5–4.5 blocks from the centre.
            double r0 = 1.5 + GravityInversionRules.unit(seed, key++) * 3.0;
            // {x, z, heading, length, width, may branch}
            pending.push(new double[] {Math.cos(a) * r0, Math.sin(a) * r0, a,
                    GravityInversionRules.RADIUS * (0.6 + 0.4 * GravityInversionRules.unit(seed, key++)), 1.6, 1.0});
        }
        // The deque is used as a stack, so branches from the latest arm are finished before the
        // next arm. The 4200 cap is checked only between pops, so the final walk can add a few
        // segments past it.
        while (!pending.isEmpty() && out.size() < 4200) {
            double[] p = pending.pop();
            double x = p[0];
            double z = p[1];
            double a = p[2];
            // Steps are truncated: an arm 144 blocks long makes 144 / 2.6 → 55 steps.
            int steps = (int) (p[3] / STEP);
            for (int s = 0; s < steps; s++) {
                // The heading wanders by up to ±0.3 rad per step.
                a += (GravityInversionRules.unit(seed, key++) - 0.5) * 0.6;
                double nx = x + Math.cos(a) * STEP;
                double nz = z + Math.sin(a) * STEP;
                // A walk stops as soon as its next point would leave the radius, so no segment
                // ends outside it.
                if (nx * nx + nz * nz > GravityInversionRules.RADIUS * GravityInversionRules.RADIUS) {
                    break;
                }
                // Width tapers linearly to 30% of the starting width at the last step.
                double width = p[4] * (1.0 - 0.7 * s / steps);
                // The start distance is what fissures, motes and debris compare with the front.
                // The two NaN slots are filled later by crackGround.
                out.add(new double[] {x, z, nx, nz, Math.sqrt(x * x + z * z), width, Double.NaN, Double.NaN});
                // The branch draw uses a key only on walks that may branch, so branch walks do not
                // use it.
                if (p[5] > 0.0 && GravityInversionRules.unit(seed, key++) < 0.12) {
                    // Side branches are thinner, shorter and do not branch again.
                    double side = GravityInversionRules.unit(seed, key++) < 0.5 ? -1.0 : 1.0;
                    pending.push(new double[] {nx, nz,
                            a + side * (0.5 + 0.5 * GravityInversionRules.unit(seed, key++)),
                            (steps - s) * STEP * (0.2 + 0.25 * GravityInversionRules.unit(seed, key++)),
                            width * 0.65, 0.0});
                }
                x = nx;
                z = nz;
            }
        }
        return out;
    }

    /**
     * How many blocks deep fragment {@code i} reaches under cell (u, v): 0 outside its ragged disk,
     * deepest at the centre, at most 18.
     */
    private static int depth(long seed, int i, int u, int v, double size) {
        // d is measured to the cell's centre, so cell (0,0) lies at distance √0.5 ≈ 0.71.
        double r = size / 2.0;
        double d = Math.hypot(u + 0.5, v + 0.5);
        // Each offset is shifted by 32 into a 64-wide slot, so keys stay distinct for offsets from
        // −32 to 31 and fragments up to 4096 keys apart.
        int key = 1_000_000 + i * 4096 + (u + 32) * 64 + (v + 32);
        // The edge is ragged: the cut-off radius varies per cell from 0.75 to 1.05 of r.
        if (d > r * (0.75 + 0.3 * GravityInversionRules.unit(seed, key))) {
            return 0;
        }
        double core = Math.max(0.0, 1.0 - d / (r * 1.05));
        // Any cell inside the disk gets at least 1 and at most 18. Example: size 8 at the centre
        // cell gives core ≈ 0.83 and 0.855·6.4 ≈ 5.5, scaled by 0.7–1.3 and truncated, for a depth
        // of 4 to 8.
        return Math.min(18, 1 + (int) (Math.pow(core, 0.85) * size * 0.8
                * (0.7 + 0.6 * GravityInversionRules.unit(seed, key + 2_000_000))));
    }

    /** Per-launch data: target centre, a lazily sampled terrain grid, the crack network and fragment meshes. */
    private static final class Cache {
        final long seed;
        /**
         * cx and cz are the centre of the target block; aimY is the top of the target block, the
         * base for all relative heights.
         */
        final double cx, cz, aimY;
        /**
         * Grid nodes per side; nodes run from −SPAN to +SPAN around the centre, CELL blocks apart.
         */
        final int cells;
        /**
         * Row-major by x then z. NaN marks a node whose column has not been sampled yet.
         */
        final double[] grid;
        final List<double[]> cracks;
        final double[] fragmentGround = new double[GravityInversionRules.FRAGMENTS];
        final float[][] meshes = new float[GravityInversionRules.FRAGMENTS][];
        /**
         * Stamp from the last draw, compared against the current time in cache to prune idle
         * caches.
         */
        long used;

        Cache(LaunchState launch) {
            this.seed = launch.getSeed();
            BlockTarget t = launch.getTarget();
            this.cx = t.getX() + 0.5;
            this.cz = t.getZ() + 0.5;
            this.aimY = t.getY() + 1;
            // The + 1 adds the far edge node, so the grid covers the full ±SPAN.
            this.cells = (int) Math.ceil(SPAN * 2.0 / CELL) + 1;
            this.grid = new double[cells * cells];
            java.util.Arrays.fill(grid, Double.NaN);
            java.util.Arrays.fill(fragmentGround, Double.NaN);
            // Built once per cache; the segments' ground slots are filled lazily later.
            this.cracks = GravityInversionScene.cracks(seed);
        }

        /** Terrain height between grid samples, interpolated bilinearly. */
        double ground(double x, double z) {
            // Fractional grid coordinates. For points off the grid the cell is clamped to an edge
            // and the fractions to 0–1, so the edge heights are returned.
            double gx = (x - cx + SPAN) / CELL;
            double gz = (z - cz + SPAN) / CELL;
            // The top index is capped at cells − 2 so that i + 1 stays inside the grid.
            int i = Math.max(0, Math.min(cells - 2, (int) Math.floor(gx)));
            int j = Math.max(0, Math.min(cells - 2, (int) Math.floor(gz)));
            double fx = Math.max(0.0, Math.min(1.0, gx - i));
            double fz = Math.max(0.0, Math.min(1.0, gz - j));
            double a = cell(i, j);
            double b = cell(i + 1, j);
            double c = cell(i, j + 1);
            double d = cell(i + 1, j + 1);
            return GravityInversionVisuals.mix(
                    GravityInversionVisuals.mix(a, b, fx),
                    GravityInversionVisuals.mix(c, d, fx), fz);
        }

        /** One grid sample; unloaded columns answer the aim height and are not cached. */
        private double cell(int i, int j) {
            double h = grid[i * cells + j];
            if (!Double.isNaN(h)) {
                return h;
            }
            // Samples the node's own world position, CELL blocks apart from its neighbours.
            h = surface(cx - SPAN + i * CELL, cz - SPAN + j * CELL);
            if (Double.isNaN(h)) {
                // Not cached, so the node is sampled again once its chunk loads.
                return aimY;
            }
            return grid[i * cells + j] = h;
        }

        /** Ground height at one end of a crack segment, cached in the segment once its column is loaded. */
        double crackGround(double[] segment, int slot, double x, double z) {
            if (!Double.isNaN(segment[slot])) {
                return segment[slot];
            }
            double h = surface(x, z);
            if (Double.isNaN(h)) {
                // The grid estimate is used until the column loads; the exact height is cached in
                // the segment after that.
                return ground(x, z);
            }
            return segment[slot] = h;
        }

        /**
         * Ground height under fragment {@code i}'s anchor relative to the aim height, cached once its
         * column is loaded; until then the interpolated grid height is returned.
         */
        double fragmentGround(int i) {
            if (!Double.isNaN(fragmentGround[i])) {
                return fragmentGround[i];
            }
            double[] anchor = GravityInversionRules.anchor(seed, i);
            double h = surface(cx + anchor[0], cz + anchor[1]);
            if (Double.isNaN(h)) {
                // Same fallback, relative to aimY like the cached value.
                return ground(cx + anchor[0], cz + anchor[1]) - aimY;
            }
            return fragmentGround[i] = h - aimY;
        }

        /**
         * Mesh of fragment {@code i} from the six blocks under its anchor. Unsuitable or unloaded
         * blocks are replaced by grass over dirt over stone; a mesh built on unloaded ground is not cached.
         */
        float[] mesh(int i) {
            if (meshes[i] != null) {
                return meshes[i];
            }
            Minecraft mc = Minecraft.func_71410_x();
            double[] anchor = GravityInversionRules.anchor(seed, i);
            int ax = (int) Math.floor(cx + anchor[0]);
            int az = (int) Math.floor(cz + anchor[1]);
            // Sampled at the block centre of the anchor column; the result is the Y just above the
            // ground.
            double top = surface(ax + 0.5, az + 0.5);
            boolean loaded = !Double.isNaN(top);
            // Layer d is taken from d + 1 blocks below pos, so layer 0 is the top ground block.
            // With no world data every layer takes its default.
            BlockPos pos = new BlockPos(ax, loaded ? (int) top : (int) aimY, az);
            IBlockState[] layers = new IBlockState[6];
            for (int d = 0; d < layers.length; d++) {
                IBlockState state = loaded ? mc.field_71441_e.func_180495_p(pos.func_177979_c(d + 1)) : null;
                // A block that fails the state check or does not render as a model is replaced, so
                // every layer yields a full textured cube.
                if (state == null || !state.func_185914_p()
                        || state.func_185901_i() != EnumBlockRenderType.MODEL) {
                    // Layer 0 takes the first default, layers 1–3 the second, and layers 4–5 the
                    // third.
                    state = (d == 0 ? Blocks.field_150349_c : d < 4
                            ? Blocks.field_150346_d : Blocks.field_150348_b).func_176223_P();
                }
                layers[d] = state;
            }
            float[] mesh = buildMesh(this, i, layers, pos);
            // A mesh built from defaults is returned but not stored, so a later frame rebuilds it
            // once the column has loaded.
            if (loaded) {
                meshes[i] = mesh;
            }
            return mesh;
        }
    }

    /** Sprites and tints of a block's top, side and bottom faces, taken from its baked model. */
    private static final class Skin {
        final TextureAtlasSprite top, side, bottom;
        final int topTint, sideTint, bottomTint;

        Skin(Minecraft mc, IBlockState state, BlockPos pos) {
            // Looks up the baked model for the state; the particle sprite stands in for any face
            // the model lacks.
            IBakedModel model = mc.func_175602_ab().func_184389_a(state);
            BakedQuad up = quad(model, state, EnumFacing.UP);
            // The north face stands for every side, so all four walls of a layer share one sprite
            // and tint.
            BakedQuad north = quad(model, state, EnumFacing.NORTH);
            BakedQuad down = quad(model, state, EnumFacing.DOWN);
            TextureAtlasSprite particle = model.func_177554_e();
            top = up != null ? up.func_187508_a() : particle;
            side = north != null ? north.func_187508_a() : particle;
            bottom = down != null ? down.func_187508_a() : particle;
            topTint = tint(mc, state, pos, up);
            sideTint = tint(mc, state, pos, north);
            bottomTint = tint(mc, state, pos, down);
        }

        /** The first quad for the face, falling back to unculled quads facing that way; null if none. */
        private static BakedQuad quad(IBakedModel model, IBlockState state, EnumFacing face) {
            try {
                List<BakedQuad> quads = model.func_188616_a(state, face, 0L);
                // Quads listed under the face come first; otherwise the unculled quads are
                // searched for one facing the same way.
                if (!quads.isEmpty()) {
                    return quads.get(0);
                }
                for (BakedQuad quad : model.func_188616_a(state, null, 0L)) {
                    if (quad.func_178210_d() == face) {
                        return quad;
                    }
                }
            } catch (RuntimeException ignored) {
                // Treated as a face without a quad.
            }
            return null;
        }

        private static int tint(Minecraft mc, IBlockState state, BlockPos pos, BakedQuad quad) {
            // Untinted and missing faces get white, so the sprite's own colours show unchanged.
            if (quad == null || !quad.func_178212_b()) {
                return 0xFFFFFF;
            }
            int color = mc.func_184125_al().func_186724_a(
                    state, mc.field_71441_e, pos, quad.func_178211_c());
            // −1 is taken as no colour. Otherwise the top byte is masked off, since MeshBuilder
            // reads only the lower 24 bits.
            return color == -1 ? 0xFFFFFF : color & 0xFFFFFF;
        }
    }

    /**
     * Builds a fragment as a stack of block cells: a textured top, a shaded bottom at each cell's
     * depth, and side walls wherever a neighbouring cell is shallower.
     */
    private static float[] buildMesh(Cache c, int i, IBlockState[] layers, BlockPos pos) {
        Minecraft mc = Minecraft.func_71410_x();
        Skin[] skins = new Skin[layers.length];
        for (int d = 0; d < layers.length; d++) {
            // One Skin per layer, each read at its own position below pos so tints can depend on
            // the block there.
            skins[d] = new Skin(mc, layers[d], pos.func_177979_c(d + 1));
        }
        double size = GravityInversionRules.anchor(c.seed, i)[2];
        // Cells run from −n to n − 1 on each axis, wide enough to cover a disk of radius size / 2.
        int n = (int) Math.ceil(size / 2.0) + 1;
        MeshBuilder out = new MeshBuilder();
        int[][] sides = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int u = -n; u < n; u++) {
            for (int v = -n; v < n; v++) {
                int depth = depth(c.seed, i, u, v, size);
                if (depth == 0) {
                    continue;
                }
                Skin top = skins[0];
                // Depth can reach 18 but there are only six layers, so deeper cell bottoms reuse
                // the last layer's skin.
                Skin bottom = skins[Math.min(depth - 1, skins.length - 1)];
                // Top at y = 0 at full brightness. The bottom at −depth lists its corners in
                // reverse order so it faces down, and is shaded to 0.45.
                out.face(u, 0, v, u + 1, 0, v, u + 1, 0, v + 1, u, 0, v + 1,
                        top.top, top.topTint, 1.0);
                out.face(u, -depth, v + 1, u + 1, -depth, v + 1, u + 1, -depth, v, u, -depth, v,
                        bottom.bottom, bottom.bottomTint, 0.45);
                for (int[] side : sides) {
                    int neighbour = depth(c.seed, i, u + side[0], v + side[1], size);
                    // Faces along Z are shaded 0.80 and faces along X 0.62, a fixed light in place
                    // of lighting.
                    double shade = side[0] == 0 ? 0.80 : 0.62;
                    // Only layers deeper than the neighbour get a wall, so faces between cells of
                    // equal depth are never emitted; outside the disk the neighbour's depth is 0
                    // and the full wall shows.
                    for (int layer = neighbour; layer < depth; layer++) {
                        Skin skin = skins[Math.min(layer, skins.length - 1)];
                        double yt = -layer;
                        double yb = -layer - 1;
                        if (side[1] < 0) { // -Z
                            out.face(u + 1, yt, v, u, yt, v, u, yb, v, u + 1, yb, v, skin.side, skin.sideTint, shade);
                        } else if (side[1] > 0) { // +Z
                            out.face(u, yt, v + 1, u + 1, yt, v + 1, u + 1, yb, v + 1, u, yb, v + 1, skin.side, skin.sideTint, shade);
                        } else if (side[0] < 0) { // -X
                            out.face(u, yt, v, u, yt, v + 1, u, yb, v + 1, u, yb, v, skin.side, skin.sideTint, shade);
                        } else { // +X
                            out.face(u + 1, yt, v + 1, u + 1, yt, v, u + 1, yb, v, u + 1, yb, v + 1, skin.side, skin.sideTint, shade);
                        }
                    }
                }
            }
        }
        return out.toArray();
    }

    /** Growable float[] of position, texture and colour vertices (8 floats each) for one slab mesh. */
    private static final class MeshBuilder {
        /**
         * Starts at 1024 floats (128 vertices) and doubles when full.
         */
        private float[] data = new float[1024];
        private int size;

        void face(double x0, double y0, double z0, double x1, double y1, double z1,
                  double x2, double y2, double z2, double x3, double y3, double z3,
                  TextureAtlasSprite sprite, int tint, double shade) {
            // Corners map to (u0,v0), (u1,v0), (u1,v1), (u0,v1) in order, so the whole sprite
            // covers each quad.
            float u0 = sprite.func_94209_e();
            float u1 = sprite.func_94212_f();
            float v0 = sprite.func_94206_g();
            float v1 = sprite.func_94210_h();
            // Tint channels are scaled to 0–1 and multiplied by shade; alpha is supplied when the
            // mesh is drawn.
            float r = (float) (((tint >> 16) & 0xFF) / 255.0 * shade);
            float g = (float) (((tint >> 8) & 0xFF) / 255.0 * shade);
            float b = (float) ((tint & 0xFF) / 255.0 * shade);
            put(x0, y0, z0, u0, v0, r, g, b);
            put(x1, y1, z1, u1, v0, r, g, b);
            put(x2, y2, z2, u1, v1, r, g, b);
            put(x3, y3, z3, u0, v1, r, g, b);
        }

        private void put(double x, double y, double z, float u, float v, float r, float g, float b) {
            // Makes room for one whole vertex before writing it.
            if (size + 8 > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[size++] = (float) x;
            data[size++] = (float) y;
            data[size++] = (float) z;
            data[size++] = u;
            data[size++] = v;
            data[size++] = r;
            data[size++] = g;
            data[size++] = b;
        }

        float[] toArray() {
            // Trimmed to the used length; fragments steps through this array 8 floats at a time.
            return Arrays.copyOf(data, size);
        }
    }

}
