/*
 * Draws the client-side effects of the Kinetic Rain strike for one frame, timed by the strike's
 * age in ticks. draw first resolves the ground point of every column whose effects are still live.
 * It then fills three batches in order: quads for rods, marks and blasts, lines for lasers, sparks
 * and the crosshair, and billboards and glow and fire sprites. The emission pass skips the
 * opaque-blended craters and dust. The helpers below only append vertices or sprites to the buffer
 * or sprite list they are given, so each must be called between the begin and draw of a matching
 * batch.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.KineticRainRules;
import fr.brasabex.beyondthespace.api.LaunchState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.math.MathHelper;

import org.lwjgl.opengl.GL11;

/**
 * Client-side effects of the Kinetic Rain strike: the designation, flight and impact of every rod,
 * then the hammer's marking, descent and blast.
 *
 * <p>Column positions and timings come from the shared {@link KineticRainRules}; the ground height
 * comes from the client's own heightmap.</p>
 */
final class KineticRainVfx {

    private static final double TAU = Math.PI * 2.0;

    /**
     * Packed 0xRRGGBB colours, blended against each other with RigMesh.mix as an effect ages or a
     * countdown runs out.
     */
    private static final int CORE = 0xEAF8FF;
    private static final int PLASMA = 0x7FE6FF;
    private static final int LASER = 0xFFB45A;
    private static final int ALERT = 0xFF3B2E;
    private static final int FIRE = 0xFF9A4A;
    private static final int SHOCK = 0xD6F2FF;
    private static final int MOLTEN = 0xFFD08A;

    /**
     * Lifetimes in ticks: a column's mark and crater last SCORCH ticks after impact, its dust DUST
     * ticks, and the cloud shock ring PUNCH ticks.
     */
    private static final double SCORCH = 220.0;
    private static final double DUST = 120.0;
    private static final double PUNCH = 24.0;
    private static final double AFTERGLOW = 30.0;

    private KineticRainVfx() {
    }

    static void draw(LaunchState state, CarrierFlight.Plan plan, double age, boolean emission) {
        // The ramp argument is 0 at END - 40 and 1 at END, so the whole show fades over its last
        // 40 ticks; once it reaches zero nothing is drawn.
        float showVisibility = (float) (1.0 - CarrierFlight.smooth((age - KineticRainRules.END + 40.0) / 40.0));
        if (showVisibility <= 0f) {
            return;
        }
        double[][] muzzles = KineticRainScene.muzzles(plan);
        double fallback = state.getTarget().getY() + 1;

        // A column gets a resolved ground point only from MARK ticks before its impact until
        // SCORCH ticks after it; every later loop treats a null entry as a column with nothing to
        // draw.
        double[][] mark = new double[KineticRainRules.COUNT][];
        for (int i = 0; i < mark.length; i++) {
            double since = age - KineticRainRules.impact(i);
            if (since < -KineticRainRules.MARK || since >= SCORCH) {
                continue;
            }
            double[] column = KineticRainRules.mark(state, i);
            // Only x and z come from the shared rules; y is the local heightmap, so the marks sit
            // on the terrain this client sees.
            mark[i] = new double[]{column[0], ground(column[0], column[1], fallback), column[1]};
        }

        double mx = state.getTarget().getX() + 0.5;
        double mz = state.getTarget().getZ() + 0.5;
        double hammerGround = ground(mx, mz, fallback);
        double[] eye = BroadsideShotVfx.eye();

        MoonAttractVfx.Sprites glows = new MoonAttractVfx.Sprites(MoonAttractVfx.GLOW, true);
        MoonAttractVfx.Sprites fire = new MoonAttractVfx.Sprites(MoonAttractVfx.FIRE, true);
        // In the emission pass, marks, lasers and the crosshair use 60% strength, while rods and
        // blasts keep the full visibility.
        float show = showVisibility * (emission ? 0.6f : 1f);

        // Pass 1: quads for the rods, their marks and blasts.
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        double cloud = cloud();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        // Designation shows only before impact and the blast only after it. The rod is always
        // called and filters on its own age, and the muzzle cycles through the ARMS arms by column
        // index.
        for (int i = 0; i < KineticRainRules.COUNT; i++) {
            if (mark[i] == null) {
                continue;
            }
            double since = age - KineticRainRules.impact(i);
            double rodAge = age - KineticRainRules.release(i);
            if (since < 0) {
                designation(b, eye, glows, mark[i], -since, age, show);
            }
            rod(b, eye, glows, muzzles[i % KineticRainRules.ARMS], mark[i], rodAge, cloud, showVisibility);
            if (since >= 0) {
                blast(b, eye, glows, fire, mark[i], since, i, emission, showVisibility);
            }
        }

        // The hammer: its marking, its descent and its blast.
        hammerZone(b, eye, glows, mx, hammerGround, mz, age, show);
        hammerFall(b, eye, glows, state, plan, age, showVisibility);
        hammerBlast(b, eye, glows, fire, mx, hammerGround, mz, age - KineticRainRules.HAMMER_IMPACT, emission, showVisibility);

        // Draws the quad batch; line vertices cannot share it, so pass 2 begins a new batch on the
        // same buffer.
        Tessellator.func_178181_a().func_78381_a();

        // Pass 2: lines for the aiming lasers, sparks and the crosshair.
        GL11.glLineWidth(2f);
        b.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < KineticRainRules.COUNT; i++) {
            if (mark[i] == null) {
                continue;
            }
            double since = age - KineticRainRules.impact(i);
            // The laser joins the muzzle to the mark from the start of the mark window until the
            // rod is released, fading from invisible at the muzzle. flicker swings between 0.1 and
            // 1.0.
            if (age < KineticRainRules.release(i) && since >= -KineticRainRules.MARK) {
                double[] muzzle = muzzles[i % KineticRainRules.ARMS];
                double[] m = mark[i];
                float flicker = (float) (0.55 + 0.45 * Math.sin(age * 2.4 + i));
                EffectMesh.vertex(b, muzzle[0], muzzle[1], muzzle[2], LASER, 0f);
                EffectMesh.vertex(b, m[0], m[1] + 0.2, m[2], LASER, 0.6f * flicker * show);
            }
            if (since >= 0 && since < 28.0) {
                sparks(b, mark[i], since, i * 41, 24, 1.0, showVisibility);
            }
        }
        // The hammer's sparks run on a time scaled by 1/1.8, so its 50 ticks map to about 27.8
        // elapsed, just before the 28 at which sparks reach zero alpha.
        if (hammerAge(age) >= 0 && hammerAge(age) < 50.0) {
            sparks(b, new double[]{mx, hammerGround, mz}, hammerAge(age) / 1.8, 7919, 48, 3.2, showVisibility);
        }
        crosshair(b, plan, mx, hammerGround, mz, age, show);
        Tessellator.func_178181_a().func_78381_a();

