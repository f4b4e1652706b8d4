package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.KineticRainRules;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/// The kinetic rain scene: the carrier's flight, its deployable rails, the stowed and falling hammer,
/// and the strike's effects.
final class KineticRainScene {
    /// The four rail positions as `{lx, lz}` in the rig frame.
    static final double[][] RAILS = {{-12.5, -10}, {12.5, -10}, {12.5, 10}, {-12.5, 10}};
    static final double RAIL_LENGTH = 11.0;
    static final double RAIL_TOP = 2.0;
    static final double RAIL_DROP = 11.0;
    static final double HAMMER_LENGTH = 9.6;

    /**
     * Colours are packed as 0xRRGGBB.
     */
    private static final int TUNGSTEN = 0x3C3F46, NOSE = 0x5B5F66, RAIL = 0x2B2F36;
    private static final int COLLAR = 0x6B7380, AMBER = 0xFFC25A, PLASMA = 0x7FE6FF, CORE = 0xEAF8FF;

    private KineticRainScene() {
    }

    static CarrierFlight.Plan plan(LaunchState state) {
        BlockTarget t = state.getTarget();
        // The age 4 lines up with the first cue age in KineticRainAudio. Change them together.
        return new CarrierFlight.Plan(4.0, 16.0, KineticRainRules.STATION, KineticRainRules.BAY_OPEN, KineticRainRules.HAMMER_RELEASE, KineticRainRules.BAY_CLOSE, KineticRainRules.SPOOL, KineticRainRules.DEPART, KineticRainRules.JUMP,
            t.getX() + 0.5, KineticRainRules.shipY(t), t.getZ() + 0.5, KineticRainRules.heading(state.getSeed()),
            420.0, 0.0);
    }

    /// The whole animated rig: hull, stowed hammer, deployed rails, and while it falls the hammer itself.
    static void draw(LaunchState state, double age, boolean emission) {
        CarrierFlight.Plan plan = plan(state);
        CarrierRenderer.drawHull(plan, age, emission, (s, e) -> {
            CarrierRenderer.STOWED.draw(s, e);
            fittings(s, age, e);
        });
        // The hammer rides stowed in fittings until release at 290; from then until impact at 340
        // it is drawn on its own in world space.
        if (age >= KineticRainRules.HAMMER_RELEASE && age < KineticRainRules.HAMMER_IMPACT) {
            fallingHammer(state, plan, age, emission);
        }
        CarrierRenderer.drawEffects(plan, age, emission);
        KineticRainVfx.draw(state, plan, age, emission);
    }

    /// How far the rails are lowered: 0 stowed, 1 fully out; they retract again after the last release.
    static double deploy(double age) {
        // The lowering term runs from 0 at age 78 to 1 at age 94. The retracting term starts 8
        // ticks after the release of rod 95, the last rod.
        return CarrierFlight.smooth((age - KineticRainRules.BAY_OPEN - 8) / 16)
            * (1 - CarrierFlight.smooth((age - KineticRainRules.release(KineticRainRules.COUNT - 1) - 8) / 16));
    }

    /// Rail glow: a low idle glow around the salvo window, a bloom at each release decaying between them.
    static double heat(double age) {
        int first = KineticRainRules.release(0), last = KineticRainRules.release(KineticRainRules.COUNT - 1);
        // There is no glow earlier than 12 ticks before the first release or later than 24 ticks
        // after the last.
        if (age < first - 12 || age > last + 24) {
            return 0;
        }
        double idle = 0.30 * CarrierFlight.smooth((age - first + 12) / 12)
            * (1 - CarrierFlight.smooth((age - last) / 24));
        if (age < first) {
            return idle;
        }
        // This takes releases as 6 ticks apart. For example, age first + 14 gives since 2 and a
        // bloom of exp(-1), about 0.37.
        double since = age > last ? age - last : (age - first) % KineticRainRules.BEAT;
        return Math.max(idle, Math.exp(-since / 2.0));
    }

    /// How far the hammer's glow rings have come up, ramping over the 100 ticks before its release.
    static double armed(double age) {
        // The argument runs from 0 at age 190 to 1 at release, at age 290.
        return CarrierFlight.smooth((age - KineticRainRules.HAMMER_RELEASE + 100) / 100);
    }

