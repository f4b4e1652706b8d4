/*
 * Draws one frame of a scripted asteroid-pull sequence as a function of age, the launch's target
 * and seed, and an emission flag. drawLocal sets the order: the carrier hull, lance and asteroid
 * body are drawn first, then additive blending is set and each effect stage checks age against its
 * own time window. All randomness goes through variation(seed, salt), so one launch keeps the same
 * layout on every frame. Passes that draw solid rocks or shadows switch to alpha blending and call
 * restoreAdditive afterwards. When emission is true, smoke, dust, rocks and the shadow are skipped
 * and only glowing parts are drawn.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AsteroidPullerTiming;
import fr.brasabex.beyondthespace.api.AsteroidTrajectory;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.nio.FloatBuffer;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Renders the asteroid-puller sequence: the graviton lance is dropped by the
 * carrier and lands, charges and fires a tether at the asteroid, holds it
 * through re-entry, and the scene ends with the impact, its cloud, crater
 * and debris.
 */
final class AsteroidPullerScene {

    /**
     * Colours are packed 0xRRGGBB ints, the form every EffectMesh and sprite call here takes.
     */
    static final int GRAVITY = 0xB58AFF;
    static final int GRAVITY_CORE = 0xF4ECFF;
    static final int AMBER = 0xFFB56A;
    static final int CYAN = 0x6BE6FF;
    /**
     * One full turn in radians, used for evenly spaced angles such as i * TAU / 18.
     */
    private static final double TAU = Math.PI * 2.0;
    /** Radius scale of the asteroid and its effects. */
    private static final double R = 80.0;

    /**
     * Light direction shared with AsteroidModel; shadow() divides by its Y component to project
     * the rock onto the ground.
     */
    private static final double[] SUN = AsteroidModel.SUN;
    /**
     * Scratch buffer for the 16 modelview floats, reused by every eye() call, so calls must not
     * overlap.
     */
    private static final FloatBuffer MODELVIEW = BufferUtils.createFloatBuffer(16);

    /**
     * Eight corners of a lopsided unit box; rock() scales and spins them into one debris chunk.
     */
    private static final double[][] ROCK = {
        {-0.9, -0.55, -0.7}, {0.85, -0.4, -0.65}, {1.0, 0.7, -0.55}, {-0.7, 0.95, -0.5},
        {-0.75, -0.5, 0.7}, {0.95, -0.35, 0.7}, {0.6, 0.6, 1.0}, {-0.8, 0.8, 0.65}
    };
    /**
     * Twelve triangles as corner indices, two per face, six indices per face, so face k is entries
     * 6k to 6k+5.
     */
    private static final int[] ROCK_FACES = {
        0, 1, 2, 0, 2, 3, 5, 4, 7, 5, 7, 6,
        4, 0, 3, 4, 3, 7, 1, 5, 6, 1, 6, 2,
        3, 2, 6, 3, 6, 7, 4, 5, 1, 4, 1, 0
    };
    /**
     * One brightness factor per face, picked in rock() as ROCK_SHADE[i / 6].
     */
    private static final double[] ROCK_SHADE = {0.62, 0.76, 0.52, 0.84, 0.96, 0.46};

    private AsteroidPullerScene() {}

    /**
     * Clamped smoothstep: inputs outside 0..1 are held at the ends, and the curve has zero slope
     * at both. For example smooth(0.25) = 0.0625 * 2.5 = 0.15625 and smooth(0.5) = 0.5. Nearly
     * every fade in the scene is smooth((age - start) / length), which rises from 0 at start to 1
     * at start + length.
     */
    static double smooth(double value) {
        double t = Math.max(0, Math.min(1, value));
        return t * t * (3 - 2 * t);
    }

