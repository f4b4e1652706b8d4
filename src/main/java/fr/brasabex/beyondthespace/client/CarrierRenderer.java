/*
 * Draws one carrier flight for a given plan and age. Both entry points first ask CarrierFlight.at
 * for the state at that age. drawHull and drawEffects then save all GL attributes and the matrix,
 * and call transform to set the gate clip planes and move into the carrier frame. After drawing,
 * they turn off clip planes 0 and 1 and restore. Gates are drawn in the caller's frame before the
 * visibility check, so they can show while the carrier is hidden. PLANE and the shared Tessellator
 * buffer are reused across calls, so drawing must stay on the one GL thread.
 */
package fr.brasabex.beyondthespace.client;

import java.nio.DoubleBuffer;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** Renders the carrier: hull, bay and fittings in one pass, and the drive
 * plumes, warp streaks and warp gates in the effects pass. Each pass is drawn
 * in carrier frame, clipped at the active gate planes. */
final class CarrierRenderer {

    private static final double TAU = Math.PI * 2;
    private static final int WARP = 0x7FB8FF, WARP_CORE = 0xE9F6FF;
    private static final int DRIVE = 0x8FE4FF, RETRO = 0xFFB46A;

    // Hull-local drive positions.
    private static final double[][] MAIN_DRIVES = {
            {-312, -1, -28}, {-312, -1, -10}, {-312, -1, 10}, {-312, -1, 28}
    };
    /**
     * Entries come in mirrored pairs across z, and the glow offset in drives uses the sign of z to
     * push each glow outward.
     */
    private static final double[][] SIDE_DRIVES = {
            {-259, -13, -58}, {-259, 13, -58}, {-259, -13, 58}, {-259, 13, 58},
            {-105, -13, -87}, {-105, 13, -87}, {-105, -13, 87}, {-105, 13, 87}
    };
    /**
     * Retro drives sit at the bow (positive x), and their plumes point forward (+x) rather than
     * astern.
     */
    private static final double[][] RETROS = {{379, -1.5, -44}, {379, -1.5, 44}};
    /**
     * Reused by both clip calls, and refilled and flipped each time before glClipPlane reads it.
     */
    private static final DoubleBuffer PLANE = BufferUtils.createDoubleBuffer(4);
    private static final DestroyerBatteryModel.Pose[] REST = DestroyerBatteryModel.rest();
    // Battery drawn in its rest pose.
    static final Fittings STOWED = (s, emission) -> DestroyerBatteryModel.draw(REST, emission);
    // Distance from the hull centre to the stern line.
    private static final double STERN_LINE = 311.0;

    /**
     * Called inside the carrier frame after the hull and bay are drawn, with the clip planes still
     * active and the same emission flag.
     */
    interface Fittings {
        void draw(CarrierFlight.State state, boolean emission);
    }

    private CarrierRenderer() {
    }

    static void prepare() {
        OrbitalDestroyerModel.prepare();
    }

    static void drawHull(CarrierFlight.Plan plan, double age, boolean emission) {
        drawHull(plan, age, emission, STOWED);
    }

    /**
     * Nothing is pushed when the state is not visible. The try/finally pops the matrix and
     * attributes even if a fittings callback throws.
     */
    static void drawHull(CarrierFlight.Plan plan, double age, boolean emission, Fittings fittings) {
        CarrierFlight.State s = CarrierFlight.at(plan, age);
        if (!s.visible) return;
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushMatrix();
        try {
            transform(plan, s);
            OrbitalDestroyerModel.render(emission);
            bay(s, emission);
            fittings.draw(s, emission);
        } finally {
            // Both planes are disabled whether or not transform enabled them.
            for (int i = 0; i < 2; i++) GL11.glDisable(GL11.GL_CLIP_PLANE0 + i);
            GL11.glPopMatrix();
            GL11.glPopAttrib();
        }
    }