    /// The four rail muzzles in world space, with the carrier at its firing position.
    static double[][] muzzles(CarrierFlight.Plan plan) {
        // Muzzles are sampled at a single age, 140, so they do not follow the carrier during the
        // salvo.
        CarrierFlight.State s = CarrierFlight.at(plan, 140);
        double hx = plan.hx(), hz = plan.hz();
        // These offsets match the translate(-198, -42, 0) in fittings and the rail height terms;
        // keep them in step.
        double y = s.y - 42.0 + RAIL_TOP - RAIL_DROP;
        double[][] muzzles = new double[4][];
        for (int arm = 0; arm < 4; arm++) {
            double lx = CarrierFlight.BAY_X + RAILS[arm][0], lz = RAILS[arm][1];
            // Rotates the rig-frame (lx, lz) by the heading vector (hx, hz) and then offsets by
            // the carrier position.
            muzzles[arm] = new double[]{s.x + lx * hx - lz * hz, y, s.z + lx * hz + lz * hx};
        }
        return muzzles;
    }

    /// Cubic Bézier from the muzzle to the mark on the ground: it leaves the rail dropping and comes in steep.
    static double[] path(double[] muzzle, double mx, double ground, double mz, double u) {
        // The first two control points share the muzzle's x/z and the last two share the mark's.
        // The rod therefore leaves vertically, 30% of the drop lower, and arrives vertically from
        // 45% of the drop above ground.
        double drop = muzzle[1] - ground;
        double v = 1.0 - u;
        double a = v * v * v;
        double b = 3.0 * v * v * u;
        double c = 3.0 * v * u * u;
        double d = u * u * u;
        return new double[]{
            (a + b) * muzzle[0] + (c + d) * mx,
            a * muzzle[1] + b * (muzzle[1] - 0.3 * drop) + c * (ground + 0.45 * drop) + d * ground,
            (a + b) * muzzle[2] + (c + d) * mz
        };
    }

    /// Eased progress of a rod along its path, complete 36 ticks after launch.
    static double flight(double since) {
        // Clamped to 0..1, with an exponent of 1.4 for a slow start; since 18 gives 0.5^1.4, about
        // 0.38.
        return Math.pow(Math.max(0, Math.min(1, since / KineticRainRules.FLIGHT)), 1.4);
    }

    /// The falling hammer's top: it drops from the hard point at release to rest on the ground over 50 ticks.
    static double[] hammerTop(LaunchState state, CarrierFlight.Plan plan, double age) {
        double[] start = CarrierFlight.hardPoint(plan, CarrierFlight.at(plan, KineticRainRules.HAMMER_RELEASE));
        // The 0.6 offset matches the hanging offset used in fittings, so the hammer does not jump
        // at release.
        double top = start[1] - 0.6;
        double ground = KineticRainVfx.ground(start[0], start[2], state.getTarget().getY() + 1);
        // The drop is quadratic in u, so the hammer accelerates. At u = 1 the top sits
        // HAMMER_LENGTH above the ground, so the tail rests on it.
        double u = Math.max(0, Math.min(1, (age - KineticRainRules.HAMMER_RELEASE) / 50.0));
        return new double[]{start[0], top - (top - HAMMER_LENGTH - ground) * u * u, start[2]};
    }

    private static void fittings(CarrierFlight.State s, double age, boolean emission) {
        double out = deploy(age);
        // The stowed hammer shows only before release, while the bay is open or the cradle is
        // above -10.99.
        boolean hammer = age < KineticRainRules.HAMMER_RELEASE
            && (s.bay > 0 || s.cradle > -10.99);
        if (out <= 0 && !hammer) {
            return;
        }
        float heat = (float) heat(age), armed = (float) armed(age);
        rig(emission, rig -> {
            rig.translate(CarrierFlight.BAY_X, CarrierFlight.BAY_Y, 0);
            if (out > 0) {
                for (double[] rail : RAILS) {
                    rail(rig, rail[0], rail[1], out, heat);
                }
            }
            if (hammer) {
                rig.push();
                rig.translate(0, -1.0 - s.cradle - 0.6, 0);
                hammer(rig, armed);
                rig.pop();
            }
        });
    }