    /** Translates to the target block and renders the scene there. */
    static void draw(LaunchState launch, double age, boolean emission) {
        // Outside the sequence nothing is pushed, so a finished or not-yet-started launch costs
        // nothing.
        if (age < 0 || age >= AsteroidPullerTiming.END) return;
        GL11.glPushMatrix();
        try {
            // The scene origin sits at the block's horizontal centre and 1.1 above its lower face,
            // so every effect below uses target-local coordinates with ground zero at (0, y, 0).
            GL11.glTranslated(launch.getTarget().getX() + 0.5, launch.getTarget().getY() + 1.1,
                              launch.getTarget().getZ() + 0.5);
            drawLocal(launch, age, emission);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /** Renders the scene in target-local space. */
    static void drawLocal(LaunchState launch, double age, boolean emission) {
        // Repeats the window check from draw() because drawLocal can also be called directly by
        // code that has already set up the local transform.
        if (age < 0 || age >= AsteroidPullerTiming.END) return;
        // Every blend-mode change below is undone by the matching glPopAttrib in the finally
        // block, even if a stage throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            // The camera position must be read now, before any stage pushes its own transform, so
            // it stays in the same target-local space as the effect geometry used by ribbon and
            // shockDome.
            double[] eye = eye();
            CarrierFlight.Plan plan = AsteroidPullerLance.plan(launch);
            GravitonLanceModel.Pose lance = AsteroidPullerLance.pose(plan, age);
            long seed = launch.getSeed();

            // Solid pieces are drawn before restoreAdditive so they keep whatever blending the
            // caller set; only the effects after it rely on additive blending.
            CarrierRenderer.drawHull(plan, age, emission);
            GravitonLanceModel.draw(lance, emission);

            double[] centre = AsteroidTrajectory.position(age);
            double heat = heat(age);

            // The rock body exists from age 90 until the impact frame; asteroid() and the ionized
            // wake in trail() use the same 90 cut-off so wake and body appear together.
            if (age >= 90 && age < AsteroidPullerTiming.IMPACT) {
                GL11.glPushMatrix();
                GL11.glTranslated(centre[0], centre[1], centre[2]);
                AsteroidModel.draw(age, heat, 1.0, emission);
                GL11.glPopMatrix();
            }

            // From here on the default blend is additive; any stage that changes it must put it
            // back with this call.
            restoreAdditive();

            beacon(plan, age, emission);
            uplink(plan, age, emission);
            CarrierRenderer.drawEffects(plan, age, emission);

            // Before the impact all approach stages run and each one returns early outside its own
            // window; from IMPACT onward only impact() draws.
            if (age < AsteroidPullerTiming.IMPACT) {
                descent(plan, lance, age, emission, seed);
                charge(plan, lance, age, emission, seed);
                if (age >= 90) asteroid(age, centre, heat, emission, eye, seed);
                tether(lance, age, centre, emission, eye);
            }

            if (age >= AsteroidPullerTiming.IMPACT) impact(age, emission, eye, seed);
        } finally {
            GL11.glPopAttrib();
        }
    }

    /** Re-entry heat of the asteroid, faded in over its final approach. */
    static double heat(double age) {
        // The trajectory's entry heat is faded in over 24 ticks starting 16 before ATMOSPHERE. At
        // ATMOSPHERE - 4 the factor is smooth(0.5) = 0.5, and from ATMOSPHERE + 8 the full entry
        // heat is used.
        return AsteroidTrajectory.entryHeat(age) * smooth((age - AsteroidPullerTiming.ATMOSPHERE + 16) / 24.0);
    }

    /* ---------------- The lance parked under the carrier ---------------- */

    private static void beacon(CarrierFlight.Plan plan, double age, boolean emission) {
        // The beacon stops completely at age 202; until then its brightness 'on' controls the
        // fade.
        if (age >= 202) return;
        double x = plan.anchorX;
        double y = plan.anchorY;
        double z = plan.anchorZ;
        // on is 1 until LAND and falls to 0 over the next 24 ticks.
        float on = (float) (1 - smooth((age - AsteroidPullerTiming.LAND) / 24.0));

        // Amber guide rings around the anchor point.
        EffectMesh.glowRing(x, y + 0.06, z, 0.7, 0.09, AMBER, on * 0.7F);
        // Three rings each run a cycle of 22 ticks, offset by a third of a cycle. As phase goes
        // from 0 to 1 the radius grows from 1 to 8 and the alpha falls to 0, so the rings pulse
        // outward.
        for (int ring = 0; ring < 3; ring++) {
            double phase = (age / 22.0 + ring / 3.0) % 1.0;
            EffectMesh.glowRing(x, y + 0.08, z, 1.0 + phase * 7.0, 0.12,
                AMBER, (float) (on * 0.5 * (1.0 - phase)));
        }
        MoonAttractVfx.glow(x, y + 0.3, z, 0.8, 0xFFC477, on * 0.45F);

        // Cyan field ring and rotating arcs around the anchor.
        double arm = smooth((age - AsteroidPullerTiming.RELEASE + 10) / 14.0) * (1 - smooth((age - AsteroidPullerTiming.LAND) / 16.0));
        // arm rises over the 14 ticks from RELEASE - 10 and falls over 16 ticks after LAND; below
        // 0.01 the cyan ring and the four arcs are skipped.
        if (arm > 0.01) {
            double spin = age * 0.04;
            // Four arcs a quarter turn apart, each 0.7 radians long, all turned together by spin.
            EffectMesh.glowRing(x, y + 0.1, z, 8.799999999999999, 0.18, CYAN, (float) (arm * 0.55));
            for (int arc = 0; arc < 4; arc++) {
                EffectMesh.arc(x, y + 0.12, z, 10.0, 0.2,
                    spin + arc * TAU / 4, spin + arc * TAU / 4 + 0.7, CYAN, (float) (arm * 0.7));
            }
        }

        // Rising smoke above the anchor.
        if (emission) return;
        MoonAttractVfx.Sprites smoke = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
        // 24 puffs are born 2.5 ticks apart and each loops every 60 ticks. Puffs whose first birth
        // is still in the future are skipped, so the column builds up over the first 57.5 ticks.
        for (int i = 0; i < 24; i++) {
            double born = age - i * 2.5;
            if (born < 0) continue;
            // t is the puff's progress through its 60-tick life; alpha uses sin(PI * t), so each
            // puff fades in and out instead of popping at the loop point.
            double t = (born % 60.0) / 60.0;
            double rise = 0.3 + t * 14;
            double drift = t * t * 2.2;
            smoke.add(x + Math.sin(i * 2.4 + t * 3) * (0.2 + t * 0.7) + drift,
                y + rise,
                z + Math.cos(i * 1.7) * (0.2 + t * 0.7),
                0.6 + t * 1.9, 0.85 + t * 2.1, i * 0.7 + t * 0.4,
                i % 3 == 0 ? 0xE9AB60 : 0xC47838,
                (float) (on * 0.55 * Math.sin(Math.PI * t)), i);
        }
        smoke.draw();
    }

    private static void uplink(CarrierFlight.Plan plan, double age, boolean emission) {
        // The uplink beam runs from UPLINK to age 124.
        if (age < AsteroidPullerTiming.UPLINK || age > 124) return;
        // The beam head is capped 48 below the carrier station height.
        double top = plan.stationY() - 42.0 - 6.0;
        // The head climbs 95 per tick; for example 0.5 ticks after UPLINK it is at 47.5, unless
        // top is lower.
        double head = Math.min(top, (age - AsteroidPullerTiming.UPLINK) * 95);
        float on = (float) (smooth((age - AsteroidPullerTiming.UPLINK) / 2.0)
            * (1 - smooth((age - 104) / 18.0)));
        beam(plan.anchorX, plan.anchorY + 0.2, plan.anchorZ, plan.anchorX, plan.anchorY + head, plan.anchorZ,
            0.30, AMBER, on);
        beam(plan.anchorX, plan.anchorY + 0.2, plan.anchorZ, plan.anchorX, plan.anchorY + head, plan.anchorZ,
            0.08, 0xFFF4DE, on);

        MoonAttractVfx.Sprites pulses = new MoonAttractVfx.Sprites(MoonAttractVfx.GLOW, true);
        for (int i = 0; i < 6; i++) {
            // Pulse heights wrap at the current head height. max(1, head) keeps the modulus
            // non-zero on the first frame, when head is 0.
            double h = ((age - AsteroidPullerTiming.UPLINK) * 40 + i * top / 6) % Math.max(1, head);
            pulses.add(plan.anchorX, plan.anchorY + h, plan.anchorZ, 2.2, 2.2, 0,
                0xFFD9A0, on * 0.5F, 0);
        }
        // A larger, brighter glow marks the climbing head of the beam.
        pulses.add(plan.anchorX, plan.anchorY + head, plan.anchorZ, 6, 6, 0, 0xFFE7C4, on * 0.8F, 0);
        pulses.draw();
    }

    /* ---------------- The free-fall, with the brakes ---------------- */

    private static void descent(CarrierFlight.Plan plan, GravitonLanceModel.Pose p, double age,
                                boolean emission, long seed) {
        // The descent effects cover ages 99 to 216.
        if (age < 99 || age > 216) return;
        // Underside of the lance body in world-local Y: foot height plus the current lift and
        // squat, plus the 2.2 body offset.
        double bottom = p.y + p.lift + 2.2 + p.squat;
        double release = age - AsteroidPullerTiming.RELEASE;

        // The release flash runs from 3 ticks before RELEASE to 14 after. It ramps in over those
        // first 3 ticks, then decays with a 3-tick time constant while its ring widens by 1.8 per
        // tick.
        if (release > -3 && release < 14) {
            float flash = (float) (Math.exp(-Math.max(0, release) / 3.0)
                * smooth((release + 3) / 3.0));
            MoonAttractVfx.glow(p.x, bottom + 9.6 - 2.2, p.z,
                6.0 + release, 0xBFF4FF, flash * 0.7F);
            ring(p.x, bottom + 7.4, p.z, 0, 1, 0, 3 + Math.max(0, release) * 1.8, 0.4, CYAN,
                flash * 0.6F);
        }

        // Heating under the falling lance, scaled by its fall speed.
        double speed = AsteroidPullerLance.fallSpeed(plan, age);
        // Heating ramps in over ages 112 to 122 and fades out over ages 148 to 156.
        double heating = smooth((age - 112) / 10.0)
            * (1 - smooth((age - 150 + 2) / 8.0));
        if (heating > 0.01) {
            // The flame strength follows fall speed and saturates at 12; at speed 6 it is half.
            float hot = (float) (heating * Math.min(1, speed / 12.0));
            flame(p.x, bottom - 0.4, p.z, 0, 1, 0, 4.4, 8.0 + speed * 2.6, 0xFFE9C8, 0xFF7A3A, hot * 0.6F);
            MoonAttractVfx.glow(p.x, bottom - 0.6, p.z, 5.0 + speed * 0.3, 0xFFB46E, hot * 0.7F);
            ring(p.x, bottom - 0.2, p.z, 0, 1, 0, 4.4, 0.6, 0xFFD2A0, hot * 0.5F);
        }

        // Four retro jets braking before touchdown.
        double reverse = smooth((age - AsteroidPullerTiming.RETRO) / 4.0)
            * (1 - smooth((age - 172 + 1) / 3.0));
        // Retro thrust ramps in over the 4 ticks after RETRO and fades out over ages 171 to 174.
        // Each jet points straight down and its length flickers by up to 15 percent.
        if (reverse > 0.01) {
            for (int i = 0; i < 4; i++) {
                // The four jets sit a quarter turn apart, starting half-way between the axes, on a
                // circle of radius 2.2 around the lance centre.
                double a = 0.7853981633974483 + i * Math.PI / 2.0;
                double jx = p.x + Math.cos(a) * 2.2;
                double jz = p.z - Math.sin(a) * 2.2;
                double flicker = 0.85 + 0.15 * Math.sin(age * 3.3 + i);
                flame(jx, bottom - 0.1, jz, 0, -1, 0, 0.75, (4.0 + 12.0 * reverse) * flicker,
                    0xFFFFFF, 0x8FE4FF, (float) reverse);
                MoonAttractVfx.glow(jx, bottom - 0.5, jz, 2.4, 0xBFF4FF,
                    (float) (reverse * 0.8));
            }
        }

        // Skids touch, struts settle: dust rings, then holding dust.
        double landed = (1 - smooth((p.lift - 3) / 30.0))
            * smooth((age - 150) / 6.0);
        // landed is full once lift is at most 3, zero at lift 33 or more, and also ramps over the
        // 6 ticks after age 150. Every dust sprite here shares one batch, drawn once at the end
        // and only outside the emission pass.
        if (!emission && age < 212) {
            MoonAttractVfx.Sprites dust = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
            // The touchdown dust ring only shows while the lance is close to the ground, up to age
            // 174.
            if (landed > 0.01 && age < 174) {
                for (int i = 0; i < 18; i++) {
                    double a = i * TAU / 18 + age * 0.05;
                    // Each mote's radius cycles from 4 to 18; its alpha falls linearly to 0 at the
                    // outer edge and it rises slightly as it spreads.
                    double r = 4 + ((age * 0.9 + i * 3.1) % 14);
                    dust.add(p.x + Math.cos(a) * r, p.y + 0.8 + (r - 4) * 0.08, p.z + Math.sin(a) * r,
                        1.6 + r * 0.12, 1.2 + r * 0.06, i * 0.7, 0xB5A894,
                        (float) (landed * 0.32 * (1 - (r - 4) / 14.0)), i);
                }
            }
            // holding counts ticks since LAND; the settled dust spreads until tick 30 and fades
            // over 40 ticks.
            double holding = age - AsteroidPullerTiming.LAND;
            if (holding >= 0) {
                for (int i = 0; i < 26; i++) {
                    double a = i * TAU / 26 + variation(seed, i) * 0.3;
                    // The spread radius grows at 0.75 per tick up to 30 ticks and is scaled per
                    // mote by 0.7 to 1.3. For example it reaches at most 3 + 22.5 * 1.3 = 32.25.
                    double r = 3 + Math.min(holding, 30) * 0.75
                        * (0.7 + variation(seed, i + 40) * 0.6);
                    dust.add(p.x + Math.cos(a) * r, p.y + 0.9 + holding * 0.04, p.z + Math.sin(a) * r,
                        2.2 + holding * 0.08, 1.4 + holding * 0.05, i * 0.61 + holding * 0.02,
                        0xA89B88, (float) (0.45 * (1 - smooth(holding / 40.0))), i);
                }
            }
            // Dust kicked up at each foot as the lance anchors.
            double settle = age - AsteroidPullerTiming.ANCHOR;
            // For 30 ticks after ANCHOR, five puffs around each of the four feet widen and fade
            // linearly.
            if (settle >= 0 && settle < 30) {
                for (int leg = 0; leg < 4; leg++) {
                    double[] foot = GravitonLanceModel.foot(p, leg);
                    for (int i = 0; i < 5; i++) {
                        double a = i * TAU / 5 + leg;
                        double r = 0.8 + settle * 0.12;
                        dust.add(foot[0] + Math.cos(a) * r, p.y + 0.6 + settle * 0.05,
                            foot[2] + Math.sin(a) * r, 1.0 + settle * 0.05, 0.8, i + leg,
                            0x9C8F7C, (float) (0.4 * (1 - settle / 30.0)), i);
                    }
                }
            }
            dust.draw();
        }
        // Ground-ring flash on touchdown.
        double plant = age - AsteroidPullerTiming.LAND;
        // A blue ground ring widens by 1.1 per tick for 30 ticks after LAND, with a flash that
        // decays over 3 ticks.
        if (plant >= 0 && plant < 30) {
            EffectMesh.glowRing(p.x, p.y + 0.12, p.z, 3.0 + plant * 1.1, 0.35, 0x9BCEFF,
                (float) (0.5 * (1 - plant / 30.0)));
            MoonAttractVfx.glow(p.x, p.y + 0.5, p.z, 9.0, 0xD7F4FF,
                (float) (0.5 * Math.exp(-plant / 3.0)));
        }
        // Glow at each foot as it anchors.
        double anchor = age - AsteroidPullerTiming.ANCHOR;
        // For 20 ticks after ANCHOR, each foot gets a glow and a ring that fade with a 4-tick time
        // constant.
        if (anchor >= 0 && anchor < 20) {
            for (int leg = 0; leg < 4; leg++) {
                double[] foot = GravitonLanceModel.foot(p, leg);
                float on = (float) Math.exp(-anchor / 4.0);
                MoonAttractVfx.glow(foot[0], p.y + 0.3, foot[2], 2.5 + anchor * 0.2,
                    0xBFF4FF, on * 0.8F);
                EffectMesh.glowRing(foot[0], p.y + 0.1, foot[2], 1.2 + anchor * 0.35, 0.15,
                    CYAN, on * 0.7F);
            }
        }
    }

    /* ---------------- Magnet ignites, lance fires ---------------- */

    private static void charge(CarrierFlight.Plan plan, GravitonLanceModel.Pose p, double age,
                               boolean emission, long seed) {
        // The charge and fire effects cover ages 320 to 422.
        if (age < 320 || age > 422) return;
        double[] m = GravitonLanceModel.muzzle(p);
        double[] a = GravitonLanceModel.axis(p);
        // Before FIRE, build ramps over the 40 ticks after CHARGE. From FIRE onward it decays with
        // a 5-tick time constant, so the haze shrinks after the shot.
        double build = age < AsteroidPullerTiming.FIRE
            ? smooth((age - AsteroidPullerTiming.CHARGE) / 40.0)
            : Math.exp(-(age - AsteroidPullerTiming.FIRE) / 5.0);
        // clamp ramps in over the 12 ticks after MAXIMUM_CHARGE and is forced to 0 at FIRE, which
        // stops the discharge arcs and the extra haze size at the shot.
        double clamp = smooth((age - AsteroidPullerTiming.MAXIMUM_CHARGE) / 12.0)
            * (age < AsteroidPullerTiming.FIRE ? 1 : 0);

        if (build > 0.01) {
            MoonAttractVfx.Sprites glow = new MoonAttractVfx.Sprites(MoonAttractVfx.GLOW, true);
            // Expanding field haze.
            glow.add(m[0], m[1], m[2], 1.0 + 3.0 * build + 2.0 * clamp, 1.0 + 3.0 * build + 2.0 * clamp, 0,
                GRAVITY_CORE, (float) (0.4 + 0.6 * build), 0);
            glow.add(m[0], m[1], m[2], 4.0 + 9.0 * build, 4.0 + 9.0 * build, 0, GRAVITY,
                (float) (0.35 * build), 0);
            // Inbound motes rushing the aperture.
            for (int i = 0; i < 28; i++) {
                // Each of the 28 motes has a seeded offset in its cycle, and the cycle speeds up
                // as build grows.
                double phase = (age * (0.03 + 0.02 * build) + variation(seed, i)) % 1.0;
                // The radius shrinks from 11 to 0 as phase reaches 1, and the mote also slides 0.4
                // * r back along the axis, so the motes spiral into the aperture from behind it.
                // Their alpha grows with phase.
                double r = 11.0 * (1 - phase);
                double a2 = i * 2.39996 + phase * 5.0;
                double[] perp = perpendicular(a, a2, r);
                glow.add(m[0] + perp[0] - a[0] * r * 0.4, m[1] + perp[1] - a[1] * r * 0.4,
                    m[2] + perp[2] - a[2] * r * 0.4,
                    0.35 + 0.3 * phase, 0.35 + 0.3 * phase, 0,
                    i % 3 == 0 ? GRAVITY_CORE : GRAVITY,
                    (float) (build * 0.8 * phase), 0);
            }
            glow.draw();
            // Converging rings along the axis.
            for (int ring = 0; ring < 3; ring++) {
                // phase runs from 1 down to 0, so each ring shrinks from radius 7.5 to 1.5 while
                // getting brighter, which reads as rings converging on the muzzle.
                double phase = 1.0 - ((age * 0.05 + ring / 3.0) % 1.0);
                ring(m[0], m[1], m[2], a[0], a[1], a[2], 1.5 + 6.0 * phase, 0.25, GRAVITY,
                    (float) (build * 0.55 * (1 - phase)));
            }
            // The arcs only run once the clamp phase has started.
            if (clamp > 0) arcs(m, a, age, (float) clamp);
        }

        // Dust and pebbles lifted off the ground by the building field.
        if (!emission && age < 400) {
            // warm ramps over 30 ticks after CHARGE and, after FIRE, fades over 20 ticks; it
            // drives both the dust and the hovering pebbles.
            double warm = smooth((age - AsteroidPullerTiming.CHARGE) / 30.0)
                * (age < AsteroidPullerTiming.FIRE ? 1.0 : 1 - smooth((age - AsteroidPullerTiming.FIRE) / 20.0));
            if (warm > 0.01) {
                MoonAttractVfx.Sprites dust = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
                for (int i = 0; i < 20; i++) {
                    double phase = (age * 0.012 + variation(seed, i + 300)) % 1.0;
                    double a2 = i * 2.39996 + age * 0.01;
                    double r = 5 + 10 * variation(seed, i + 320);
                    dust.add(p.x + Math.cos(a2) * r, p.y + 0.5 + phase * 7.0,
                        p.z + Math.sin(a2) * r, 1.6 + phase * 2.0, 1.2 + phase * 1.5, i,
                        0xA49884, (float) (warm * 0.3 * Math.sin(Math.PI * phase)), i);
                }
                dust.draw();
                BufferBuilder mesh = Tessellator.func_178181_a().func_178180_c();
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                mesh.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
                for (int i = 0; i < 26; i++) {
                    double a2 = i * 2.39996;
                    double r = 4 + 9 * variation(seed, i + 360);
                    // Each pebble's seeded hover height between 0.6 and 4.1 scales with warm, plus
                    // a bob of up to 0.15 that also scales with warm, so they settle as warm
                    // falls.
                    double hover = warm * (0.6 + 3.5 * variation(seed, i + 380))
                        + Math.sin(age * 0.2 + i) * 0.15 * warm;
                    rock(mesh, p.x + Math.cos(a2) * r,
                        p.y + 0.2 + hover,
                        p.z + Math.sin(a2) * r, 0.18 + 0.25 * variation(seed, i + 400),
                        age * 0.05 + i, 0x8A7F70, (float) Math.min(1, warm * 3.0));
                }
                Tessellator.func_178181_a().func_78381_a();
                restoreAdditive();
            }
        }

        double since = age - AsteroidPullerTiming.FIRE;
        // since counts ticks after FIRE; muzzle flash, shock rings, ground ring and dust slam all
        // last 40 ticks.
        if (since >= 0 && since < 40) {
            // Muzzle flash at the moment of firing.
            float flash = (float) Math.exp(-since / 3.0);
            MoonAttractVfx.glow(m[0], m[1], m[2], 10.0 + since * 1.5, GRAVITY_CORE, flash);
            // Train of ring shockwaves shed ahead of the muzzle.
            for (int ring = 0; ring < 3; ring++) {
                // The three shock rings start 2 ticks apart. Each travels 0.8 per tick along the
                // lance axis while widening by 1.6 per tick.
                double local = since - ring * 2;
                if (local < 0) continue;
                ring(m[0] + a[0] * local * 0.8, m[1] + a[1] * local * 0.8, m[2] + a[2] * local * 0.8,
                    a[0], a[1], a[2], 2.0 + local * 1.6, 0.5, GRAVITY,
                    (float) (0.7 * Math.exp(-local / 8.0)));
            }
            // Ground ring and dust slam.
            EffectMesh.glowRing(p.x, p.y + 0.2, p.z, 6.0 + since * 2.4, 0.6, 0xC9B4FF,
                (float) (0.5 * (1 - since / 40.0)));
            if (!emission) {
                MoonAttractVfx.Sprites blast = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
                for (int i = 0; i < 22; i++) {
                    double a2 = i * TAU / 22;
                    double r = 6 + since * 1.8;
                    blast.add(p.x + Math.cos(a2) * r, p.y + 1.0 + since * 0.05, p.z + Math.sin(a2) * r,
                        2.2 + since * 0.1, 1.6, i, 0xB3A691, (float) (0.4 * (1 - since / 40.0)), i);
                }
                blast.draw();
            }
        }

        // The pulse travels from the muzzle to the asteroid's intercept point.
        if (age >= AsteroidPullerTiming.FIRE && age < AsteroidPullerTiming.LOCK) {
            // The pulse runs from FIRE until LOCK, aimed at the trajectory's intercept point.
            double[] hit = AsteroidTrajectory.interceptPoint();
            // The origin uses the lance pose at FIRE rather than the current pose, so the pulse's
            // start point stays fixed while it flies.
            double[] origin = GravitonLanceModel.muzzle(AsteroidPullerLance.pose(plan, AsteroidPullerTiming.FIRE));
            // t reaches 1, which puts the head on the intercept point, 12 ticks after FIRE; 6
            // ticks in, the head is half-way.
            double t = (age - AsteroidPullerTiming.FIRE) / 12.0;
            double bx = origin[0] + (hit[0] - origin[0]) * t;
            double by = origin[1] + (hit[1] - origin[1]) * t;
            double bz = origin[2] + (hit[2] - origin[2]) * t;
            // The bright segment spans the last 0.18 of the path behind the head, clamped so that
            // it never starts behind the muzzle.
            double tail = Math.max(0, t - 0.18);
            double tx = origin[0] + (hit[0] - origin[0]) * tail;
            double ty = origin[1] + (hit[1] - origin[1]) * tail;
            double tz = origin[2] + (hit[2] - origin[2]) * tail;
            beam(tx, ty, tz, bx, by, bz, 1.2, GRAVITY, 0.8F);
            beam(tx, ty, tz, bx, by, bz, 0.3, GRAVITY_CORE, 1.0F);
            // Faint trace back to the muzzle.
            beam(origin[0], origin[1], origin[2], bx, by, bz, 0.5, GRAVITY, 0.18F);
            MoonAttractVfx.glow(bx, by, bz, 14, GRAVITY, 0.6F);
            MoonAttractVfx.glow(bx, by, bz, 5, 0xFFFFFF, 0.95F);
        }
    }

    /* ---------------- The impactor hangs in the black ---------------- */

    private static void tether(GravitonLanceModel.Pose p, double age, double[] centre, boolean emission, double[] eye) {
        // The tether lasts from LOCK to age 568; 'on' fades it out over the 3 ticks after SEVER.
        if (age < AsteroidPullerTiming.LOCK || age > 568) return;
        double[] m = GravitonLanceModel.muzzle(p);
        double[] v = AsteroidTrajectory.velocity(age);
        double len = Math.sqrt(square(centre[0] - m[0]) + square(centre[1] - m[1])
            + square(centre[2] - m[2]));
        // Unit direction from the muzzle to the rock centre.
        double[] d = {(centre[0] - m[0]) / len, (centre[1] - m[1]) / len, (centre[2] - m[2]) / len};
        // The tether ends 72 short of the rock centre along that direction, rather than at the
        // centre itself.
        double[] end = {m[0] + d[0] * (len - 72.0),
            m[1] + d[1] * (len - 72.0),
            m[2] + d[2] * (len - 72.0)};
        // Transverse slack trailing the rock's sideways motion.
        double along = v[0] * d[0] + v[1] * d[1] + v[2] * d[2];
        // Only the part of the rock's velocity across the tether is kept, reversed and scaled by
        // 3.2. Bowing the line against it makes the slack trail behind the sideways motion.
        double[] lag = {-(v[0] - along * d[0]) * 3.2, -(v[1] - along * d[1]) * 3.2, -(v[2] - along * d[2]) * 3.2};
        float on = (float) (smooth((age - AsteroidPullerTiming.LOCK) / 3.0)
            * (1 - smooth((age - AsteroidPullerTiming.SEVER) / 3.0)));
        // Strain builds as the rock approaches entry.
        double strain = smooth((age - AsteroidPullerTiming.BEND_END) / 50.0);
        // A flicker factor between about 0.7 and 1.1 from two sines; the third term adds faster
        // shimmer as strain grows.
        float stress = (float) (0.85 + 0.15 * Math.sin(age * 4.1) * Math.sin(age * 1.7) + 0.1 * strain * Math.sin(age * 9));
        int steps = 40;
        double[][] path = new double[steps + 1][];
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            // Parabolic sag that is 0 at both ends and 1 mid-way (at f = 0.25 it is 0.75), so the
            // muzzle and the rock end stay pinned while the middle bows by the full lag.
            double sag = 4.0 * f * (1 - f);
            path[i] = new double[] {
                m[0] + (end[0] - m[0]) * f + lag[0] * sag,
                m[1] + (end[1] - m[1]) * f + lag[1] * sag,
                m[2] + (end[2] - m[2]) * f + lag[2] * sag
            };
        }
        // Soft wide ribbon + hot bright filament.
        double[] width = new double[steps + 1];
        float[] alpha = new float[steps + 1];
        // The wide soft ribbon gets 3.4 to 5.4 width and 0.32 of the alpha; the same arrays are
        // then overwritten for the core ribbon.
        for (int i = 0; i <= steps; i++) {
            width[i] = 3.4 + 2.0 * strain;
            alpha[i] = on * 0.32F * stress;
        }
        ribbon(path, width, GRAVITY, alpha, eye);
        for (int i = 0; i <= steps; i++) {
            width[i] = 0.9 + 0.5 * strain;
            alpha[i] = on * stress;
        }
        ribbon(path, width, GRAVITY_CORE, alpha, eye);
        // Two counter-wound helical strands around the tether.
        for (int thread = 0; thread < 2; thread++) {
            double[][] strand = new double[steps + 1][];
            for (int i = 0; i <= steps; i++) {
                double f = (double) i / steps;
                // The two strands twist in opposite directions along the length and start half a
                // turn apart; len * 0.045 sets the number of turns, so a longer tether has more
                // twists.
                double phase = f * len * 0.045 * (thread == 0 ? 1 : -1) + age * 0.35 + thread * Math.PI;
                // The strands stand furthest off the tether mid-way (3.7 at rest) and move out by
                // strain as it rises.
                double offset = 2.2 + 1.5 * Math.sin(Math.PI * f) + strain;
                double[] perp = perpendicular(d, phase, offset);
                strand[i] = new double[] {path[i][0] + perp[0], path[i][1] + perp[1], path[i][2] + perp[2]};
                width[i] = 0.35;
                alpha[i] = on * 0.7F;
            }
            ribbon(strand, width, thread == 0 ? 0xD9C7FF : CYAN, alpha, eye);
        }
        // Pulses slipping along the tether toward the muzzle.
        for (int i = 0; i < 7; i++) {
            // phase falls from 1 to 0 over time, so each of the seven rings moves from the rock
            // end toward the muzzle. Its alpha is 0 at both ends.
            double phase = 1.0 - ((age * 0.035 + i / 7.0) % 1.0);
            // The phase is rounded to the nearest of the 41 path samples, so at stays between 0
            // and steps.
            int at = (int) Math.round(phase * steps);
            ring(path[at][0], path[at][1], path[at][2], d[0], d[1], d[2],
                3.0 + 4.0 * phase, 0.35, GRAVITY,
                on * (float) (0.5 * Math.sin(Math.PI * phase)));
        }
        MoonAttractVfx.glow(m[0], m[1], m[2], 5.0 + 2.0 * strain, GRAVITY_CORE, on * 0.8F);
        MoonAttractVfx.glow(end[0], end[1], end[2], 30.0 + 10.0 * strain, GRAVITY, on * 0.45F);

        // Snap flash as the tether releases.
        double parted = age - AsteroidPullerTiming.SEVER;
        // For 12 ticks after SEVER, a white flash and a ring burst from the muzzle with a 2.5-tick
        // decay.
        if (parted >= 0 && parted < 12) {
            float burst = (float) Math.exp(-parted / 2.5);
            MoonAttractVfx.glow(m[0], m[1], m[2], 18 + parted * 2.0, 0xFFFFFF, burst);
            ring(m[0], m[1], m[2], d[0], d[1], d[2], 3 + parted * 2.5, 0.6, GRAVITY_CORE,
                burst * 0.8F);
        }
    }