    static void drawEffects(CarrierFlight.Plan plan, double age, boolean emission) {
        CarrierFlight.State s = CarrierFlight.at(plan, age);
        // Gates are drawn before the visibility check and outside transform, so they are placed in
        // the caller's frame and are never clipped by the gate planes.
        gate(plan, s.arrival, age, emission, true);
        gate(plan, s.departure, age, emission, false);
        if (!s.visible) return;
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushMatrix();
        try {
            transform(plan, s);
            if (s.stretch != 1.0) streaks(s, emission);
            drives(s, age, emission);
        } finally {
            for (int i = 0; i < 2; i++) GL11.glDisable(GL11.GL_CLIP_PLANE0 + i);
            GL11.glPopMatrix();
            GL11.glPopAttrib();
        }
    }

    /**
     * The clip planes are set before any translation, so GL fixes them in the caller's frame and
     * they do not move with the carrier.
     */
    private static void transform(CarrierFlight.Plan plan, CarrierFlight.State s) {
        // Clip away whatever lies beyond each active gate plane.
        if (s.clipArrival) clip(plan.hx(), plan.hz(), s.arrivalPlaneX, s.arrivalPlaneZ, 1);
        if (s.clipDeparture) clip(plan.hx(), plan.hz(), s.departurePlaneX, s.departurePlaneZ, -1);
        GL11.glTranslated(s.x, s.y, s.z);
        GL11.glRotated(Math.toDegrees(plan.heading), 0, 1, 0);
        // Scaling about stretchAnchor on x maps x to anchor + stretch·(x − anchor); with anchor
        // 100 and stretch 2, the stern at −311 lands at −722.
        if (s.stretch != 1.0) {
            GL11.glTranslated(s.stretchAnchor, 0, 0);
            GL11.glScaled(s.stretch, 1, 1);
            GL11.glTranslated(-s.stretchAnchor, 0, 0);
        }
    }

    /**
     * GL keeps points where plane·(x,y,z,1) ≥ 0, that is, where sign·(hx(x−px) + hz(z−pz)) ≥ 0.
     * Arrival (+1, plane 0) keeps what lies ahead of its plane along (hx,hz), and departure (−1,
     * plane 1) keeps what lies behind. For example, hx=1, hz=0, px=50 gives the plane (1,0,0,−50),
     * which keeps x ≥ 50.
     */
    private static void clip(double hx, double hz, double px, double pz, int sign) {
        PLANE.clear();
        PLANE.put(new double[]{sign * hx, 0, sign * hz, -sign * (hx * px + hz * pz)}).flip();
        int index = sign > 0 ? 0 : 1;
        GL11.glClipPlane(GL11.GL_CLIP_PLANE0 + index, PLANE);
        GL11.glEnable(GL11.GL_CLIP_PLANE0 + index);
    }

    // --- Bay doors and cradle ---------------------------------------------

