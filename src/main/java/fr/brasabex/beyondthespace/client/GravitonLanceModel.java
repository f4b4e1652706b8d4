/*
 * Builds and draws a four-legged turret with a telescoping barrel from boxes, prisms and rings,
 * all driven by a Pose of animation values. draw runs an optional solid pass and then an additive
 * emission pass through the same build routine. Each pass is a quad batch flushed by the
 * tessellator, and GL state is saved before the passes and restored in finally. Parts are placed
 * by pushing and popping transform frames on a RigMesh. chassisFrame, legFrame and barrelFrame are
 * shared by build and by the query methods muzzle, axis and foot, so changing a frame method moves
 * both the drawn parts and the points returned to callers.
 */
package fr.brasabex.beyondthespace.client;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * The mount's raw geometry, built from primitives through {@link RigMesh}.
 *
 * <p>{@link #draw(Pose, boolean)} renders a solid pass and an additive
 * emission pass as coloured quads. The same transform frames also give the
 * muzzle point, the bore axis and the foot positions.
 */
final class GravitonLanceModel {
    /** Emissive palette, shared within the package. */
    static final int CYAN = 0x6BE6FF, VIOLET = 0xB48CFF, WHITE = 0xEAF8FF, HEAT = 0xFF7A30;

    /** Chassis dimensions. */
    static final double BODY = 2.2, PIVOT = 5.8, TOP = 9.6, LEG_HIP = 3.3, LEG_LENGTH = 5.2, FOOT_RADIUS = 7.6;

    private static final double TAU = 2.0 * Math.PI;

    /** Leg angles: folded for travel, planted when deployed. */
    private static final double LEG_FOLDED = Math.toRadians(-72);
    private static final double LEG_PLANTED = Math.asin(0.5576923076923077);

    /** Body pigments. */
    private static final int HULL = 0x4A5059, DARK = 0x262A31, PANEL = 0x747C87;
    private static final int PALE = 0xA6AFBA, YELLOW = 0xC9AE45, BLACK = 0x15181D;
    private static final int COIL = 0x2E3440;

    /**
     * Mutable animation state read by draw and the query methods, and none of it is clamped here.
     * Blend factors such as legs, fins, crown, anchors, telescope2 and telescope3 give the folded
     * or retracted look at 0 and the deployed look at 1.
     */
    static final class Pose {
        /**
         * x, y and z place the chassis, and lift and squat both add to its height. yaw and pitch,
         * in radians, aim the barrel about the pivot.
         */
        double x, y, z, lift, legs, anchors, squat, yaw, pitch;

        /** Extension of the second and third barrel segments. */
        double telescope2, telescope3;

        /**
         * age drives the breech pulse and, scaled by tremor, a sway of 0.004·tremor radians on yaw
         * and on pitch. coil is the coils' spin angle, and recoil slides the barrel back along its
         * bore.
         */
        double fins, crown, coil, lights, charge, recoil, heat, tremor, age;

        /**
         * When false, draw returns before touching GL state, but the query methods still compute
         * positions.
         */
        boolean visible = true;
    }

    /**
     * Static-only holder.
     */
    private GravitonLanceModel() {}

    /**
     * With bright set, only the emission pass runs. Otherwise the solid pass runs first, so its
     * depth values are in place before the glow pass tests against them. build issues identical
     * calls in both passes, and the lit flag handed to RigMesh is what separates them.
     */
    static void draw(Pose p, boolean bright) {
        if (!p.visible) return;

        // Save the active texture unit and all attributes; both are restored
        // in the finally block.
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        try {
            Tessellator tess = Tessellator.func_178181_a();
            BufferBuilder buf = tess.func_178180_c();
            for (int pass = bright ? 1 : 0; pass < 2; pass++) {
                boolean lit = pass == 1;
                state(lit);
                // Each pass needs its own batch because state() changes blending and depth writes,
                // and those apply when the batch is drawn.
                buf.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
                build(new RigMesh(buf, lit), p);
                tess.func_78381_a();
            }
        } finally {
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            GL13.glActiveTexture(previousActiveTexture);
            GlStateManager.func_179117_G();
        }
    }

    /** Muzzle point in the pose's coordinates. */
    static double[] muzzle(Pose p) {
        // A RigMesh without a buffer is used here only for its transforms.
        RigMesh rig = new RigMesh(null, false);
        barrelFrame(rig, p);
        // The point lies 1.6 past the third segment's front, in the barrel frame, which already
        // includes recoil. For example, telescope2 = telescope3 = 1 gives muzzleX = 19.6, so x =
        // 21.2.
        return rig.point(muzzleX(p) + 1.6, 0, 0);
    }

    static double[] axis(Pose p) {
        RigMesh rig = new RigMesh(null, false);
        barrelFrame(rig, p);
        // The barrel frame's +X axis, which is the bore direction after yaw, pitch and sway.
        return rig.direction(1, 0, 0);
    }

    static double[] foot(Pose p, int quadrant) {
        RigMesh rig = new RigMesh(null, false);
        chassisFrame(rig, p);
        legFrame(rig, p, quadrant);
        // Tip of the leg beam, where build attaches the foot pad. quadrant picks the leg exactly
        // as build's arm loop does.
        return rig.point(LEG_LENGTH, 0, 0);
    }

    static double muzzleX(Pose p) {
        // Front of the third segment. It sits 0.4 behind seg2Front when retracted and extends by
        // up to 5.0. For example, telescope2 = telescope3 = 0 gives 9 − 0.4 = 8.6.
        return seg2Front(p) - 0.4 + 5.0 * p.telescope3;
    }

    private static double seg2Front(Pose p) {
        // Runs from 9 at telescope2 = 0 to 15 at 1. At 0 the segment's 6-long body spans 3 to 9,
        // inside the main rail, which runs from 1.80 to 9.20.
        return 15.0 - 6.0 * (1.0 - p.telescope2);
    }

    private static void chassisFrame(RigMesh rig, Pose p) {
        rig.translate(p.x, p.y + p.lift + BODY + p.squat, p.z);
    }

    private static void legFrame(RigMesh rig, Pose p, int quadrant) {
        // Linear blend: legs = 0 gives −72° and legs = 1 gives LEG_PLANTED. build repeats this
        // formula to level the foot, so both copies must change together.
        double amount = LEG_FOLDED + (LEG_PLANTED - LEG_FOLDED) * p.legs;
        // Legs sit at 45°, 135°, 225° and 315°, under the mounting arms.
        rig.rotateY(Math.PI / 4 + quadrant * Math.PI / 2);
        rig.translate(LEG_HIP, 1.2, 0);
        rig.rotateZ(-amount);
    }

    private static void barrelFrame(RigMesh rig, Pose p) {
        chassisFrame(rig, p);
        // Order matters here. Yaw turns about the chassis origin, pitch turns about the pivot
        // PIVOT above it, and recoil comes last so it slides along the pitched bore.
        rig.rotateY(p.yaw + Math.sin(p.age * 3.1) * p.tremor * 0.004);
        rig.translate(0, PIVOT, 0);
        rig.rotateZ(p.pitch + Math.sin(p.age * 2.3 + 1.0) * p.tremor * 0.004);
        rig.translate(-p.recoil, 0, 0);
    }

    private static void build(RigMesh m, Pose p) {
        float glow = (float) p.lights, charge = (float) p.charge;
        // At charge 1 the lane colour is blended 80% of the way toward violet.
        int lane = RigMesh.mix(CYAN, VIOLET, charge * 0.80);

        // This push is popped after the trunnion. barrel() applies chassisFrame itself, so it must
        // run after that pop or the chassis offset would be applied twice.
        m.push();
        chassisFrame(m, p);

        m.push();
        // Turns the primitives' lengthwise X axis upright, so the hull prisms and rings stack
        // vertically.
        m.rotateZ(Math.PI / 2);
        m.prism(-0.20, 0.90, 3.75, 3.35, 8, Math.PI / 8, DARK, true);
        m.prism(0.90, 1.50, 3.35, 3.00, 8, Math.PI / 8, HULL, true);
        m.ring(0.62, 0.16, 3.38, 3.56, 8, Math.PI / 8, YELLOW);
        m.glowRing(0.30, 0.12, 3.50, 3.72, 8, Math.PI / 8, lane, glow * (0.55f + charge * 0.45f));
        m.pop();

        // Hull vents with glowing slits.
        for (int v = 0; v < 4; v++) {
            m.push();
            m.rotateY(v * Math.PI / 2);
            m.box(2.85, 0.15, -1.10, 3.25, 0.95, 1.10, BLACK);
            // Four slits 0.08 tall, stepped 0.18 apart: y 0.25 to 0.33, then 0.43 to 0.51, and so
            // on.
            for (int f = 0; f < 4; f++) m.glowBox(3.20, 0.25 + f * 0.18, -0.95, 3.28, 0.33 + f * 0.18, 0.95, lane, glow * (0.50f + charge * 0.50f));
            m.pop();
        }

        // Mounting arms and legs, each ending in a foot pad.
        for (int arm = 0; arm < 4; arm++) {
            m.push();
            // Same angle as legFrame, so each arm sits above its leg's hip.
            m.rotateY(Math.PI / 4 + arm * Math.PI / 2);
            m.box(2.60, 0.50, -0.80, 3.80, 1.90, 0.80, HULL);
            m.box(2.70, 1.90, -0.60, 3.60, 2.05, 0.60, YELLOW);
            m.pop();
            m.push();
            legFrame(m, p, arm);

            // Leg beam.
            m.box(0, -0.42, -0.50, LEG_LENGTH, 0.42, 0.50, HULL);
            m.box(0.40, 0.42, -0.32, LEG_LENGTH - 0.60, 0.62, 0.32, PANEL);
            m.box(1.20, -0.62, -0.25, LEG_LENGTH - 1.00, -0.42, 0.25, BLACK);
            m.glowBox(1.40, -0.66, -0.12, LEG_LENGTH - 1.20, -0.60, 0.12, lane, glow * 0.70f);

            // Moving to the beam tip and rotating by +amount cancels legFrame's −amount tilt. The
            // pad therefore keeps the quadrant frame's orientation at any leg angle.
            m.translate(LEG_LENGTH, 0, 0);
            double amount = LEG_FOLDED + (LEG_PLANTED - LEG_FOLDED) * p.legs;
            m.rotateZ(amount);
            foot(m, p, lane, glow);
            m.pop();
        }

        // Bearing drum, collar and side cheeks.
        m.push();
        // The drum, cheeks and pin turn with yaw, and the notched ring's phase follows yaw too.
        m.rotateY(p.yaw);
        m.push();
        m.rotateZ(Math.PI / 2);
        m.notchedRing(1.50, 0.22, 2.20, 2.95, 24, p.yaw, BLACK, YELLOW);
        m.prism(1.72, 2.25, 2.85, 2.55, 12, 0, HULL, true);
        m.prism(2.25, 2.40, 2.55, 2.35, 12, 0, PANEL, true);
        m.pop();
        for (int side = -1; side <= 1; side += 2) {
            double inner = side * 1.75, outer = side * 2.55;
            // min and max keep each box's z bounds ordered for both sides. With side = −1 the
            // cheek spans z −2.55 to −1.75.
            m.box(-1.90, 2.40, Math.min(inner, outer), 2.10, PIVOT + 0.60, Math.max(inner, outer), HULL);
            m.box(-1.30, PIVOT + 0.60, Math.min(inner, outer) + side * 0.10, 1.50, 7.00, Math.max(inner, outer) - side * 0.10, PANEL);
            m.box(-1.95, 3.00, Math.min(outer, outer + side * 0.06), 2.15, 3.35, Math.max(outer, outer + side * 0.06), YELLOW);
            // The strips stand 0.08 proud of the cheek's outer face, e.g. z 2.55 to 2.63 on the +1
            // side.
            m.glowBox(-1.20, 3.70, Math.min(outer, outer + side * 0.08), 1.40, 3.85, Math.max(outer, outer + side * 0.08), lane, glow);
            m.glowBox(-1.20, 4.30, Math.min(outer, outer + side * 0.08), 1.40, 4.45, Math.max(outer, outer + side * 0.08), lane, glow);
        }

        m.push();
        m.translate(0, PIVOT, 0);
        // The π/2 turn about Y lays the pin along Z, the axis that barrelFrame pitches about.
        m.rotateY(Math.PI / 2);
        m.prism(-2.75, 2.75, 0.62, 0.62, 10, 0, PALE, true);
        m.pop();
        m.pop();
        m.pop();

        barrel(m, p, lane, glow, charge);
    }

    private static void foot(RigMesh m, Pose p, int lane, float glow) {
        m.push();
        m.rotateZ(Math.PI / 2);
        m.prism(-0.55, -0.05, 1.25, 1.05, 8, Math.PI / 8, DARK, true);
        m.prism(-0.05, 0.60, 0.62, 0.55, 8, Math.PI / 8, PANEL, true);
        // The spike grows below the pad base by anchors × 1.9, so anchors = 1 puts its far end at
        // −2.45.
        double driven = p.anchors * 1.9;
        m.prism(-0.55 - driven, -0.55, 0.30, 0.30, 6, 0, PALE, true);
        // Ring glow rises from 35% at anchors = 0 to full at 1.
        m.glowRing(-0.62, 0.10, 1.05, 1.28, 8, Math.PI / 8, lane, glow * (0.35f + (float) p.anchors * 0.65f));
        m.pop();

        // Crossbar across the pad.
        m.box(-0.20, -0.05, -1.25, 0.20, 0.55, 1.25, YELLOW);
    }

    private static void barrel(RigMesh m, Pose p, int lane, float glow, float charge) {
        m.push();
        barrelFrame(m, p);

        int heatColor = RigMesh.mix(lane, WHITE, charge * 0.60);
        m.box(-1.40, -1.25, -1.45, 2.00, 1.25, 1.45, HULL);
        m.box(-1.20, 1.25, -1.20, 1.80, 1.45, 1.20, PANEL);
        m.box(-1.45, -0.30, -1.50, 2.05, 0.30, 1.50, YELLOW);
        m.box(-3.00, -1.30, -1.30, -1.40, 1.30, 1.30, DARK);

        // Breech cap with glowing side panels.
        m.prism(-3.60, -3.00, 1.20, 1.55, 8, Math.PI / 8, HULL, true);
        // The flicker factor swings between 0.7 and 1.0, and its rate rises with charge from 1× to
        // 4× age.
        for (int leaf = -1; leaf <= 1; leaf += 2) m.glowBox(-2.80, -0.75, leaf > 0 ? 1.30 : -1.34, -1.60, 0.75, leaf > 0 ? 1.34 : -1.30, heatColor, glow * (0.55f + 0.45f * charge) * (float) (0.85 + 0.15 * Math.sin(p.age * (1.0f + charge * 3.0f))));
        m.glowRing(-3.65, 0.08, 0.35, 0.90, 12, 0, heatColor, glow * (0.60f + 0.40f * charge));

        // Cooling fins, opened by p.fins.
        for (int side = -1; side <= 1; side += 2) {
            m.push();
            m.translate(0, 1.30, side * 1.00);
            // Opposite signs mirror the two fins, each turning up to 62° at fins = 1.
            m.rotateX(-side * p.fins * Math.toRadians(62));
            // root and tip keep z ordered: −2.30 to 0 on the −1 side and 0 to 2.30 on the +1 side.
            double root = side < 0 ? -2.30 : 0.0, tip = side < 0 ? 0.0 : 2.30;
            m.box(-2.90, 0.00, root, -1.50, 0.12, tip, PANEL);
            for (int rib = 0; rib < 4; rib++) m.box(-2.80 + rib * 0.35, 0.12, root + (side < 0 ? 0.20 : 0.0), -2.65 + rib * 0.35, 0.22, tip - (side < 0 ? 0.0 : 0.20), DARK);
            // The glow is multiplied by fins, so closed fins show none whatever the heat.
            m.glowBox(-2.85, 0.13, root, -1.55, 0.16, tip, HEAT, (float) (p.heat * 0.85 * p.fins));
            m.pop();
        }

        // Main rail with three guide rails and spinning coils.
        m.prism(1.80, 9.20, 1.42, 1.42, 8, Math.PI / 8, HULL, true);
        for (int rail = 0; rail < 3; rail++) {
            m.push();
            // Three rails, 120° apart around the bore.
            m.rotateX(Math.PI / 2 + rail * TAU / 3);
            m.box(2.20, 1.45, -0.16, 9.00, 1.80, 0.16, PANEL);
            m.glowBox(2.40, 1.42, -0.06, 8.80, 1.46, 0.06, lane, glow * 0.80f);
            m.pop();
        }
        // Coils at x = 3, 5 and 7, each spinning opposite to its neighbour.
        for (int stage = 0; stage < 3; stage++) coil(m, 3.0 + stage * 2.0, 1.48, stage % 2 == 0 ? p.coil : -p.coil, lane, glow, charge);
        m.ring(9.00, 0.45, 1.36, 1.62, 8, Math.PI / 8, PALE);

        // Second telescoping segment.
        double seg2Front = seg2Front(p);
        m.prism(seg2Front - 6.00, seg2Front, 1.12, 1.12, 8, Math.PI / 8, DARK, false);
        m.ring(seg2Front - 0.45, 0.45, 1.08, 1.32, 8, Math.PI / 8, PANEL);
        // These coils turn 1.3× as far as the rail's coils, starting opposite to the rail's first
        // coil.
        for (int stage = 0; stage < 2; stage++) coil(m, seg2Front - 4.60 + stage * 2.2, 1.16, stage % 2 == 0 ? -p.coil * 1.3 : p.coil * 1.3, lane, glow, charge);
        // The strip is scaled by telescope2, so it is dark when the segment is retracted.
        m.glowBox(seg2Front - 5.60, 1.10, -0.08, seg2Front - 0.60, 1.14, 0.08, lane, glow * 0.70f * (float) p.telescope2);

        // Third telescoping segment and muzzle ring.
        double seg3Front = muzzleX(p);
        // Taking seg3Front from muzzleX keeps the drawn muzzle in step with muzzle().
        m.prism(seg3Front - 5.00, seg3Front, 0.88, 0.88, 8, Math.PI / 8, HULL, false);
        m.prism(seg3Front - 0.60, seg3Front + 0.30, 1.05, 1.15, 8, Math.PI / 8, DARK, true);
        m.glowRing(seg3Front - 0.65, 0.08, 1.05, 1.22, 8, Math.PI / 8, heatColor, glow);

        // Four muzzle prongs, spread by p.crown.
        for (int claw = 0; claw < 4; claw++) {
            m.push();
            m.translate(seg3Front + 0.30, 0, 0);
            // Prongs sit at 45° plus 90° steps around the bore. Each is lifted 0.85 off the axis
            // and tilted by crown × 26°.
            m.rotateX(Math.PI / 4 + claw * Math.PI / 2);
            m.translate(0, 0.85, 0);
            m.rotateZ(p.crown * Math.toRadians(26));
            m.box(0, -0.22, -0.28, 2.70, 0.22, 0.28, PANEL);
            m.box(0.30, 0.22, -0.18, 2.20, 0.34, 0.18, YELLOW);
            m.glowBox(2.10, -0.24, -0.30, 2.75, 0.24, 0.30, heatColor, glow * (0.50f + charge * 0.50f));
            m.glowBox(0.20, -0.26, -0.06, 2.60, -0.22, 0.06, heatColor, glow * 0.80f * (float) p.crown);
            m.pop();
        }

        // Heat glow over the main rail.
        if (p.heat > 0) {
            // Radius 1.44 just exceeds the rail's 1.42, so the glow wraps it.
            m.glowPrism(1.80, 9.20, 1.44, 1.44, 8, Math.PI / 8, HEAT, (float) (p.heat * 0.22));
        }
        m.pop();
    }

    /** A spinning coil ring with a glowing outer edge. */
    private static void coil(RigMesh m, double x, double inner, double turn, int lane, float glow, float charge) {
        m.push();
        // turn rotates the ring about the bore, so advancing p.coil spins the notches. The glow
        // band sits on the ring's outer edge, from 0.42 to 0.50 beyond inner.
        m.rotateX(turn);
        m.notchedRing(x, 0.60, inner, inner + 0.42, 12, 0, COIL, PALE);
        m.glowRing(x + 0.12, 0.36, inner + 0.42, inner + 0.50, 12, 0, RigMesh.mix(lane, WHITE, charge * 0.50), glow * (0.45f + charge * 0.55f));
        m.pop();
    }

    /**
     * GL state for the solid pass, or for the additive emission pass when
     * {@code bright} is set: no depth writes and additive blending.
     */
    static void state(boolean bright) {
        // Untextured, unlit vertex colours on both texture units.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glDisable(GL11.GL_TEXTURE_2D);

        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_FOG);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        // With culling off, faces show from either side.
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        // The emission pass tests depth but does not write it, so glow primitives add together
        // instead of hiding one another. LEQUAL lets them pass where they coincide with solid
        // surfaces.
        GL11.glDepthMask(!bright);
        if (bright) {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        } else {
            GL11.glDisable(GL11.GL_BLEND);
        }
    }
}