    /* ---------------- The stone barrels home ---------------- */

    private static void asteroid(double age, double[] c, double heat, boolean emission, double[] eye, long seed) {
        double[] v = AsteroidTrajectory.velocity(age);
        // lead is the unit heading; bow shock, wake and streaks in entry() are oriented from it.
        double speed = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        double[] lead = {v[0] / speed, v[1] / speed, v[2] / speed};

        // Ionized wake and heated trail behind the body.
        trail(age, heat, emission, eye, seed);

        // The field bands around the stone once the lock has bitten.
        if (age >= AsteroidPullerTiming.LOCK) lockField(age, c, emission, seed);

        // Entry visuals only run while the rock is visibly hot.
        if (heat > 0.01) entry(age, c, lead, speed, heat, emission, eye, seed);
        if (!emission) shadow(age, c);
        if (!emission && age >= 536) preImpactWind(age, seed);

        // Far from the camera the rock gets a halo so it stays readable. There is none at 900 or
        // closer, and the halo is full at 2100 or more.
        double distance = Math.sqrt(square(c[0] - eye[0]) + square(c[1] - eye[1]) + square(c[2] - eye[2]));
        float bloom = (float) smooth((distance - 900) / 1200.0);
        if (bloom > 0) MoonAttractVfx.glow(c[0], c[1], c[2], 136.0, 0xD9E6FF, bloom * 0.22F);
    }