    private static void bay(CarrierFlight.State s, boolean emission) {
        // Returns only when the doors are shut and the cradle is at its far end; the cradle parts
        // themselves need hang < −0.6, i.e. cradle > −0.4.
        if (s.bay <= 0 && s.cradle <= -10.99) return;
        // The caller's active texture unit is restored after the pop, whatever unit
        // GravitonLanceModel.state selects.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            // In the emission pass, only pass 1 (the glow pass) runs; otherwise pass 0 then pass 1
            // both rebuild the same geometry with the matching state.
            for (int pass = emission ? 1 : 0; pass < 2; pass++) {
                GravitonLanceModel.state(pass == 1);
                // Mode 7 is GL_QUADS.
                b.func_181668_a(7, DefaultVertexFormats.field_181706_f);
                RigMesh r = new RigMesh(b, pass == 1);
                r.translate(CarrierFlight.BAY_X, CarrierFlight.BAY_Y, 0);

                double open = s.bay;
                // Bay floor, edge strips lit as the doors open, and the two
                // doors swinging outward.
                r.box(-15, -0.5, -12.5, 15, -0.2, 12.5, 0x0B0D11);
                // The edge strips reach 0.8 alpha when fully open; open 0.5 gives 0.4.
                r.glowBox(-15, -0.55, -12.6, 15, -0.5, -12.3, 0xFFC25A, (float) (open * 0.8));
                r.glowBox(-15, -0.55, 12.3, 15, -0.5, 12.6, 0xFFC25A, (float) (open * 0.8));
                for (int side = -1; side <= 1; side += 2) {
                    r.push();
                    r.translate(0, -0.5, side * 12.5);
                    // Each door hinges at its outer edge z = ±12.5 and turns by 105° per unit of
                    // open, in opposite senses for the two sides, so both swing outward.
                    r.rotateX(side * open * Math.toRadians(-105));
                    r.box(-14.5, -0.8, side < 0 ? 0 : -12.4, 14.5, 0, side < 0 ? 12.4 : 0, 0x4D535C);
                    r.box(-14.5, -1.0, side < 0 ? 5.5 : -6.5, 14.5, -0.8, side < 0 ? 6.5 : -5.5, 0xBFA54A);
                    r.pop();
                }

                // Cradle: four hangers lowering a platform with side clamps
                // below the bay.
                double hang = -1 - s.cradle;
                if (hang < -0.6) for (int i = 0; i < 4; i++) {
                    // i picks the four corners, at x = ±9 and z = ±7.
                    double x = i < 2 ? -9 : 9, z = i % 2 == 0 ? -7 : 7;
                    r.box(x - 0.45, hang, z - 0.45, x + 0.45, 4, z + 0.45, 0x8E96A1);
                    r.glowBox(x - 0.5, hang + 0.6, z - 0.5, x + 0.5, hang + 1.0, z + 0.5, DRIVE, (float) (0.9 * open));
                }
                if (hang < -0.6) {
                    r.box(-9.5, hang - 0.6, -7.5, 9.5, hang, 7.5, 0x30353D);
                    for (int side = -1; side <= 1; side += 2) {
                        // Jaws move outward by 1.4 per unit of clamps; clamps 1 puts each jaw
                        // centre at z = ±4.3. The glow is green while clamps > 0 and red
                        // otherwise.
                        double swing = s.clamps * 1.4;
                        r.box(-3.2, hang - 2.6, side * (2.9 + swing) - 0.35, 3.2, hang - 0.6, side * (2.9 + swing) + 0.35, 0x23272E);
                        r.glowBox(-3.0, hang - 2.5, side * (2.9 + swing) - 0.4, 3.0, hang - 2.3, side * (2.9 + swing) + 0.4,
                                s.clamps > 0 ? 0x7DFF9C : 0xFF5A4A, (float) (0.9 * open));
                    }
                }
                Tessellator.func_178181_a().func_78381_a();
            }
        } finally {
            GL11.glPopAttrib();
            GL13.glActiveTexture(activeTexture);
        }
    }

    // --- Warp streaks, drive plumes and gates -----------------------------

    private static void streaks(CarrierFlight.State s, boolean emission) {
        // Strength rises from 0 at stretch 1 to full at stretch 2.7, and is capped at 1.
        double strength = Math.min(1, (s.stretch - 1) / 1.7);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        // Mode 1 is GL_LINES. Each streak runs from start toward −x and fades to zero alpha at its
        // tail.
        b.func_181668_a(1, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < 48; i++) {
            // Seeded by index, so the 48 streaks keep the same places every frame. y lies in [−70,
            // 50), z in [−100, 100), start from −311 to −11, and length from 180 to 700, shortened
            // by strength.
            double y = -70 + seed(i * 3 + 1) * 120;
            double z = (seed(i * 7 + 2) - 0.5) * 200;
            double start = -STERN_LINE + seed(i * 11 + 5) * 300;
            double length = 180 + seed(i * 13 + 3) * 520;
            int c = i % 3 == 0 ? WARP_CORE : WARP;
            EffectMesh.vertex(b, start, y, z, c, (float) (strength * (emission ? 0.35 : 0.5)));
            EffectMesh.vertex(b, start - length * strength, y, z, c, 0f);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    private static void drives(CarrierFlight.State s, double age, boolean emission) {
        // Flicker swings between 0.84 and 1.0.
        double flicker = 0.92 + 0.08 * Math.sin(age * 2.7);
        if (s.engine > 0.01) for (double[] p : MAIN_DRIVES) {
            double power = s.engine * flicker;
            // Engine 1 at full flicker gives a plume of radius 13 and length 122, pointing astern
            // (−x).
            plume(p[0], p[1], p[2], -1, 7 + power * 6, 12 + power * 110,
                    DRIVE, (float) Math.min(1, power), emission);
            MoonAttractVfx.glow(p[0] - 2, p[1], p[2], 10 + power * 22, DRIVE, (float) (0.35 * Math.min(1, power)));
            MoonAttractVfx.glow(p[0] - 1, p[1], p[2], 4 + power * 6, 0xFFFFFF, (float) (0.5 * Math.min(1, power)));
        }
        // Side drives glow while braking or under strong thrust.
        double side = Math.max(s.brake * 0.6, s.engine > 0.5 ? (s.engine - 0.5) * 0.6 : 0);
        if (side > 0.01) for (double[] p : SIDE_DRIVES) {
            MoonAttractVfx.glow(p[0], p[1], p[2] + Math.signum(p[2]) * 1.5, 5 + side * 6, DRIVE, (float) (side * 0.55));
        }
        if (s.brake > 0.01) for (double[] p : RETROS) {
            plume(p[0], p[1], p[2], 1, 4 + s.brake * 4, 30 + s.brake * 160,
                    RETRO, (float) s.brake, emission);
            MoonAttractVfx.glow(p[0] + 3, p[1], p[2], 12 + s.brake * 20, RETRO, (float) (0.45 * s.brake));
        }
    }

    /**
     * Three nested cones with a white inner core. Each cone is 16 triangles from a ring in the y–z
     * plane at x to a tip at x + direction·l, and each tip has zero alpha. Additive blending with
     * depth writes off lets the layers overlap without hiding one another.
     */
    private static void plume(double x, double y, double z, int direction,
                              double radius, double length, int rgb, float alpha, boolean emission) {
        if (alpha <= 0) return;
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            GL11.glDepthMask(false);
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(4, DefaultVertexFormats.field_181706_f);
            for (int layer = 0; layer < 3; layer++) {
                double r = radius * (layer == 0 ? 0.35 : layer == 1 ? 0.7 : 1.15);
                double l = length * (layer == 0 ? 0.45 : layer == 1 ? 0.8 : 1.0);
                int c = layer == 0 ? 0xFFFFFF : rgb;
                // With alpha 1 in the emission pass, the layers get 0.56, 0.256 and 0.096.
                float a = alpha * (layer == 0 ? 0.7f : layer == 1 ? 0.32f : 0.12f) * (emission ? 0.8f : 1f);
                for (int i = 0; i < 16; i++) {
                    double a0 = TAU * i / 16, a1 = TAU * (i + 1) / 16;
                    EffectMesh.vertex(b, x, y + Math.cos(a0) * r, z + Math.sin(a0) * r, c, a);
                    EffectMesh.vertex(b, x, y + Math.cos(a1) * r, z + Math.sin(a1) * r, c, a);
                    EffectMesh.vertex(b, x + direction * l, y, z, rgb, 0f);
                }
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            GL11.glPopAttrib();
        }
    }

    private static void gate(CarrierFlight.Plan plan, CarrierFlight.Gate g, double age, boolean emission, boolean arrival) {
        // Skipped when the energy is near zero and the age is outside the 30-unit window after a
        // flash; a negative flash means there is none.
        if (g.energy <= 0.002 && (g.flash < 0 || age < g.flash || age > g.flash + 30)) return;
        GL11.glPushMatrix();
        try {
            GL11.glTranslated(g.x, g.y, g.z);
            // The gate faces along the carrier's heading.
            GL11.glRotated(Math.toDegrees(plan.heading), 0, 1, 0);
            double radius = CarrierFlight.APERTURE_RADIUS * g.open;
            float energy = (float) g.energy;
            // Arrival and departure gates spin in opposite senses at slightly different rates.
            double spin = age * (arrival ? 0.21 : -0.24);
            // Ramps up over the 6 units starting at warpOpen − 6 (arrival) or jump − 12
            // (departure), and is scaled by (1 − open) so it fades as the aperture opens.
            double gather = smooth((age - (arrival ? plan.warpOpen - 6 : plan.jump - 12)) / 6)
                    * (1 - g.open);

            if (gather > 0.01) {
                BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
                b.func_181668_a(1, DefaultVertexFormats.field_181706_f);
                for (int i = 0; i < 64; i++) {
                    double a = i * 2.39996 + seed(i) * 0.4;
                    // Phase wraps every 1/0.09 ≈ 11.1 units. As it rises, each line falls from 2.6
                    // to 0.4 aperture radii and brightens toward its inner end.
                    double phase = (age * 0.09 + seed(i + 70)) % 1.0;
                    double r0 = CarrierFlight.APERTURE_RADIUS * (2.6 - 2.2 * phase), r1 = r0 + 60 * (1 - phase);
                    EffectMesh.vertex(b, 0, Math.cos(a) * r0, Math.sin(a) * r0, WARP_CORE, (float) (gather * 0.6 * phase));
                    EffectMesh.vertex(b, 0, Math.cos(a) * r1, Math.sin(a) * r1, WARP, 0f);
                }
                Tessellator.func_178181_a().func_78381_a();
                MoonAttractVfx.glow(0, 0, 0, 20 + 60 * gather, WARP_CORE, (float) (gather * 0.6));
            }

            if (radius > 0.5) {
                // Turn the rings into the gate plane.
                GL11.glPushMatrix();
                GL11.glRotated(90, 0, 0, 1);
                // Rings widen by 4.5% each; alphas are 0.95 for the core ring, then 0.25, 0.2 and
                // 0.15.
                for (int ring = 0; ring < 4; ring++) {
                    EffectMesh.glowRing(0, 0, 0, radius * (1 + ring * 0.045), 1.6 + ring * 1.4,
                            ring == 0 ? WARP_CORE : WARP, energy * (ring == 0 ? 0.95f : 0.3f - ring * 0.05f));
                }
                for (int ripple = 0; ripple < 5; ripple++) {
                    // Phase falls from 1 to 0, so five evenly offset ripples shrink from the rim
                    // inward. The sine envelope makes them invisible at both ends.
                    double phase = 1 - ((age * 0.045 + ripple / 5.0) % 1.0);
                    EffectMesh.glowRing(0, 0, 0, radius * phase, 1.2, WARP,
                            energy * (float) (0.22 * Math.sin(Math.PI * phase)));
                }
                GL11.glPopMatrix();
                // Surface and arcs are built directly in the x = 0 plane from (y, z) coordinates,
                // so they are drawn after the 90° turn is popped.
                surface(radius, spin, energy, emission);
                arcs(radius, age, energy);
                MoonAttractVfx.glow(0, 0, 0, radius * 1.7, WARP, energy * 0.16f);
                MoonAttractVfx.glow(0, 0, 0, radius * 0.45, WARP_CORE, energy * 0.35f);
            }

            double since = age - g.flash;
            if (g.flash >= 0 && since >= 0 && since < 30) {
                // Exponential fade with time constant 3.5: since 3.5 leaves about 0.37. The ring
                // meanwhile grows by 0.22 aperture radii per unit.
                float flash = (float) Math.exp(-since / 3.5);
                MoonAttractVfx.glow(0, 0, 0, CarrierFlight.APERTURE_RADIUS * (1.2 + since * 0.08), WARP_CORE, flash * 0.9f);
                GL11.glPushMatrix();
                GL11.glRotated(90, 0, 0, 1);
                EffectMesh.glowRing(0, 0, 0, CarrierFlight.APERTURE_RADIUS * (1 + since * 0.22), 4 + since * 0.6, WARP, (float) (0.6 * (1 - since / 30)));
                GL11.glPopMatrix();
                // A collapsing gate flares white before fading.
                if (g.collapse > 0.85) MoonAttractVfx.glow(0, 0, 0, 30 + 90 * (1 - g.collapse), 0xFFFFFF,
                        (float) (smooth((g.collapse - 0.85) / 0.15) * (1 - smooth((since - 22) / 8))));
            }
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * A fan of 48 triangles runs from the centre (alpha 0.28) to the rim (0.06). Four arms are
     * each built from 24 quads split into two triangles. Along an arm, the radius grows as s^0.8
     * (s = 0.5 gives 0.574·radius) while the angle turns 3.1 radians. The width narrows outward
     * and the alpha falls from 0.5 to 0.
     */
    private static void surface(double radius, double spin, float energy, boolean emission) {
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(4, DefaultVertexFormats.field_181706_f);
        // A disc fading toward the rim, with spiral arms over it.
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            double a0 = TAU * i / segments, a1 = TAU * (i + 1) / segments;
            EffectMesh.vertex(b, 0, 0, 0, WARP_CORE, energy * 0.28f);
            EffectMesh.vertex(b, 0, Math.cos(a0) * radius, Math.sin(a0) * radius, WARP, energy * 0.06f);
            EffectMesh.vertex(b, 0, Math.cos(a1) * radius, Math.sin(a1) * radius, WARP, energy * 0.06f);
        }
        int arms = 4;
        for (int arm = 0; arm < arms; arm++) {
            double base = spin + TAU * arm / arms;
            for (int k = 0; k < 24; k++) {
                double s0 = k / 24.0, s1 = (k + 1) / 24.0;
                double r0 = radius * Math.pow(s0, 0.8), r1 = radius * Math.pow(s1, 0.8);
                double t0 = base + 3.1 * s0, t1 = base + 3.1 * s1;
                double w0 = 0.6 + radius * 0.06 * (1 - s0), w1 = 0.6 + radius * 0.06 * (1 - s1);
                float a0 = energy * (float) (0.5 * (1 - s0)), a1 = energy * (float) (0.5 * (1 - s1));
                int c0 = s0 < 0.3 ? WARP_CORE : WARP, c1 = s1 < 0.3 ? WARP_CORE : WARP;
                double ax0 = Math.cos(t0), ay0 = Math.sin(t0), ax1 = Math.cos(t1), ay1 = Math.sin(t1);
                double ilx = (r0 - w0) * ax0, ily = (r0 - w0) * ay0, olx = (r0 + w0) * ax0, oly = (r0 + w0) * ay0;
                double ilx1 = (r1 - w1) * ax1, ily1 = (r1 - w1) * ay1, olx1 = (r1 + w1) * ax1, oly1 = (r1 + w1) * ay1;
                EffectMesh.vertex(b, 0, ilx, ily, c0, a0);
                EffectMesh.vertex(b, 0, olx, oly, c0, a0);
                EffectMesh.vertex(b, 0, olx1, oly1, c1, a1);
                EffectMesh.vertex(b, 0, ilx, ily, c0, a0);
                EffectMesh.vertex(b, 0, olx1, oly1, c1, a1);
                EffectMesh.vertex(b, 0, ilx1, ily1, c1, a1);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    // --- Lightning arcs along the gate rim --------------------------------

    private static void arcs(double radius, double age, float energy) {
        // Epoch changes every 2 units of age, so the seven arcs hold their shape for that long and
        // then jump to new places.
        int epoch = (int) Math.floor(age / 2);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(1, DefaultVertexFormats.field_181706_f);
        for (int arc = 0; arc < 7; arc++) {
            double start = seed(epoch * 31 + arc) * TAU;
            // Each arc spans 0.25 to 0.75 radians, bulges outward by up to 0.12·radius at its
            // middle, and jitters by ±0.04·radius per joint.
            double span = 0.25 + seed(epoch * 17 + arc * 5) * 0.5;
            double[] previous = polar(radius, start);
            for (int k = 1; k <= 8; k++) {
                double t = k / 8.0;
                double bulge = Math.sin(Math.PI * t) * radius * 0.12;
                double jitter = (seed(epoch * 97 + arc * 13 + k) - 0.5) * radius * 0.08;
                double[] next = polar(radius + bulge + jitter, start + span * t);
                EffectMesh.vertex(b, 0, previous[0], previous[1], WARP_CORE, energy * 0.85f);
                EffectMesh.vertex(b, 0, next[0], next[1], WARP_CORE, energy * 0.85f);
                previous = next;
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    private static double[] polar(double r, double a) {
        return new double[]{Math.cos(a) * r, Math.sin(a) * r};
    }

    /**
     * A sine hash that always gives the same value for a key. Subtracting the floor keeps the
     * result in [0, 1), even when the sine product is negative.
     */
    static double seed(int key) {
        double value = Math.sin(key * 127.1 + 311.7) * 43758.5453;
        return value - Math.floor(value);
    }

    private static double smooth(double value) {
        return CarrierFlight.smooth(value);
    }
}