    /// The released hammer in world space, spinning slowly about the vertical as it falls.
    private static void fallingHammer(LaunchState state, CarrierFlight.Plan plan, double age, boolean emission) {
        double[] top = hammerTop(state, plan, age);
        GL11.glPushMatrix();
        try {
            GL11.glTranslated(top[0], top[1], top[2]);
            // Spins at 2.5 degrees per tick from release, starting at the carrier's heading.
            GL11.glRotated(Math.toDegrees(plan.heading) + (age - KineticRainRules.HAMMER_RELEASE) * 2.5, 0, 1, 0);
            rig(emission, rig -> hammer(rig, 1.0f));
        } finally {
            GL11.glPopMatrix();
        }
    }

    /// One deployable rail: a barrel with collars and coil rings that brighten with heat.
    private static void rail(RigMesh rig, double x, double z, double out, float heat) {
        rig.push();
        // The rail base moves from RAIL_TOP + RAIL_DROP (13) when stowed to RAIL_TOP (2) when
        // fully out.
        rig.translate(x, RAIL_TOP - RAIL_DROP * out + RAIL_DROP, z);
        rig.rotateZ(-Math.PI / 2);
        rig.prism(0, RAIL_LENGTH, 0.95, 0.95, 8, Math.PI / 8, RAIL, true);
        int coil = RigMesh.mix(PLASMA, CORE, heat);
        for (int i = 0; i < 4; i++) {
            double at = 3 + i * 2.2;
            rig.ring(at, 0.5, 0.95, 1.35, 8, Math.PI / 8, COLLAR);
            // Coil glow scales with deployment; at zero heat it still keeps a quarter of its
            // strength.
            rig.glowRing(at + 0.1, 0.3, 1.35, 1.45, 8, Math.PI / 8, coil, (float) out * (0.25f + 0.75f * heat));
        }
        rig.glowRing(RAIL_LENGTH - 0.05, 0.1, 0, 0.7, 8, Math.PI / 8, CORE, (float) out * heat);
        rig.pop();
    }

    /// The hammer: a tungsten body under a tapered nose, with collars, four fins and glow rings that
    /// brighten as it arms.
    private static void hammer(RigMesh rig, float armed) {
        rig.push();
        rig.rotateZ(-Math.PI / 2); // Long axis to world up, origin at the hammer's tail
        rig.prism(0, HAMMER_LENGTH - 2.0, 2.2, 2.2, 12, 0, TUNGSTEN, true);
        rig.prism(HAMMER_LENGTH - 2.0, HAMMER_LENGTH, 2.2, 0.4, 12, 0, NOSE, true);
        rig.ring(0.1, 0.5, 2.2, 2.45, 12, 0, COLLAR);
        rig.ring(4.4, 0.4, 2.2, 2.4, 12, 0, COLLAR);
        for (int fin = 0; fin < 4; fin++) {
            rig.push();
            rig.rotateX(fin * Math.PI / 2 + Math.PI / 4);
            rig.box(2.4, -0.12, 2.0, 4.6, 0.12, 3.4, COLLAR);
            rig.pop();
        }
        float glow = 0.25f + 0.75f * armed;
        rig.glowRing(1.2, 0.25, 2.2, 2.3, 12, 0, AMBER, glow);
        rig.glowRing(5.4, 0.25, 2.2, 2.3, 12, 0, AMBER, glow);
        rig.glowRing(7.4, 0.2, 2.2, 2.28, 12, 0, PLASMA, glow * 0.8f);
        rig.pop();
    }

    /// Draws the rig body in a solid and an emissive pass (only the emissive one when `emission` is set),
    /// restoring GL state afterwards.
    private static void rig(boolean emission, Consumer<RigMesh> body) {
        // The active texture unit is read before the attribute push and set back last, after the
        // pop.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            // With emission set, only pass 1, the emissive pass, runs.
            for (int pass = emission ? 1 : 0; pass < 2; pass++) {
                GravitonLanceModel.state(pass == 1);
                // Mode 7 is GL_QUADS.
                b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
                body.accept(new RigMesh(b, pass == 1));
                Tessellator.func_178181_a().func_78381_a();
            }
        } finally {
            GL11.glPopAttrib();
            GL13.glActiveTexture(activeTexture);
        }
    }
}