    private static void trail(double age, double heat, boolean emission, double[] eye, long seed) {
        // Both ribbons use 49 samples; the arrays are reused between the wake and the sheath.
        int steps = 48;
        double[][] path = new double[steps + 1][];
        double[] width = new double[steps + 1];
        float[] alpha = new float[steps + 1];

        // Ionized wake, sampled back along the track so it follows the
        // true trajectory.
        double back = 70.0;
        boolean any = false;
        for (int i = 0; i <= steps; i++) {
            // Samples go back along the real trajectory up to 70 ticks, so the wake bends with the
            // path instead of being a straight streak.
            double dt = back * i / steps;
            double sample = age - dt;
            double f = (double) i / steps;
            path[i] = AsteroidTrajectory.position(sample);
            // Samples from before age 90, when the rock did not yet exist, give no ionization.
            double ion = AsteroidTrajectory.ionization(sample)
                * (sample < 90 ? 0 : 1);
            // The wake narrows from 0.9 R at the head to 0.4 R at the tail, and its alpha falls
            // with the square of the distance back.
            width[i] = R * (0.9 - 0.5 * f);
            alpha[i] = (float) (ion * (1 - f) * (1 - f) * 0.55);
            // When every sample is too faint, the ribbon is skipped entirely.
            any |= alpha[i] > 0.003;
        }
        if (any) ribbon(path, width, 0xCFE7FF, alpha, eye);

        // Without heat there is no sheath or soot either.
        if (heat <= 0.02) return;

        // Hot sheath near the head.
        back = 26.0;
        // The hot sheath looks back only 26 ticks and is wider near the head, up to 2.1 R at full
        // heat.
        for (int i = 0; i <= steps; i++) {
            double dt = back * i / steps;
            double sample = age - dt;
            double f = (double) i / steps;
            path[i] = AsteroidTrajectory.position(sample);
            width[i] = R * (2.1 - 1.4 * f) * (0.6 + 0.4 * heat);
            alpha[i] = (float) (heat * (1 - f) * 0.5);
        }
        ribbon(path, width, 0xFF8A3C, alpha, eye);
        // The second pass reuses the sheath samples at 45 percent width and 1.6 times the alpha,
        // capped at 1, to draw a bright inner core.
        for (int i = 0; i <= steps; i++) {
            width[i] *= 0.45;
            alpha[i] = (float) Math.min(1, alpha[i] * 1.6);
        }
        ribbon(path, width, 0xFFE6B8, alpha, eye);

        // Smoke left behind the sheath.
        if (emission) return;
        MoonAttractVfx.Sprites soot = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
        for (int i = 0; i < 70; i++) {
            // 70 puffs are sampled 3 to 113.4 ticks back along the track.
            double dt = 3 + i * 1.6;
            double sample = age - dt;
            // Each puff uses the heat the rock had when it passed that point, so soot only lies
            // along the hot stretch of the path.
            double f = heat(sample);
            if (f < 0.03) continue;
            double[] p = AsteroidTrajectory.position(sample);
            // The spread grows with the square of the puff's age, so older soot balloons; at dt 40
            // the base factor is 0.55 + 2.4 = 2.95 R.
            double spread = R * (0.55 + 0.012 * dt * dt / 8.0) * (0.8 + 0.4 * variation(seed, i));
            // The same seeded jitter is added to x and subtracted from z, shifting each puff
            // diagonally off the track.
            double jitter = (variation(seed, i + 90) - 0.5) * R * 0.5;
            soot.add(p[0] + jitter, p[1] + (variation(seed, i + 120) - 0.5) * R * 0.4,
                p[2] - jitter, spread, spread * 0.9, i * 0.7 + age * 0.004,
                i % 3 == 0 ? 0x5E5650 : 0x6F6863,
                (float) (f * 0.42 * (1 - i / 75.0)), i);
        }
        soot.draw();
    }