        // Pass 3: impact flashes, then the sprites.
        for (int i = 0; i < KineticRainRules.COUNT; i++) {
            double since = age - KineticRainRules.impact(i);
            // Each column's flash billboard lasts 8 ticks. It grows 30% of its base 18 per tick
            // while fading with a 1.6-tick time constant.
            if (mark[i] == null || since < 0 || since >= 8.0) {
                continue;
            }
            double[] column = mark[i];
            EffectMesh.billboard(column[0], column[1] + 2.0, column[2],
                    18.0 * (1.0 + since * 0.3), CORE, showVisibility * (float) Math.exp(-since / 1.6));
        }
        if (hammerAge(age) >= 0 && hammerAge(age) < 14.0) {
            EffectMesh.billboard(mx, hammerGround + 4.0, mz,
                    60.0 * (1.0 + hammerAge(age) * 0.25), CORE,
                    showVisibility * (float) Math.exp(-hammerAge(age) / 2.5));
        }
        glows.draw();
        fire.draw();
        // The emission pass stops here, after the glow and fire sprites, leaving out the dark
        // craters and smoke.
        if (emission) {
            return;
        }

        scorch(mark, mx, hammerGround, mz, age, showVisibility);
        MoonAttractVfx.Sprites smoke = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
        for (int i = 0; i < KineticRainRules.COUNT; i++) {
            double since = age - KineticRainRules.impact(i);
            if (mark[i] != null && since >= 0 && since < DUST) {
                dust(smoke, mark[i], since, i * 13, 1.0, DUST, showVisibility);
            }
        }
        if (hammerAge(age) >= 0) {
            dust(smoke, new double[]{mx, hammerGround, mz}, hammerAge(age), 977, 3.2, DUST, showVisibility);
        }
        smoke.draw();
    }

    private static double hammerAge(double age) {
        return age - KineticRainRules.HAMMER_IMPACT;
    }

    // ------------------------------------------------------------------------------------
    // Marking and flight
    // ------------------------------------------------------------------------------------

    private static void designation(BufferBuilder b, double[] eye, MoonAttractVfx.Sprites glows,
                                    double[] mark, double untilImpact, double age, float show) {
        // remaining runs from 1, MARK ticks before impact, down to 0 at impact. It drives the
        // shrinking inner ring: with half the window left its radius is 4 of 8.
        double remaining = untilImpact / KineticRainRules.MARK;
        float appear = (float) CarrierFlight.smooth((KineticRainRules.MARK - untilImpact) / 6.0) * show;
        // The blink rate rises from 1.2 to 3.7 radians per tick as impact nears, while the tint
        // moves from LASER to ALERT.
        float blink = (float) (0.75 + 0.25 * Math.sin(age * (1.2 + 2.5 * (1.0 - remaining))));
        int tint = RigMesh.mix(LASER, ALERT, 1.0 - remaining);
        double x = mark[0];
        double y = mark[1];
        double z = mark[2];
        disc(b, x, y + 0.12, z, 8.0, tint, 0.08f * appear, 0.2f * appear);
        band(b, x, y + 0.15, z, 8.0, 0.45, tint, 0.85f * appear * blink, 0, 0);
        band(b, x, y + 0.16, z, 8.0 * remaining, 0.35, CORE, 0.6f * appear, 0, 0);
        BroadsideShotVfx.ribbon(b, eye, new double[]{x, y, z}, new double[]{x, y + 26.0, z},
                0.35, 0.05, tint, tint, 0.5f * appear, 0f);
        glows.add(x, y + 0.6, z, 3.0, 3.0, 0.0, tint, 0.55f * appear * blink, 0);
    }

    private static void rod(BufferBuilder b, double[] eye, MoonAttractVfx.Sprites glows,
                            double[] muzzle, double[] mark, double rodAge, double cloud, float show) {
        // A rod is drawn for 66 ticks from its release, covering flight plus the fading contrail.
        if (rodAge < 0 || rodAge >= 66.0) {
            return;
        }
        double u = KineticRainScene.flight(rodAge);
        // The contrail holds 0.16 alpha in flight, then decays with an 8-tick time constant once
        // the rod has landed.
        float contrail = rodAge < KineticRainRules.FLIGHT
                ? 0.16f
                : 0.16f * (float) Math.exp(-(rodAge - KineticRainRules.FLIGHT) / 8.0);
        trail(b, eye, muzzle, mark, 0.0, u, 8, 0.25, 0.35, PLASMA, PLASMA, 0.1f * show, contrail * show);
        if (rodAge < KineticRainRules.FLIGHT) {
            // The bright head streak covers only the last 0.16 of path parameter behind the rod
            // and is drawn only while it flies.
            trail(b, eye, muzzle, mark, Math.max(0.0, u - 0.16), u, 5, 0.05, 0.5, PLASMA, CORE, 0f, 0.95f * show);
            double[] head = KineticRainScene.path(muzzle, mark[0], mark[1], mark[2], u);
            glows.add(head[0], head[1], head[2], 2.2, 2.2, 0.0, CORE, 0.95f * show, 0);
            glows.add(head[0], head[1], head[2], 5.0 + 5.0 * u, 5.0 + 5.0 * u, 0.0,
                    RigMesh.mix(PLASMA, FIRE, u), 0.5f * show, 0);
        }

        // Where the path crosses the cloud height (found by bisection), a shock ring spreads
        // from that point when the rod passes it.
        if (muzzle[1] <= cloud || mark[1] + 4.0 >= cloud) {
            return;
        }
        // Bisection keeps the path above the cloud at lo and at or below it at hi. Fourteen
        // halvings narrow the crossing to within 1/16384 of the parameter range.
        double lo = 0;
        double hi = 1.0;
        for (int i = 0; i < 14; i++) {
            double mid = (lo + hi) / 2.0;
            if (KineticRainScene.path(muzzle, mark[0], mark[1], mark[2], mid)[1] > cloud) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // The tick at which the rod reaches hi is taken as FLIGHT times hi to this power. For
        // example, hi = 0.5 gives about 0.61 × FLIGHT; the ring lives PUNCH ticks from then.
        double punchAge = rodAge - KineticRainRules.FLIGHT * Math.pow(hi, 0.7142857142857143);
        if (punchAge < 0 || punchAge >= PUNCH) {
            return;
        }
        double[] point = KineticRainScene.path(muzzle, mark[0], mark[1], mark[2], hi);
        float a = (float) (1.0 - punchAge / PUNCH) * show;
        band(b, point[0], cloud, point[2], 1.5 + punchAge * 1.7, 0.8 + punchAge * 0.12, SHOCK, 0.45f * a, 0, 0);
        glows.add(point[0], cloud, point[2], 6.0 + punchAge, 6.0 + punchAge, 0.0, SHOCK, 0.3f * a, 0);
    }

    // ------------------------------------------------------------------------------------
    // Impact
    // ------------------------------------------------------------------------------------

    private static void blast(BufferBuilder b, double[] eye, MoonAttractVfx.Sprites glows,
                              MoonAttractVfx.Sprites fire, double[] mark, double since, int column,
                              boolean emission, float show) {
        double x = mark[0];
        double y = mark[1];
        double z = mark[2];

        // The flash and the rising column.
        if (since < 10.0) {
            glows.add(x, y + 3.0, z, 30.0 + since * 3.0, 30.0 + since * 3.0, 0.0, PLASMA,
                    0.55f * show * (float) Math.exp(-since / 3.0), 0);
            glows.add(x, y + 2.0, z, 18.0 + since * 2.0, 18.0 + since * 2.0, 0.0, FIRE,
                    0.5f * show * (float) Math.exp(-since / 5.0), 0);
            BroadsideShotVfx.ribbon(b, eye, new double[]{x, y, z},
                    new double[]{x, y + 34.0 * (1.0 - Math.exp(-since / 1.5)), z},
                    1.8 * (1.0 + since * 0.15), 0.4, CORE, FIRE,
                    0.7f * show * (float) Math.exp(-since / 3.0), 0f);
        }
        // Shock and fire rings spread outward and fade linearly to zero over 22 ticks.
        if (since < 22.0) {
            float a = (float) (1.0 - since / 22.0) * show;
            band(b, x, y + 0.25, z, 2.0 + since * 1.5, 0.7 + since * 0.08, SHOCK, 0.8f * a, 0, 0);
            band(b, x, y + 0.3, z, 1.0 + since, 0.8, FIRE, 0.5f * a, 0, 0);
        }
        // The molten disc and hot rim outlast the other effects, fading with 12- and 40-tick
        // constants until 160 ticks.
        if (since < 160.0) {
            disc(b, x, y + 0.09, z, 3.0, MOLTEN, 0.4f * show * (float) Math.exp(-since / 12.0), 0f);
            band(b, x, y + 0.1, z, 3.2, 1.0, FIRE, 0.6f * show * (float) Math.exp(-since / 40.0), 0, 0);
        }

        // The ground fireball.
        if (since < 28.0) {
            // The column index seeds the fireball so neighbouring impacts do not share the same
            // bloom layout.
            fireball(fire, x, y, z, since, column, 10, 7.5, 1.0, emission, show);
        }
    }

    private static void hammerZone(BufferBuilder b, double[] eye, MoonAttractVfx.Sprites glows,
                                   double x, double y, double z, double age, float show) {
        double untilImpact = KineticRainRules.HAMMER_IMPACT - age;
        // Drawn only during the HAMMER_MARK ticks before hammer impact, matching the crosshair's
        // window.
        if (untilImpact <= 0 || untilImpact > KineticRainRules.HAMMER_MARK) {
            return;
        }
        double remaining = untilImpact / KineticRainRules.HAMMER_MARK;
        float appear = (float) CarrierFlight.smooth((KineticRainRules.HAMMER_MARK - untilImpact) / 10.0) * show;
        float blink = (float) (0.75 + 0.25 * Math.sin(age * (0.8 + 2.2 * (1.0 - remaining))));
        // The square root makes the tint turn red sooner than the countdown. With a quarter of the
        // time left, the mix is already halfway to ALERT.
        int tint = RigMesh.mix(LASER, ALERT, 1.0 - Math.sqrt(remaining));

        // A solid ring, a dashed outer ring, a shrinking countdown ring and a column of light.
        disc(b, x, y + 0.13, z, 28.0, tint, 0.06f * appear, 0.16f * appear);
        band(b, x, y + 0.16, z, 28.0, 0.8, tint, 0.9f * appear * blink, 0, 0);
        // The dashed outer ring turns slowly with age through its phase; see band for how the 12
        // dash sectors split the circle.
        band(b, x, y + 0.17, z, 31.0, 0.5, tint, 0.6f * appear, age * 0.03, 12);
        band(b, x, y + 0.18, z, 28.0 * remaining, 0.6, CORE, 0.7f * appear, 0, 0);
        BroadsideShotVfx.ribbon(b, eye, new double[]{x, y, z}, new double[]{x, y + 80.0, z},
                0.9, 0.2, tint, tint, 0.6f * appear, 0f);
        glows.add(x, y + 1.0, z, 9.0, 9.0, 0.0, tint, 0.6f * appear * blink, 0);
    }

    private static void crosshair(BufferBuilder b, CarrierFlight.Plan plan, double x, double y, double z,
                                  double age, float show) {
        double untilImpact = KineticRainRules.HAMMER_IMPACT - age;
        if (untilImpact <= 0 || untilImpact > KineticRainRules.HAMMER_MARK) {
            return;
        }
        // Like the zone, the spokes fade in over 10 ticks; alpha is already scaled by 0.7 before
        // the per-vertex fade.
        float a = (float) CarrierFlight.smooth((KineticRainRules.HAMMER_MARK - untilImpact) / 10.0)
                * show * 0.7f;
        for (int i = 0; i < 4; i++) {
            // Four spokes at quarter turns from the plan's heading run from 6 to 26 blocks out,
            // with z negated against sin. Each adds one line vertex pair and dims to 30% at its
            // outer end.
            double angle = plan.heading + i * Math.PI / 2.0;
            double cx = Math.cos(angle);
            double cz = -Math.sin(angle);
            EffectMesh.vertex(b, x + cx * 6.0, y + 0.2, z + cz * 6.0, ALERT, a);
            EffectMesh.vertex(b, x + cx * 26.0, y + 0.2, z + cz * 26.0, ALERT, a * 0.3f);
        }
    }

    // ------------------------------------------------------------------------------------
    // The carrier: its own descent and its own blast.
    // ------------------------------------------------------------------------------------

    private static void hammerFall(BufferBuilder b, double[] eye, MoonAttractVfx.Sprites glows,
                                   LaunchState state, CarrierFlight.Plan plan, double age, float show) {
        // Drawn only between the hammer's release and its impact.
        if (age < KineticRainRules.HAMMER_RELEASE || age >= KineticRainRules.HAMMER_IMPACT) {
            return;
        }
        double[] top = KineticRainScene.hammerTop(state, plan, age);
        double diveAge = age - KineticRainRules.HAMMER_RELEASE;
        // u reaches 1 fifty ticks into the dive and scales the trace brightness, ring and glow
        // size.
        double u = diveAge / 50.0;
        // The trace is anchored to the carrier's hardpoint at the release tick, so it stays fixed
        // while the hull falls away from it.
        double[] hardPoint = CarrierFlight.hardPoint(plan, CarrierFlight.at(plan, KineticRainRules.HAMMER_RELEASE));
        // The nose sits 9.6 below the top of the falling hull.
        double nose = top[1] - KineticRainScene.HAMMER_LENGTH;

        // Trace from the hardpoint to the falling hull, brightening as it falls.
        BroadsideShotVfx.ribbon(b, eye, new double[]{hardPoint[0], hardPoint[1], hardPoint[2]},
                new double[]{top[0], top[1], top[2]},
                1.2, 2.2, PLASMA, CORE, 0f, (float) (0.5 * u) * show);
        // The nose ring appears once u passes 0.3, with alpha growing from zero as 0.6 × (u −
        // 0.3).
        if (u > 0.3) {
            // Shock ring around the nose.
            band(b, top[0], nose + 2.0, top[2], 2.5 + 4.0 * u, 0.6, SHOCK,
                    (float) (0.6 * (u - 0.3)) * show, 0, 0);
        }
        glows.add(top[0], nose, top[2], 4.0 + 8.0 * u, 4.0 + 8.0 * u, 0.0,
                RigMesh.mix(PLASMA, FIRE, u), (float) (0.3 + 0.5 * u) * show, 0);
    }

    private static void hammerBlast(BufferBuilder b, double[] eye, MoonAttractVfx.Sprites glows,
                                    MoonAttractVfx.Sprites fire, double x, double y, double z,
                                    double impactAge, boolean emission, float show) {
        if (impactAge < 0) {
            return;
        }
        // The flash.
        if (impactAge < 40.0) {
            glows.add(x, y + 8.0, z, 110.0 + impactAge * 6.0, 110.0 + impactAge * 6.0, 0.0,
                    PLASMA, 0.6f * show * (float) Math.exp(-impactAge / 6.0), 0);
            glows.add(x, y + 5.0, z, 60.0 + impactAge * 3.0, 60.0 + impactAge * 3.0, 0.0,
                    FIRE, 0.6f * show * (float) Math.exp(-impactAge / 10.0), 0);
        }
        if (impactAge < 16.0) {
            BroadsideShotVfx.ribbon(b, eye, new double[]{x, y, z},
                    new double[]{x, y + 140.0 * (1.0 - Math.exp(-impactAge / 2.0)), z},
                    6.0 * (1.0 + impactAge * 0.1), 1.0, CORE, PLASMA,
                    0.8f * show * (float) Math.exp(-impactAge / 4.0), 0f);
        }
        // Ground shock rings.
        if (impactAge < 45.0) {
            band(b, x, y + 0.4, z, 4.0 + impactAge * 3.2, 1.5 + impactAge * 0.2, SHOCK,
                    0.9f * show * (float) (1.0 - impactAge / 45.0), 0, 0);
        }
        // A second fire ring starts 6 ticks late and fades out over the following 40 ticks.
        if (impactAge >= 6 && impactAge < 46.0) {
            band(b, x, y + 0.5, z, 3.0 + (impactAge - 6) * 2.4, 1.2, FIRE,
                    0.6f * show * (float) (1.0 - (impactAge - 6) / 40.0), 0, 0);
        }
        // A ring rising above the crater.
        if (impactAge < 30.0) {
            band(b, x, y + 20.0 + impactAge * 0.8, z, 6.0 + impactAge * 2.0, 2.0, SHOCK,
                    0.3f * show * (float) (1.0 - impactAge / 30.0), 0, 0);
        }
        // The glowing crater disc and rim, then the fireball.
        disc(b, x, y + 0.09, z, 9.0, MOLTEN, 0.5f * show * (float) Math.exp(-impactAge / 30.0), 0f);
        band(b, x, y + 0.1, z, 10.0, 2.0, FIRE, 0.7f * show * (float) Math.exp(-impactAge / 45.0), 0, 0);
        if (impactAge < 50.0) {
            // The fireball runs on time scaled by 1/1.8, stretching the column fireball's pace
            // over 50 ticks.
            fireball(fire, x, y, z, impactAge / 1.8, 4447, 24, 18.0, 2.4, emission, show);
        }
    }

    private static void fireball(MoonAttractVfx.Sprites fire, double x, double y, double z,
                                 double t, int seed, int blooms, double radius, double scale,
                                 boolean emission, float show) {
        // growUp rises toward 1 with a 3-tick constant and spreads and enlarges the blooms. wane
        // decays with a 9-tick constant and dims them.
        double growUp = 1.0 - Math.exp(-t / 3.0);
        double wane = Math.exp(-t / 9.0);
        // The hue steps from pale to orange to red as wane falls past 0.6, at about t = 4.6, and
        // past 0.3, at about t = 10.8.
        int hue = wane > 0.6 ? 0xFFE2B0 : wane > 0.3 ? 0xFFA048 : 0xFF6A2E;
        for (int i = 0; i < blooms; i++) {
            // Each bloom advances a fixed angle step plus a seeded offset. The +40 and +80 seed
            // offsets give reach and lift separate draws from the angle's.
            double angle = i * 2.39996 + CarrierRenderer.seed(seed + i);
            double reach = radius * growUp * (0.4 + 0.6 * CarrierRenderer.seed(seed + i + 40));
            double lift = 1.5 * scale + 3.0 * scale * growUp * CarrierRenderer.seed(seed + i + 80) + t * 0.15 * scale;
            double size = (2.5 + 4.0 * growUp) * scale;
            fire.add(x + Math.cos(angle) * reach, y + lift, z + Math.sin(angle) * reach, size,
                    size * 1.1, i + t * 0.05, hue, (float) (wane * (emission ? 0.2 : 0.3)) * show, i);
        }
    }

    private static void sparks(BufferBuilder b, double[] origin, double elapsed, int seed, int count,
                               double size, float show) {
        // Spark alpha falls linearly to zero at 28 elapsed, and the colour moves from CORE to FIRE
        // over the first 8.
        float a = (float) (1.0 - elapsed / 28.0) * show;
        int color = RigMesh.mix(CORE, FIRE, elapsed / 8.0);
        for (int i = 0; i < count; i++) {
            double heading = CarrierRenderer.seed(seed + i * 3) * TAU;
            double speed = (0.9 + 1.4 * CarrierRenderer.seed(seed + i * 3 + 1)) * size;
            double launch = (0.6 + 1.0 * CarrierRenderer.seed(seed + i * 3 + 2)) * size;
            // Each spark is a streak from its position 1.2 ticks earlier, clamped at 0, to its
            // current one. The tail vertex has zero alpha, so the streak fades backward.
            double t0 = Math.max(0, elapsed - 1.2);
            double y0 = launch * t0 - 0.05 * size * t0 * t0;
            // The height follows a parabola, launch × t − 0.05 × size × t². With size 1 and launch
            // 1 it returns to zero at t = 20, and the spark is dropped once it is below −0.5.
            double y1 = launch * elapsed - 0.05 * size * elapsed * elapsed;
            if (y1 < -0.5) {
                continue;
            }
            EffectMesh.vertex(b, origin[0] + Math.cos(heading) * speed * t0, origin[1] + y0,
                    origin[2] + Math.sin(heading) * speed * t0, color, 0f);
            EffectMesh.vertex(b, origin[0] + Math.cos(heading) * speed * elapsed, origin[1] + y1,
                    origin[2] + Math.sin(heading) * speed * elapsed, color, a);
        }
    }

    // ------------------------------------------------------------------------------------
    // Ground marks: craters and dust.
    // ------------------------------------------------------------------------------------

    private static void scorch(double[][] mark, double mx, double my, double mz, double age, float show) {
        // Craters darken the ground, so they use normal alpha blending. The finally restores the
        // additive blend that the glow passes use, even if drawing throws.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        try {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
            for (int i = 0; i < KineticRainRules.COUNT; i++) {
                double since = age - KineticRainRules.impact(i);
                if (mark[i] == null || since < 0) {
                    continue;
                }
                // A crater fades in over 2 ticks, then out linearly to zero at SCORCH ticks after
                // impact. The hammer crater fades in over 3 ticks and never fades out.
                double fade = Math.min(1.0, since / 2.0) * (1.0 - since / SCORCH);
                crater(b, mark[i][0], mark[i][1], mark[i][2], 5.5, i * 17,
                        (float) (0.6 * fade) * show);
            }
            double impactAge = age - KineticRainRules.HAMMER_IMPACT;
            if (impactAge >= 0) {
                crater(b, mx, my, mz, 16.0, 4999, (float) (0.75 * Math.min(1.0, impactAge / 3.0)) * show);
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        }
    }

    private static void crater(BufferBuilder b, double x, double y, double z, double radius,
                               int seed, float alpha) {
        if (alpha <= 0f) {
            return;
        }
        // Lifted slightly so the fan sits above the block surface.
        y += 0.03;
        int rim = 16;
        for (int i = 0; i < rim; i++) {
            double a0 = i * TAU / rim;
            double a1 = (i + 1) * TAU / rim;
            double r0 = radius * (0.8 + 0.2 * CarrierRenderer.seed(seed + i));
            // The modulo makes the last triangle reuse the first rim vertex's radius, so the
            // jagged outline closes without a gap.
            double r1 = radius * (0.8 + 0.2 * CarrierRenderer.seed(seed + (i + 1) % rim));
            // A dark opaque-ish centre fading to a transparent rim gives each of the 16 triangles
            // a soft edge.
            EffectMesh.vertex(b, x, y, z, 0x0E0B08, alpha);
            EffectMesh.vertex(b, x + Math.cos(a0) * r0, y, z + Math.sin(a0) * r0, 0x2A2420, 0f);
            EffectMesh.vertex(b, x + Math.cos(a1) * r1, y, z + Math.sin(a1) * r1, 0x2A2420, 0f);
        }
    }

    private static void dust(MoonAttractVfx.Sprites smoke, double[] mark, double since, int seed,
                             double size, double life, float show) {
        // The surge time constant grows with size: 25 ticks for a column and about 44.7 for the
        // hammer's size of 3.2.
        double surge = 1.0 - Math.exp(-since / (25.0 * Math.sqrt(size)));
        // Fades in over three ticks, then out over its life.
        float alpha = (float) (Math.min(1.0, since / 3.0) * (1.0 - since / life)) * show;
        if (alpha <= 0f) {
            return;
        }
        // Sizes above 1 (the hammer) get 24 ring puffs reaching 60% farther and a 14-puff stalk.
        // Columns get 6 of each.
        int puffs = size > 1.0 ? 24 : 6;
        for (int i = 0; i < puffs; i++) {
            double angle = i * TAU / puffs + CarrierRenderer.seed(seed + i);
            double reach = (2.0 + 9.0 * surge) * size * (size > 1.0 ? 1.6 : 1.0);
            double spread = (2.5 + 3.0 * surge) * size;
            smoke.add(mark[0] + Math.cos(angle) * reach, mark[1] + 1.2 * size + surge,
                    mark[2] + Math.sin(angle) * reach, spread, spread * 0.7, i, 0x8A8178,
                    0.42f * alpha, i);
        }
        int stalk = size > 1.0 ? 14 : 6;
        for (int i = 0; i < stalk; i++) {
            double lift = (1.5 + i * (0.8 + 1.8 * surge)) * size;
            double sway = (CarrierRenderer.seed(seed + i + 30) - 0.5) * 2.5 * size;
            double spread = (2.2 + surge * (2.5 + 0.4 * i)) * size;
            // The stalk drifts in +x by 0.03 per tick. Its lower third, 4 of 14 or 2 of 6 puffs,
            // uses the darker grey.
            smoke.add(mark[0] + sway + since * 0.03, mark[1] + lift, mark[2] + sway * 0.7,
                    spread, spread, i * 0.7 + since * 0.01, i < stalk / 3 ? 0x5E544B : 0x6E6862,
                    0.5f * alpha, i);
        }
    }

    // ------------------------------------------------------------------------------------
    // Primitives
    // ------------------------------------------------------------------------------------

    private static void trail(BufferBuilder b, double[] eye, double[] muzzle, double[] mark,
                              double from, double to, int segments, double nearWidth, double farWidth,
                              int hot, int cool, float hotAlpha, float coolAlpha) {
        // Nothing is drawn for a vanishing parameter span or when both ends are effectively
        // transparent.
        if (to - from < 1.0E-4 || Math.max(hotAlpha, coolAlpha) <= 0.004f) {
            return;
        }
        double[] head = KineticRainScene.path(muzzle, mark[0], mark[1], mark[2], from);
        // The path from 'from' to 'to' is cut into equal parameter steps. Width, colour and alpha
        // are interpolated linearly at each step's two ends, and head carries over so consecutive
        // ribbons share an endpoint.
        for (int s = 1; s <= segments; s++) {
            double a = (s - 1) / (double) segments;
            double c = s / (double) segments;
            double[] point = KineticRainScene.path(muzzle, mark[0], mark[1], mark[2],
                    from + (to - from) * c);
            BroadsideShotVfx.ribbon(b, eye, head, point,
                    nearWidth + (farWidth - nearWidth) * a, nearWidth + (farWidth - nearWidth) * c,
                    RigMesh.mix(hot, cool, a), RigMesh.mix(hot, cool, c),
                    hotAlpha + (coolAlpha - hotAlpha) * (float) a,
                    hotAlpha + (coolAlpha - hotAlpha) * (float) c);
            head = point;
        }
    }

    private static void band(BufferBuilder b, double cx, double y, double cz, double radius, double width,
                             int color, float alpha, double phase, int dashSectors) {
        if (alpha <= 0.004f || radius <= 0) {
            return;
        }
        // Rings wider than 40 blocks get 96 segments instead of 48 to keep the circle smooth.
        int segments = radius > 40 ? 96 : 48;
        for (int i = 0; i < segments; i++) {
            // Integer division groups segments into 2 × dashSectors runs and skips every odd run.
            // With 48 segments and 12 sectors, segments come in pairs (0–1 drawn, 2–3 skipped and
            // so on), giving 12 dashes.
            if (dashSectors > 0 && (i * dashSectors * 2 / segments) % 2 == 1) {
                continue;
            }
            double a0 = phase + i * TAU / segments;
            double a1 = phase + (i + 1) * TAU / segments;
            double c0 = Math.cos(a0);
            double s0 = Math.sin(a0);
            double c1 = Math.cos(a1);
            double s1 = Math.sin(a1);
            // Each segment is two quads: transparent inner edge to the opaque centreline, then
            // centreline to transparent outer edge, so the ring peaks at radius. The inner edge is
            // clamped at the centre.
            double inner = Math.max(0, radius - width);
            double outer = radius + width;
            EffectMesh.vertex(b, cx + c0 * inner, y, cz + s0 * inner, color, 0f);
            EffectMesh.vertex(b, cx + c1 * inner, y, cz + s1 * inner, color, 0f);
            EffectMesh.vertex(b, cx + c1 * radius, y, cz + s1 * radius, color, alpha);
            EffectMesh.vertex(b, cx + c0 * radius, y, cz + s0 * radius, color, alpha);
            EffectMesh.vertex(b, cx + c0 * radius, y, cz + s0 * radius, color, alpha);
            EffectMesh.vertex(b, cx + c1 * radius, y, cz + s1 * radius, color, alpha);
            EffectMesh.vertex(b, cx + c1 * outer, y, cz + s1 * outer, color, 0f);
            EffectMesh.vertex(b, cx + c0 * outer, y, cz + s0 * outer, color, 0f);
        }
    }

    private static void disc(BufferBuilder b, double cx, double y, double cz, double radius,
                             int color, float centre, float edge) {
        if (Math.max(centre, edge) <= 0.004f) {
            return;
        }
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            double a0 = i * TAU / segments;
            double a1 = (i + 1) * TAU / segments;
            // The centre vertex is repeated so each quad collapses into a wedge, letting a
            // triangle fan be drawn inside a quad batch.
            EffectMesh.vertex(b, cx, y, cz, color, centre);
            EffectMesh.vertex(b, cx, y, cz, color, centre);
            EffectMesh.vertex(b, cx + Math.cos(a1) * radius, y, cz + Math.sin(a1) * radius, color, edge);
            EffectMesh.vertex(b, cx + Math.cos(a0) * radius, y, cz + Math.sin(a0) * radius, color, edge);
        }
    }

    /** The ground height at a column, or the fallback when there is no world or the chunk isn't loaded. */
    static double ground(double x, double z, double fallback) {
        // Block coordinates use floor, and >> 4 turns them into chunk coordinates for the
        // loaded-chunk check.
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        int bx = MathHelper.func_76128_c(x);
        int bz = MathHelper.func_76128_c(z);
        if (world == null || world.func_72863_F().func_186026_b(bx >> 4, bz >> 4) == null) {
            return fallback;
        }
        int h = world.func_189649_b(bx, bz);
        // A non-positive heightmap value is treated as no data and also falls back.
        return h > 0 ? h : fallback;
    }

    private static double cloud() {
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        // Without a world the crossing test uses 128 as the cloud height.
        return world == null ? 128.0 : world.field_73011_w.func_76571_f();
    }
}