    /** Rotating field bands wrapped around the captured rock. */
    private static void lockField(double age, double[] c, boolean emission, long seed) {
        // held counts ticks since LOCK. The bands fade in over 6 ticks and fade out over ages 556
        // to 562.
        double held = age - AsteroidPullerTiming.LOCK;
        float alpha = (float) (smooth(held / 6.0)
            * (1 - smooth((age - 556) / 6.0)));
        // The low 16 bits of the seed set the starting angle, so each launch's bands start turned
        // differently.
        double spin = (seed & 0xffff) / 65535.0 * TAU + age * 0.012;
        // Interleaved rings of field lines.
        for (int shell = 0; shell < 5; shell++) {
            // Shells alternate spin direction and colour. The axis built below has unit length,
            // since sin² times (cos² + sin²) plus cos² equals 1, which ring() needs for its acos.
            double angle = spin * (shell % 2 == 0 ? 1 : -0.7) + shell * Math.PI / 5;
            // Tilt the ring plane by composing two axes.
            double[] axis = {Math.sin(angle) * Math.cos(shell * 1.3),
                Math.cos(angle), Math.sin(angle) * Math.sin(shell * 1.3)};
            // The radius sits at about 1.32 R and breathes by 0.05 R at a different phase per
            // shell.
            double radius = R * (1.32 + 0.05 * Math.sin(age * 0.11 + shell));
            ring(c[0], c[1], c[2], axis[0], axis[1], axis[2], radius, 1.4,
                shell % 2 == 0 ? GRAVITY : 0x8FD8FF,
                alpha * (float) (0.22 + 0.08 * Math.sin(age * 0.3 + shell)));
        }
        // Capture strobe: rings expanding from the rock.
        if (held < 46) {
            // The capture strobe lasts 46 ticks after lock and decays with a 6-tick time constant.
            float strobe = (float) Math.exp(-held / 6.0);
            MoonAttractVfx.glow(c[0], c[1], c[2], R * (1.6 + held * 0.05), GRAVITY_CORE, strobe * 0.85F);
            for (int ring = 0; ring < 4; ring++) {
                // The four rings start 3 ticks apart; each grows and thickens as it decays with a
                // 12-tick time constant.
                double phase = held - ring * 3;
                if (phase < 0) continue;
                // The y component is at least 0.6, so the vector can always be normalized.
                double[] axis = normalize(Math.cos(ring * 1.9), 0.6 + ring * 0.3, Math.sin(ring * 1.9));
                ring(c[0], c[1], c[2], axis[0], axis[1], axis[2],
                    R * (1.1 + phase * 0.06), 3 + phase * 0.2, GRAVITY,
                    (float) (0.6 * Math.exp(-phase / 12.0)));
            }
            // Shards flung outward from the lock point, drifting along the
            // heading the rock had just before the lock.
            if (!emission) {
                BufferBuilder shards = Tessellator.func_178181_a().func_178180_c();
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                shards.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
                // Shards start from where the rock was at LOCK, not from where it is now.
                double[] at = AsteroidTrajectory.position(AsteroidPullerTiming.LOCK);
                for (int i = 0; i < 40; i++) {
                    double[] dir = sphere(seed, i + 500);
                    double radius = 76.0 + held * (1.2 + 1.8 * variation(seed, i + 540));
                    // pull is divided back by CRUISE_SPEED below, so each shard drifts by 0.85 of
                    // the pre-lock velocity per tick, added to its outward spread from radius 76.
                    double pull = held * AsteroidTrajectory.CRUISE_SPEED * 0.85;
                    double[] velocity = AsteroidTrajectory.velocity(AsteroidPullerTiming.LOCK - 1);
                    // Shards use a seeded size from 1.5 to 5.5 and fade out over held 30 to 46.
                    rock(shards, at[0] + dir[0] * radius + velocity[0] / AsteroidTrajectory.CRUISE_SPEED * pull,
                        at[1] + dir[1] * radius + velocity[1] / AsteroidTrajectory.CRUISE_SPEED * pull,
                        at[2] + dir[2] * radius + velocity[2] / AsteroidTrajectory.CRUISE_SPEED * pull,
                        1.5 + 4.0 * variation(seed, i + 580), held * 0.1 + i, 0x7B7268,
                        (float) (1 - smooth((held - 30) / 16.0)));
                }
                Tessellator.func_178181_a().func_78381_a();
                restoreAdditive();
            }
        }
    }

    private static void entry(double age, double[] c, double[] lead, double speed, double heat,
                              boolean emission, double[] eye, long seed) {
        // A slow two-sine shake between 0.8 and 1.0 applied to the bow shock and the wake.
        double vibrate = 0.9 + 0.1 * Math.sin(age * 3.7) * Math.sin(age * 1.3);

        // Bow-shock glow leading the stone.
        double front = AsteroidModel.MAX_RADIUS * 0.8;
        // The bow glow sits ahead of the centre along the heading, at 0.8 of the model's largest
        // radius.
        double[] bow = {c[0] + lead[0] * front,
            c[1] + lead[1] * front, c[2] + lead[2] * front};
        MoonAttractVfx.Sprites shock = new MoonAttractVfx.Sprites(MoonAttractVfx.GLOW, true);
        shock.add(bow[0], bow[1], bow[2], 1.5 * R, 1.5 * R, 0, 0xFFF0D8,
            (float) (heat * 0.75 * vibrate), 0);
        shock.add(c[0], c[1], c[2], 2.6 * R, 2.6 * R, 0, 0xFF8A3C, (float) (heat * 0.35), 0);
        shock.draw();

        // Plasma wake streaming aft.
        double[] aft = {-lead[0], -lead[1], -lead[2]};
        // The wake length grows with heat, from 1.6 R at no heat to 5.8 R at full heat.
        double wake = R * (1.6 + 4.2 * heat);
        flame(c[0] + lead[0] * R * 0.2, c[1] + lead[1] * R * 0.2, c[2] + lead[2] * R * 0.2,
            aft[0], aft[1], aft[2], R * 1.18, wake, 0xFFEAC8, 0xFF6A28,
            (float) (heat * 0.55 * vibrate));
        // Thermal streaks peeling off the rim of the body.
        for (int i = 0; i < 14; i++) {
            // 14 streak roots are spread evenly around the rim, turned by the low 8 bits of the
            // seed.
            double a = i * TAU / 14 + (seed & 0xff) * 0.1;
            double[] rim = perpendicular(lead, a,
                R * (1.0 + 0.08 * Math.sin(i * 2.1 + age * 0.4)));
            double sx = c[0] + rim[0];
            double sy = c[1] + rim[1];
            double sz = c[2] + rim[2];
            // Each streak is 0.7 to 1.05 times the wake length, with a slow sine wobble, and
            // trails straight aft from its rim point.
            double l = wake * (0.7 + 0.35 * variation(seed, i + 700)) * (0.9 + 0.1 * Math.sin(age * 0.8 + i));
            thermalTrail(sx, sy, sz, sx - lead[0] * l, sy - lead[1] * l, sz - lead[2] * l,
                1.6 + heat * 3.2, i, (float) (heat * 0.42));
        }
        // Hot rings sliding back behind the body.
        for (int i = 0; i < 4; i++) {
            // Four rings cycle from 0.6 R to 2.2 R behind the rock, widening and fading as they
            // slide back.
            double phase = (age * 0.08 + i / 4.0) % 1.0;
            double behind = R * (0.6 + phase * 1.6);
            ring(c[0] - lead[0] * behind, c[1] - lead[1] * behind, c[2] - lead[2] * behind,
                lead[0], lead[1], lead[2], R * (1.25 + phase * 0.9), 2.5 + phase * 4.0,
                0xFFD2A0, (float) (heat * 0.3 * (1 - phase)));
        }
        // Ablating skin: tumbling fragments shed from the body.
        if (heat > 0.25) fragments(age, heat, emission, seed);
    }

    private static void fragments(double age, double heat, boolean emission, long seed) {
        BufferBuilder mesh = Tessellator.func_178181_a().func_178180_c();
        // Pass 0 draws solid chunks with alpha blending and pass 1 draws their glowing trails
        // additively. When emission is true the loop starts at pass 1, so only the trails are
        // drawn.
        for (int phase = emission ? 1 : 0; phase < 2; phase++) {
            if (phase == 0) {
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                mesh.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
            }
            for (int i = 0; i < 30; i++) {
                // Fragment i is shed at 530 + 1.3 i plus up to 2 seeded ticks, so release starts
                // at age 530 and runs to about age 570.
                double origin = 530 + i * 1.3 + variation(seed, i + 800) * 2.0;
                double flight = age - origin;
                // Fragments not yet shed, or scheduled for after the impact, are skipped.
                if (flight < 0 || origin >= AsteroidPullerTiming.IMPACT) continue;
                double[] p = fragment(seed, i, origin, flight);
                // The position 2.5 ticks earlier gives the tail end of the trail; at the start of
                // flight it is clamped to the release point.
                double[] previous = fragment(seed, i, origin, Math.max(0, flight - 2.5));
                // Fragments that have fallen below height 1 are no longer drawn.
                if (p[1] < 1) continue;
                // Every fifth fragment is a large chunk of 3.5 to 5.5; the rest are 1.0 to 2.4.
                double chunk = (i % 5 == 0 ? 3.5 + 2.0 * variation(seed, i + 830)
                    : 1.0 + 1.4 * variation(seed, i + 860));
                if (phase == 0) {
                    rock(mesh, p[0], p[1], p[2], chunk, flight * 0.3 + i, 0x6E655C, 1.0F);
                } else {
                    thermalTrail(p[0], p[1], p[2], previous[0], previous[1], previous[2],
                        0.5 + chunk * 0.3, i, (float) (0.6 * heat));
                }
            }
            if (phase == 0) { Tessellator.func_178181_a().func_78381_a(); restoreAdditive(); }
        }
    }

    private static double[] fragment(long seed, int i, double origin, double flight) {
        // The start point is offset by R along a seeded unit direction, so a fragment leaves from
        // the body's surface and not its centre.
        double[] born = AsteroidTrajectory.position(origin);
        double[] v = AsteroidTrajectory.velocity(origin);
        double[] out = sphere(seed, i + 900);
        double outward = 0.6 + 1.2 * variation(seed, i + 940);
        double retained = 1.0 - 0.006 * flight; // inherited velocity bleeds off with flight time
        // The inherited velocity falls linearly, to 0.7 at flight 50. The outward push of 0.6 to
        // 1.8 per tick is constant, and gravity subtracts 0.04 times flight squared from y.
        return new double[] {
            born[0] + out[0] * R + (v[0] * retained + out[0] * outward) * flight,
            born[1] + out[1] * R + (v[1] * retained + out[1] * outward) * flight - 0.04 * flight * flight,
            born[2] + out[2] * R + (v[2] * retained + out[2] * outward) * flight
        };
    }

    private static void shadow(double age, double[] c) {
        double altitude = c[1];
        // The shadow is invisible above altitude 1300 and reaches its full 0.42 at altitude 600 or
        // lower.
        float alpha = (float) (smooth((1300 - altitude) / 700.0) * 0.42);
        if (alpha <= 0.01) return;
        // The centre is slid along the light direction down to ground level, which requires SUN[1]
        // to be non-zero.
        double ox = c[0] - SUN[0] * altitude / SUN[1];
        double oz = c[2] - SUN[2] * altitude / SUN[1];
        // The shadow spreads as the rock gets higher; at altitude 800 it is 1.65 R.
        double size = R * (1.15 + altitude / 1600.0);
        BufferBuilder mesh = Tessellator.func_178181_a().func_178180_c();
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        mesh.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        // 48 slices, each made of a solid inner fan triangle and an outer band that fades to 0 at
        // 1.25 times the size.
        int sides = 48;
        for (int i = 0; i < sides; i++) {
            double a0 = i * TAU / sides;
            double a1 = (i + 1) * TAU / sides;
            for (int ring = 0; ring < 2; ring++) {
                // In the inner ring the inner radius is 0, so its first vertex is the centre and
                // one triangle per slice is enough.
                double inner = ring == 0 ? 0 : size * 0.7;
                double outer = ring == 0 ? size * 0.7 : size * 1.25;
                // The outer edge of the outer band has alpha 0, which softens the penumbra.
                float oa = ring == 0 ? alpha : 0.0F;
                EffectMesh.vertex(mesh, ox + Math.cos(a0) * inner, 0.25, oz + Math.sin(a0) * inner, 0x0A0806, alpha);
                EffectMesh.vertex(mesh, ox + Math.cos(a0) * outer, 0.25, oz + Math.sin(a0) * outer, 0x0A0806, oa);
                EffectMesh.vertex(mesh, ox + Math.cos(a1) * outer, 0.25, oz + Math.sin(a1) * outer, 0x0A0806, oa);
                // The outer band needs a second triangle to complete each quad-shaped slice.
                if (ring == 1) {
                    EffectMesh.vertex(mesh, ox + Math.cos(a0) * inner, 0.25, oz + Math.sin(a0) * inner, 0x0A0806, alpha);
                    EffectMesh.vertex(mesh, ox + Math.cos(a1) * outer, 0.25, oz + Math.sin(a1) * outer, 0x0A0806, oa);
                    EffectMesh.vertex(mesh, ox + Math.cos(a1) * inner, 0.25, oz + Math.sin(a1) * inner, 0x0A0806, alpha);
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
        restoreAdditive();
    }

    private static void preImpactWind(double age, long seed) {
        // Wind gathers over the 30 ticks from age 536.
        double gust = smooth((age - 536) / 30.0);
        MoonAttractVfx.Sprites wind = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
        for (int i = 0; i < 36; i++) {
            // Each puff cycles outward from radius 12 to 122 and rises with the gust, with its
            // alpha peaking mid-cycle.
            double f = (age * 0.03 + variation(seed, i + 1000)) % 1.0;
            double a = i * 2.39996;
            double r = 12 + f * 110;
            wind.add(Math.cos(a) * r, 1 + f * 9 * gust, Math.sin(a) * r,
                4 + f * 9, 2.5 + f * 5, i, 0xA39783,
                (float) (gust * 0.35 * Math.sin(Math.PI * f)), i);
        }
        wind.draw();
    }

    /** Impact at age 570: flash, shock dome and rings, smoke, fireball, crater, debris. */
    private static void impact(double age, boolean emission, double[] eye, long seed) {
        // t is measured in 20-tick units since impact, so t = 1 is 20 ticks after impact.
        double t = (age - AsteroidPullerTiming.IMPACT) / 20.0;
        // settle is a global fade applied to most impact layers over the 40 ticks after FADE.
        double settle = 1.0 - smooth((age - AsteroidPullerTiming.FADE) / 40.0);
        // The low 16 bits of the seed turn the ring layouts so each launch's cloud differs.
        double phase = (seed & 0xffff) / 65535.0;
        double[] dive = AsteroidTrajectory.diveDirection();

        // White flash and glow at ground zero.
        if (t < 2.5) {
            // The flash decays very fast, to about 4 percent by t = 0.6. The whole block, shock
            // dome included, stops at t = 2.5.
            float flash = (float) Math.exp(-t / 0.18);
            EffectMesh.billboard(0, 8, 0, 160 + t * 200, 0xFFE9C8, flash);
            MoonAttractVfx.glow(0, 20, 0, 260 + t * 240, 0xFFD9A8, (float) (Math.exp(-t / 0.6) * 0.6));
            // Shock dome racing outward.
            shockDome(t, eye);
        }

        // Expanding shock rings on the ground.
        float ringFade = (float) ((1 - smooth(t / 3.6)) * settle);
        // Ground rings fade out by t = 3.6. The second, fainter ring starts at t = 0.2 and grows
        // more slowly.
        if (ringFade > 0) {
            EffectMesh.glowRing(0, 1.4, 0, 30 + t * 210, 3 + t * 2.5, 0xFFD6A0, ringFade * 0.7F);
            if (t > 0.2) EffectMesh.glowRing(0, 2.5, 0, 25 + (t - 0.2) * 150, 3 + t * 2.0,
                0xB79BFF, ringFade * 0.22F);
        }

        // bloom grows the column and cap over five t units, which is 100 ticks.
        double bloom = smooth(t / 5.0);
        if (!emission) {
            MoonAttractVfx.Sprites cloud = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
            // Base surge wall racing outward.
            double vent = 30 + Math.min(t, 6.0) * 190 * (1 - 0.06 * Math.min(t, 6.0));
            // The surge radius is 30 + min(t, 6) * 190 * (1 - 0.06 min(t, 6)), so it slows and
            // stops at t = 6. For example t = 1 gives 208.6 and t = 6 gives 759.6.
            for (int i = 0; i < 40; i++) {
                double a = i * TAU / 40 + phase;
                double r = vent * (0.9 + 0.1 * variation(seed, i + 1100));
                double h = 10 + 24 * smooth(t / 1.5) + 8 * variation(seed, i + 1140);
                cloud.add(Math.cos(a) * r, h * 0.6, Math.sin(a) * r, 26 + t * 7, h, i * 0.31,
                    0x9A8670, (float) (smooth(t / 0.4) * settle * 0.5
                    * (1 - smooth((t - 6.0) / 4.0))), i);
            }
            // Billowing cloud leaning along the impactor's dive direction.
            for (int i = 0; i < 36; i++) {
                double a = i * TAU / 36 + phase;
                double r = (20 + bloom * 150) * (0.85 + 0.3 * variation(seed, i + 1200));
                double h = (12 + bloom * 120) * (0.7 + 0.3 * variation(seed, i + 1240));
                // Puffs facing the dive direction in the horizontal plane sit up to 35 percent
                // further out, and those facing away sit closer in.
                double surge = 1.0 + 0.35 * (Math.cos(a) * dive[0] + Math.sin(a) * dive[2]);
                cloud.add(Math.cos(a) * r * surge, h, Math.sin(a) * r * surge,
                    20 + bloom * 18, 26 + bloom * 20, i * 0.7, 0x7F7064,
                    (float) (smooth(t / 0.6) * settle * 0.42 * (1 - smooth((t - 3.0) / 5.0))), i);
            }
            // Rising smoke column.
            for (int i = 0; i < 16; i++) {
                // 16 puffs stack up the column; each step grows from 4 to 19 as bloom rises, and
                // the lowest five are tinted differently.
                double h = 18 + i * (4 + bloom * 15);
                double girth = 26 + bloom * 30 + (i % 3) * 5;
                cloud.add(Math.sin(i * 2.2 + phase) * 14 + t * 1.6, h, Math.cos(i * 2.2 + phase) * 14,
                    girth, girth * 1.3, i * 0.51 + t * 0.025,
                    i < 5 ? 0x7E5E4C : 0x625E68,
                    (float) (smooth(t / 0.8) * settle * 0.55), i);
            }
            // Mushroom cap on top of the column.
            double cap = 60 + bloom * 220;
            for (int i = 0; i < 30; i++) {
                double a = i * 2.39996 + phase;
                // The square-root radius spreads the 30 cap puffs evenly over a disc.
                double r = (40 + bloom * 110) * Math.sqrt((i + 0.5) / 30.0);
                double billow = (34 + bloom * 46 + (i % 4) * 5) * (0.78 + variation(seed, i) * 0.38);
                cloud.add(Math.cos(a) * r + t * 2.0, cap + Math.sin(i * 7.3) * 26, Math.sin(a) * r,
                    billow, billow * 0.82, i * 0.73 + t * 0.03,
                    i % 3 == 0 ? 0x8A786B : 0x686773,
                    (float) (smooth((t - 0.3) / 1.5) * settle * 0.55), i);
            }
            cloud.draw();
        }

        // Fireball: expanding, cooling hemisphere of flame.
        if (t < 6.0) {
            double pocket = smooth(t / 0.5);
            double fade = Math.exp(-t / 1.6) * (1 - smooth((t - 4.0) / 2.0));
            MoonAttractVfx.Sprites fire = new MoonAttractVfx.Sprites(MoonAttractVfx.FIRE, true);
            // The fireball reach approaches 150 quickly; at t = 0.5 it is about 105.
            double reach = 150 * (1 - Math.exp(-t * 2.4));
            for (int i = 0; i < 40; i++) {
                double[] dir = sphere(seed, i + 1300);
                // Downward directions are folded upward and squashed to 0.4, so the fireball forms
                // a flattened dome above ground.
                if (dir[1] < 0) dir[1] = -dir[1] * 0.4;
                double r = reach * (0.55 + 0.45 * variation(seed, i + 1340));
                double size = 22 + pocket * 30 + 10 * variation(seed, i + 1380);
                // As fade drops below 0.6 and then 0.3, the tint steps from the first to the
                // second and third colour, which reads as cooling.
                int tint = fade > 0.6 ? 0xFFE2A8 : fade > 0.3 ? 0xFFA048 : 0xFF6A2E;
                // The emission pass draws the fire at three quarters of the normal alpha.
                fire.add(dir[0] * r, 6 + dir[1] * r * 0.75 + t * 14, dir[2] * r, size, size * 1.1,
                    i * 0.8 + t * 0.1, tint, (float) (fade * (emission ? 0.12 : 0.16)), i);
            }
            fire.draw();
            MoonAttractVfx.glow(0, 30 + pocket * 30, 0, 60 + pocket * 120, 0xFF9B45,
                (float) (Math.exp(-t / 0.9) * 0.4));
        }

        // Molten crater glow.
        crater(t, settle, emission, seed);
        // Stone ejecta on ballistic arcs.
        debris(t, settle, seed, emission, dive);
    }

    private static void shockDome(double t, double[] eye) {
        // The dome radius grows by 260 per t unit and the dome is squashed to 0.85 height; it
        // fades out by t = 2.5.
        double radius = 40 + t * 260;
        float alpha = (float) (0.35 * (1 - smooth(t / 2.5)));
        if (alpha <= 0.01) return;
        BufferBuilder mesh = Tessellator.func_178181_a().func_178180_c();
        mesh.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        // A 10 by 36 grid of quads covers a quarter turn of latitude from the ground ring to the
        // pole.
        int longitude = 36, latitude = 10;
        for (int la = 0; la < latitude; la++) {
            for (int lo = 0; lo < longitude; lo++) {
                double[][] quad = new double[4][];
                for (int k = 0; k < 4; k++) {
                    // Corners 1 and 2 take the next latitude row and corners 2 and 3 the next
                    // longitude column, giving a consistent winding around each quad.
                    double theta = (la + (k == 1 || k == 2 ? 1 : 0)) * (Math.PI / 2) / latitude;
                    double phi = (lo + (k >= 2 ? 1 : 0)) * TAU / longitude;
                    quad[k] = new double[] {Math.cos(theta) * Math.cos(phi),
                        Math.sin(theta), Math.cos(theta) * Math.sin(phi)};
                }
                for (double[] q : quad) {
                    // q is the unit-sphere normal; only the drawn point is scaled and flattened.
                    double[] point = {q[0] * radius, q[1] * radius * 0.85, q[2] * radius};
                    // Brighter toward the limb, where the dome is seen edge-on.
                    double vx = eye[0] - point[0], vy = eye[1] - point[1], vz = eye[2] - point[2];
                    double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                    // limb is 1 where the view ray grazes the dome and 0 where it looks straight
                    // in. Cubing it keeps the centre faint and the silhouette bright.
                    double limb = 1 - Math.abs((q[0] * vx + q[1] * vy + q[2] * vz) / Math.max(1e-6, vl));
                    EffectMesh.vertex(mesh, point[0], point[1], point[2], 0xEAF2FF,
                        (float) (alpha * (0.15 + 0.85 * limb * limb * limb)));
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    private static void crater(double t, double settle, boolean emission, long seed) {
        // The crater glow ramps in over t 0 to 0.4, then decays with a time constant of 6 t units,
        // also scaled by settle.
        float molten = (float) (Math.exp(-t / 6.0) * settle * smooth(t / 0.4));
        if (molten <= 0.01) return;
        // Two fixed rings of radius 70 and 46 outline the crater rim.
        EffectMesh.glowRing(0, 0.6, 0, 70, 7, 0xFF7A30, molten * 0.6F);
        EffectMesh.glowRing(0, 0.8, 0, 46, 4, 0xFFB050, molten * 0.45F);
        MoonAttractVfx.Sprites lava = new MoonAttractVfx.Sprites(MoonAttractVfx.FIRE, true);
        for (int i = 0; i < 18; i++) {
            // 18 lava sprites sit at seeded spots 50 to 80 from the centre, each flickering at its
            // own phase.
            double a = i * TAU / 18 + variation(seed, i + 1500);
            double r = 50 + 30 * variation(seed, i + 1520);
            double flicker = 0.7 + 0.3 * Math.sin(t * 9 + i * 1.7);
            lava.add(Math.cos(a) * r, 4 + 3 * flicker, Math.sin(a) * r,
                6 + 3 * flicker, 8 + 4 * flicker, i, 0xFF8A3C,
                (float) (molten * 0.25 * flicker), i);
        }
        lava.draw();
    }

    /**
     * Ballistic rock debris thrown out from the impact, spread further along
     * the dive direction; the emission pass draws glowing streaks instead.
     */
    private static void debris(double t, double settle, long seed, boolean emission,
                               double[] dive) {
        // In the normal pass all rocks go into one triangle batch with alpha blending; in the
        // emission pass no batch is opened and beam() draws streaks on its own.
        BufferBuilder mesh = Tessellator.func_178181_a().func_178180_c();
        if (!emission) {
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            mesh.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        }
        double phase = (seed & 0xffff) / 65535.0;
        for (int i = 0; i < 110; i++) {
            // Stones are spread by a fixed angle step per index, turned by the seed phase and
            // jittered by up to 0.16 radians.
            double a = i * 2.39996 + phase + (variation(seed, i) - 0.5) * 0.32;
            double roll = variation(seed, i + 1600);
            // lobe is up to plus or minus 0.4 depending on how closely the stone's heading matches
            // the dive direction, so stones going downrange fly up to 40 percent faster.
            double lobe = 0.4 * (Math.cos(a) * dive[0] + Math.sin(a) * dive[2]);
            double speed = (14 + (i % 11) * 3.6 + roll * 10.0) * (1 + lobe);
            double lift = 30 + (i % 9) * 5 + roll * 14.0;
            // Ballistic height in t units: a stone with lift 30 rises and lands again near t =
            // 3.25.
            double y = 6.0 + lift * t - 9.8 * t * t;
            // Landed stones are dropped, which also keeps them out of the batch.
            if (y < 0) continue;
            double x = Math.cos(a) * speed * t;
            double z = Math.sin(a) * speed * t;
            // A big shard every ninth stone, otherwise small pebbles.
            double scale = i % 9 == 0 ? 4.0 + roll * 4.0
                : 0.8 + (i % 4) * 0.7 + roll * 0.6;
            // Rocks fade with settle rather than on their own.
            if (!emission) {
                rock(mesh, x, y, z, scale, i + t * (0.6 + (i % 5) * 0.2), 0x8E7F72, (float) settle);
            } else if (i % 2 == 0 && t < 4.0) {
                // In the emission pass every other stone gets a streak back to where it was 0.2 t
                // earlier, or to its launch point while t is below 0.2, dimming with a 1.3 t time
                // constant.
                double seg = Math.min(0.2, t);
                double yy = 6.0 + lift * (t - seg) - 9.8 * (t - seg) * (t - seg);
                beam(x, y, z, Math.cos(a) * speed * (t - seg), yy, Math.sin(a) * speed * (t - seg),
                    0.2 + scale * 0.15, 0xFFC178,
                    (float) (Math.exp(-t / 1.3) * settle * 0.85));
            }
        }
        if (!emission) {
            Tessellator.func_178181_a().func_78381_a();
            restoreAdditive();
        }
    }

    /* ---------------- Local helpers ---------------- */

    static double[] eye() {
        // The buffer is rewound so glGetFloat writes all 16 values from index 0.
        MODELVIEW.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MODELVIEW);
        double tx = MODELVIEW.get(12);
        double ty = MODELVIEW.get(13);
        double tz = MODELVIEW.get(14);
        // With a rigid modelview the camera sits at minus the transposed rotation times the
        // translation; in column-major order, entries 0-2, 4-6 and 8-10 are the rotation's
        // columns. This gives the eye in the current local space.
        return new double[] {
            -(MODELVIEW.get(0) * tx + MODELVIEW.get(1) * ty + MODELVIEW.get(2) * tz),
            -(MODELVIEW.get(4) * tx + MODELVIEW.get(5) * ty + MODELVIEW.get(6) * tz),
            -(MODELVIEW.get(8) * tx + MODELVIEW.get(9) * ty + MODELVIEW.get(10) * tz)
        };
    }

    private static void restoreAdditive() {
        // Additive blending (source alpha, one), the mode every glow in this file expects.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
    }

    /** Camera-facing ribbon with per-point width and alpha, bright along its centre line. */
    private static void ribbon(double[][] points, double[] width, int rgb, float[] alpha, double[] eye) {
        BufferBuilder mesh = Tessellator.func_178181_a().func_178180_c();
        mesh.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        double[][] side = new double[points.length][];
        for (int i = 0; i < points.length; i++) {
            // The tangent is a central difference, falling back to a one-sided difference at the
            // two ends.
            double[] a = points[Math.max(0, i - 1)];
            double[] b = points[Math.min(points.length - 1, i + 1)];
            double tx = b[0] - a[0], ty = b[1] - a[1], tz = b[2] - a[2];
            double vx = eye[0] - points[i][0], vy = eye[1] - points[i][1], vz = eye[2] - points[i][2];
            // Tangent crossed with the view vector gives a sideways direction in the view plane,
            // so the ribbon always faces the camera.
            double sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
            double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // When the tangent points at the camera, or the samples coincide, the cross product
            // vanishes and plain up is used instead of dividing by zero.
            if (sl < 1e-9) { sx = 0; sy = 1; sz = 0; sl = 1; }
            // The side vector is scaled to half the width, so the ribbon spans the full width
            // centred on the path.
            double half = width[i] / 2 / sl;
            side[i] = new double[] {sx * half, sy * half, sz * half};
        }
        for (int i = 0; i < points.length - 1; i++) {
            // Segments invisible at both ends are skipped.
            if (alpha[i] <= 0.002 && alpha[i + 1] <= 0.002) continue;
            double[] a = points[i];
            double[] b = points[i + 1];
            double[] sa = side[i];
            double[] sb = side[i + 1];
            // Each segment is two quads, one either side of the centre line; the outer edges carry
            // alpha 0 and the centre carries the sample alpha, giving a soft edge.
            EffectMesh.vertex(mesh, a[0] - sa[0], a[1] - sa[1], a[2] - sa[2], rgb, 0.0F);
            EffectMesh.vertex(mesh, a[0], a[1], a[2], rgb, alpha[i]);
            EffectMesh.vertex(mesh, b[0], b[1], b[2], rgb, alpha[i + 1]);
            EffectMesh.vertex(mesh, b[0] - sb[0], b[1] - sb[1], b[2] - sb[2], rgb, 0.0F);
            EffectMesh.vertex(mesh, a[0], a[1], a[2], rgb, alpha[i]);
            EffectMesh.vertex(mesh, a[0] + sa[0], a[1] + sa[1], a[2] + sa[2], rgb, 0.0F);
            EffectMesh.vertex(mesh, b[0] + sb[0], b[1] + sb[1], b[2] + sb[2], rgb, 0.0F);
            EffectMesh.vertex(mesh, b[0], b[1], b[2], rgb, alpha[i + 1]);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /** Three layered cones from (x, y, z) along (dx, dy, dz). */
    private static void flame(double x, double y, double z, double dx, double dy, double dz,
                              double radius, double length, int core, int sheath, float alpha) {
        // Zero or negative alpha draws nothing.
        if (alpha <= 0) return;
        // Angles 0 and a quarter turn give two perpendicular unit vectors spanning the cone's
        // base.
        double[] u = perpendicular(new double[] {dx, dy, dz}, 0, 1);
        double[] w = perpendicular(new double[] {dx, dy, dz}, Math.PI / 2, 1);
        BufferBuilder mesh = Tessellator.func_178181_a().func_178180_c();
        mesh.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        int sides = 20;
        for (int layer = 0; layer < 3; layer++) {
            // From inner to outer the layers are narrower and shorter, then wider and longer:
            // radius 0.45, 0.8 and 1.1, length 0.5, 0.8 and 1.0, alpha 0.8, 0.38 and 0.15.
            double r = radius * (layer == 0 ? 0.45 : layer == 1 ? 0.8 : 1.1);
            double l = length * (layer == 0 ? 0.5 : layer == 1 ? 0.8 : 1.0);
            int tint = layer == 0 ? core : sheath;
            float a = alpha * (layer == 0 ? 0.8F : layer == 1 ? 0.38F : 0.15F);
            for (int i = 0; i < sides; i++) {
                double a0 = i * TAU / sides;
                double a1 = (i + 1) * TAU / sides;
                double c0 = Math.cos(a0) * r;
                double s0 = Math.sin(a0) * r;
                double c1 = Math.cos(a1) * r;
                double s1 = Math.sin(a1) * r;
                EffectMesh.vertex(mesh, x + u[0] * c0 + w[0] * s0, y + u[1] * c0 + w[1] * s0,
                    z + u[2] * c0 + w[2] * s0, tint, a);
                EffectMesh.vertex(mesh, x + u[0] * c1 + w[0] * s1, y + u[1] * c1 + w[1] * s1,
                    z + u[2] * c1 + w[2] * s1, tint, a);
                // The tip always uses the sheath colour with alpha 0, so each cone fades toward
                // its point.
                EffectMesh.vertex(mesh, x + dx * l, y + dy * l, z + dz * l, sheath, 0.0F);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /** Glow ring around an arbitrary normal. */
    private static void ring(double x, double y, double z, double nx, double ny, double nz,
                             double radius, double width, int rgb, float alpha) {
        // Rings too faint to see, or with no radius, are skipped before any matrix push.
        if (alpha <= 0.002 || radius <= 0) return;
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, z);
        // glowRing draws around +Y, so the frame is rotated by acos(ny) about Y crossed with the
        // normal, which is (nz, 0, -nx). A normal already pointing up needs no rotation.
        double horizontal = Math.sqrt(nx * nx + nz * nz);
        if (horizontal > 1e-9 || ny < 0) {
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, ny))));
            if (horizontal > 1e-9) {
                // The rotation axis is normalized by its horizontal length. The acos above assumes
                // a unit normal, and the clamp keeps rounding from producing NaN.
                GL11.glRotated(angle, nz / horizontal, 0, -nx / horizontal);
            } else {
                // A straight-down normal has no defined cross axis, so it is flipped half a turn
                // about X.
                GL11.glRotated(180, 1, 0, 0);
            }
        }
        EffectMesh.glowRing(0, 0, 0, radius, width, rgb, alpha);
        GL11.glPopMatrix();
    }

    private static double[] perpendicular(double[] d, double angle, double scale) {
        // The helper axis is Y unless d is within about 26 degrees of vertical, in which case X is
        // used so the cross product never degenerates.
        double ax = Math.abs(d[1]) < 0.9 ? 0 : 1;
        double ay = Math.abs(d[1]) < 0.9 ? 1 : 0;
        // u is the helper axis crossed with d, then normalized.
        double ux = ay * d[2], uy = -ax * d[2], uz = ax * d[1] - ay * d[0];
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        // w = d × u completes the basis; it is a unit vector only when d is.
        double wx = d[1] * uz - d[2] * uy;
        double wy = d[2] * ux - d[0] * uz;
        double wz = d[0] * uy - d[1] * ux;
        double c = Math.cos(angle) * scale;
        double s = Math.sin(angle) * scale;
        // The result is a point on a circle of radius scale around d, at the given angle from u.
        return new double[] {ux * c + wx * s, uy * c + wy * s, uz * c + wz * s};
    }

    /** Flickering discharge arcs converging on the muzzle. */
    private static void arcs(double[] m, double[] a, double age, float intensity) {
        // Arc shapes are keyed on the whole tick, so they jump to a new pattern once per tick,
        // which gives the flicker.
        int discharge = (int) Math.floor(age);
        BufferBuilder mesh = Tessellator.func_178181_a().func_178180_c();
        mesh.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        for (int arc = 0; arc < 6; arc++) {
            // Each of the six arcs gets a starting angle from CarrierRenderer.seed, keyed on the
            // tick and the arc index.
            double base = CarrierRenderer.seed(discharge * 19 + arc) * TAU;
            double[] perp = perpendicular(a, base, 1.6);
            // Arcs start 1.6 off the axis and 1.3 behind the muzzle.
            double[] from = {m[0] + perp[0] - a[0] * 1.3, m[1] + perp[1] - a[1] * 1.3, m[2] + perp[2] - a[2] * 1.3};
            for (int step = 1; step <= 6; step++) {
                double f = step / 6.0;
                // Six line segments curl 1.6 radians around the axis while closing in to the
                // muzzle, each joint jittered by up to 0.4 more from CarrierRenderer.seed.
                perp = perpendicular(a, base + f * 1.6, 1.6 * (1 - f) + 0.4 * CarrierRenderer.seed(discharge * 7 + arc * 11 + step));
                double[] to = {m[0] + perp[0] - a[0] * 1.3 * (1 - f), m[1] + perp[1] - a[1] * 1.3 * (1 - f),
                    m[2] + perp[2] - a[2] * 1.3 * (1 - f)};
                EffectMesh.vertex(mesh, from[0], from[1], from[2], GRAVITY_CORE, intensity);
                EffectMesh.vertex(mesh, to[0], to[1], to[2], GRAVITY_CORE, intensity);
                from = to;
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /** One tumbling rock: six shaded faces of two triangles each. */
    private static void rock(BufferBuilder mesh, double x, double y, double z, double scale,
                             double spin, int tint, float alpha) {
        // Vertices go into the caller's mesh, which every caller here opens in GL_TRIANGLES mode
        // and draws itself. Each corner is turned about Y by spin, then about X by 0.73 spin, so
        // the tumble never repeats in step.
        double ca = Math.cos(spin), sa = Math.sin(spin);
        double cb = Math.cos(spin * 0.73), sb = Math.sin(spin * 0.73);
        for (int i = 0; i < ROCK_FACES.length; i++) {
            double[] q = ROCK[ROCK_FACES[i]];
            // i / 6 maps the 36 indices onto the six faces, giving each face one flat shade.
            int shade = RigMesh.shade(tint, ROCK_SHADE[i / 6]);
            // Rotate the vertex.
            double rz = q[0] * sa + q[2] * ca;
            double lx = q[0] * ca - q[2] * sa;
            double ly = q[1] * cb - rz * sb;
            double lz = q[1] * sb + rz * cb;
            EffectMesh.vertex(mesh, x + lx * scale, y + ly * scale, z + lz * scale, shade, alpha);
        }
    }

    /** Wavy incandescent streak from (x, y, z) toward (x0, y0, z0), in two crossed planes. */
    private static void thermalTrail(double x, double y, double z, double x0, double y0, double z0,
                                     double thick, int variant, float alpha) {
        if (alpha <= 0) return;
        // The streak runs from the first point toward the second; its length must exceed 0.01.
        double dx = x0 - x, dy = y0 - y, dz = z0 - z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.01) return;
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, z);
        // These rotations turn local +Y to point along the streak, so the bands can be laid out
        // along y from 0 to len.
        GL11.glRotated(Math.toDegrees(Math.atan2(dx, dz)), 0, 1, 0);
        GL11.glRotated(Math.toDegrees(Math.atan2(Math.hypot(dx, dz), dy)), 1, 0, 0);
        BufferBuilder mesh = Tessellator.func_178181_a().func_178180_c();
        mesh.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        int bands = 12;
        // Two perpendicular planes, one in local x and one in local z, so the streak reads from
        // any side.
        for (int chord = 0; chord < 2; chord++) {
            for (int i = 0; i < bands; i++) {
                double f0 = i / (double) bands;
                double f1 = (i + 1) / (double) bands;
                // Width swells early and then tapers to 0 at the far end; at f = 0.5 the radius is
                // 0.7 thick.
                double r0 = thick * (0.4 + Math.sin(f0 * Math.PI)) * (1 - f0);
                double r1 = thick * (0.4 + Math.sin(f1 * Math.PI)) * (1 - f1);
                // The sideways wiggle grows with f, so the streak is straight at the source and
                // wavy at the tail; variant keeps streaks from wiggling in step.
                double off0 = Math.sin(f0 * 9.0 + variant) * thick * f0;
                double off1 = Math.sin(f1 * 9.0 + variant) * thick * f1;
                // Alpha ramps in over the first 8 percent and then falls off smoothly to 0 at the
                // end.
                float a0 = (float) (alpha * (1 - smooth(f0)) * smooth(f0 / 0.08));
                float a1 = (float) (alpha * (1 - smooth(f1)) * smooth(f1 / 0.08));
                // The first quarter of the streak uses the hotter colour.
                int c0 = f0 < 0.25 ? 0xFFE1AA : 0xFF7C35;
                int c1 = f1 < 0.25 ? 0xFFE1AA : 0xFF7C35;
                // Wide faint halo band, then the bright narrow core.
                for (int c = 0; c < 2; c++) {
                    // c = 0 is a halo three times wider at a tenth of the alpha; c = 1 is the
                    // core.
                    double ev0 = r0 * (c == 0 ? 3 : 1);
                    double ev1 = r1 * (c == 0 ? 3 : 1);
                    float gain = c == 0 ? 0.1F : 1.0F;
                    // The chord picks whether the offset goes in the x or the z slot; the other
                    // slot stays 0.
                    EffectMesh.vertex(mesh, chord == 0 ? off0 - ev0 : 0, f0 * len, chord == 1 ? off0 - ev0 : 0,
                        c0, a0 * gain);
                    EffectMesh.vertex(mesh, chord == 0 ? off1 - ev1 : 0, f1 * len, chord == 1 ? off1 - ev1 : 0,
                        c1, a1 * gain);
                    EffectMesh.vertex(mesh, chord == 0 ? off1 + ev1 : 0, f1 * len, chord == 1 ? off1 + ev1 : 0,
                        c1, a1 * gain);
                    EffectMesh.vertex(mesh, chord == 0 ? off0 + ev0 : 0, f0 * len, chord == 1 ? off0 + ev0 : 0,
                        c0, a0 * gain);
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
        GL11.glPopMatrix();
    }

    private static void beam(double x, double y, double z, double x0, double y0, double z0,
                             double thick, int rgb, float alpha) {
        // Nothing is drawn for zero alpha or for endpoints closer than 0.01.
        if (alpha <= 0) return;
        double dx = x0 - x, dy = y0 - y, dz = z0 - z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.01) return;
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, z);
        // Same frame as thermalTrail: local +Y runs from the first point to the second.
        GL11.glRotated(Math.toDegrees(Math.atan2(dx, dz)), 0, 1, 0);
        GL11.glRotated(Math.toDegrees(Math.atan2(Math.hypot(dx, dz), dy)), 1, 0, 0);
        // Layered glow: wide halo, then the tight core.
        EffectMesh.column(0, 0, 0, len, thick * 3.2, rgb, alpha * 0.025F);
        EffectMesh.column(0, 0, 0, len, thick * 1.8, rgb, alpha * 0.12F);
        // The three nested columns are 3.2, 1.8 and 1 times thick, at 2.5 percent, 12 percent and
        // full alpha.
        EffectMesh.column(0, 0, 0, len, thick, rgb, alpha);
        GL11.glPopMatrix();
    }

    private static double[] sphere(long seed, int i) {
        // A uniform y in [-1, 1] and a uniform angle give points spread evenly over the unit
        // sphere.
        double y = variation(seed, i) * 2 - 1;
        // The salt shifted by 7919 keeps the angle independent of the height drawn from the same
        // index.
        double a = variation(seed, i + 7919) * TAU;
        double r = Math.sqrt(1 - y * y);
        return new double[] {Math.cos(a) * r, y, Math.sin(a) * r};
    }

    static double variation(long seed, int salt) {
        // A deterministic hash of seed and salt, made of a multiply by an odd constant and three
        // xor-shift-multiply rounds. Callers use separate salt ranges per effect, for example +300
        // and +320, so the streams do not repeat each other.
        long z = seed + 0x9E3779B97F4A7C15L * (salt + 1L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // The top 53 bits times 2^-53 give a double in [0, 1).
        return (z >>> 11) * 0x1.0p-53;
    }

    private static double square(double value) { return value * value; }

    private static double[] normalize(double x, double y, double z) {
        // A zero vector has no direction; the only caller passes y of at least 0.6.
        double length = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / length, y / length, z / length};
    }
}
