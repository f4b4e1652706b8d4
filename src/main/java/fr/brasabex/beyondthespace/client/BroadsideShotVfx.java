/*
 * Draws every shot of a fleet's salvo in a phase chosen by comparing the frame time with the
 * shot's fire and impact times: aiming marks before firing, muzzle effects and a travelling shell
 * until impact, then flash, shock rings, fire sprites and sparks. draw batches fire sprites from
 * all shots into one Sprites and flushes them once. In a non-emission pass it then adds scorch
 * decals and smoke, batched the same way. The static VIEW buffer and the GL blend function are
 * shared state. Random-looking layouts take their inputs from seeds built out of each shot's own
 * fields.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BroadsideBatteries;
import fr.brasabex.beyondthespace.api.CarrierShot;

import java.nio.FloatBuffer;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Draws the effects of a battery salvo: target designation, muzzle blast, shell trail, impact,
 * ground scorch marks and smoke.
 */
final class BroadsideShotVfx {
    /**
     * Full circle in radians, used to step angles around fans and spikes.
     */
    private static final double TAU = Math.PI * 2;
    private static final int CORE = 0xEAF8FF;
    private static final int PLASMA = 0x7FE6FF;
    private static final int LASER = 0xFFB45A;
    private static final int FIRE = 0xFF9A4A;
    private static final int SHOCK = 0xD6F2FF;
    /**
     * Lifetimes in the same units as now and the shot times: muzzle smoke lasts 90, impact dust
     * 200 and terrain scorch marks 240.
     */
    private static final double MUZZLE_SMOKE = 90;
    private static final double DUST = 200;
    private static final double SCORCH = 240;
    /**
     * One buffer shared by every eye() call and cleared before each matrix read, so calls must not
     * overlap.
     */
    private static final FloatBuffer VIEW = BufferUtils.createFloatBuffer(16);

    private BroadsideShotVfx() {
    }

    /** @param emission when true only the fire and light pass is drawn; scorch marks and smoke are skipped. */
    static void draw(BroadsideFireControl.Fleet fleet, double now, boolean emission) {
        // With no shots, the matrix read and sprite batches are skipped.
        if (fleet.shots.isEmpty()) {
            return;
        }
        // The eye is read once per frame in the current model space, so every shell ribbon faces
        // the same camera position.
        double[] eye = eye();
        // Fire sprites from all impacting shots go into this single batch, which is drawn once
        // after the loop.
        MoonAttractVfx.Sprites fire = new MoonAttractVfx.Sprites(MoonAttractVfx.FIRE, true);
        for (CarrierShot shot : fleet.shots) {
            double sinceFire = now - shot.fire;
            double sinceImpact = now - shot.impact;
            // Example with fire=100 and impact=130: at now=90 only the aiming marks are drawn. At
            // now=110 the muzzle effects and shell are drawn. At now=140 the impact is drawn,
            // while muzzle() returns at once because its age of 40 is past 10.
            if (sinceFire < 0) {
                designate(fleet, shot, now);
                continue;
            }
            muzzle(shot, sinceFire);
            if (sinceImpact < 0) {
                shell(shot, sinceFire, eye);
                continue;
            }
            impact(shot, sinceImpact, fire, emission);
        }
        fire.draw();
        if (emission) {
            return;
        }
        // Scorch and smoke only run in the non-emission pass, after the fire batch has been
        // flushed.
        scorch(fleet, now);
        MoonAttractVfx.Sprites smoke = new MoonAttractVfx.Sprites(MoonAttractVfx.SMOKE, false);
        for (CarrierShot shot : fleet.shots) {
            smoke(shot, now, smoke);
        }
        smoke.draw();
    }

    private static void designate(BroadsideFireControl.Fleet fleet, CarrierShot shot, double now) {
        // Share of the aiming period elapsed, 0 at issue and 1 at fire; the max(1L, …) keeps the
        // divisor at least 1 when issued equals fire. Example: issued=100, fire=140, now=120 gives
        // 0.5, so the target ring closes to 7 - 2.25 = 4.75.
        double warmup = (now - shot.issued) / Math.max(1L, shot.fire - shot.issued);
        // Two aiming lines from either side of the battery converge on the impact point.
        double[] ring = BroadsideBatteries.ring(fleet.frame, shot.battery);
        // With this yaw, (cos, -sin) points from the battery toward the hit and (sin, cos) points
        // across it, so each line starts 0.9 forward, 7.45 to one side and 4.3 below the ring
        // centre.
        double yaw = Math.atan2(-(shot.hitZ - ring[2]), shot.hitX - ring[0]);
        // Pulses between 0.1 and 1.0.
        float pulse = (float) (0.55 + 0.45 * Math.sin(now * 2.4));
        GL11.glLineWidth(2.0f);
        // Runs once for side -1 and once for side +1.
        for (int side = -1; side <= 1; side += 2) {
            double sx = ring[0] + Math.cos(yaw) * 0.9 + Math.sin(yaw) * side * 7.45;
            double sy = ring[1] - 4.3;
            double sz = ring[2] - Math.sin(yaw) * 0.9 + Math.cos(yaw) * side * 7.45;
            EffectMesh.line(sx, sy, sz, shot.hitX, shot.hitY + 0.2, shot.hitZ, LASER, 0.75f * pulse);
        }
        double closing = 7.0 - 4.5 * Math.min(1.0, warmup);
        EffectMesh.glowRing(shot.hitX, shot.hitY + 0.15, shot.hitZ, closing, 0.35, LASER, 0.8f * pulse);
        MoonAttractVfx.glow(shot.hitX, shot.hitY + 0.6, shot.hitZ, 2.5, LASER, 0.6f * pulse);
    }

    private static void muzzle(CarrierShot shot, double age) {
        // Muzzle effects end at age 10.
        if (age >= 10) {
            return;
        }
        double[] dir = direction(shot);
        // Exponential fade: 1 at firing and about 0.37 at age 1.2; the core billboard shrinks from
        // 8.5 toward 1.5 as it fades.
        float flash = (float) Math.exp(-age / 1.2);
        if (age < 5) {
            EffectMesh.billboard(shot.x, shot.y, shot.z, 1.5 + 7.0f * flash, CORE, flash);
            MoonAttractVfx.glow(shot.x, shot.y, shot.z, 12 + age * 2.5, PLASMA, 0.7f * (float) Math.exp(-age / 1.6));
        }
        // The push is paired with a pop in finally, so the modelview stack is restored even if a
        // draw call throws.
        GL11.glPushMatrix();
        try {
            // Align the local X axis with the shot direction.
            GL11.glTranslated(shot.x, shot.y, shot.z);
            // A yaw about Y followed by a pitch about Z of asin(dir y) turns local +X onto the
            // shot direction; the clamp keeps asin inside its domain when rounding pushes |dir y|
            // past 1.
            GL11.glRotated(Math.toDegrees(Math.atan2(-dir[2], dir[0])), 0, 1, 0);
            GL11.glRotated(Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, dir[1])))), 0, 0, 1);
            if (age < 4) {
                cone(7.0f + 9.0f * (1.0f - flash), 1.4 + 1.6 * (1.0f - flash), flash);
            }
            // The shock ring moves 0.9 per time unit ahead of the muzzle and is drawn after a
            // quarter turn about Z; it grows 1.6 per unit and its alpha falls linearly to 0 at age
            // 10.
            GL11.glTranslated(1.5 + age * 0.9, 0, 0);
            GL11.glRotated(90, 0, 0, 1);
            EffectMesh.glowRing(0, 0, 0, 1.2 + age * 1.6, 0.35 + age * 0.07, SHOCK, (float) (0.6 * (1.0 - age / 10.0)));
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * Builds an inner and an outer 12-sided cone, each fanning from a circle in the local YZ plane
     * to a tip on +X whose alpha is 0. Four thin spikes follow, placed at 45° steps starting from
     * 45°, each reaching out to 3.2 times the radius. Everything is one triangle batch that is
     * drawn at the end.
     */
    private static void cone(double length, double radius, float alpha) {
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        for (int ring = 0; ring < 2; ring++) {
            // The inner cone is 0.45 of the radius and 0.55 of the length, and is brighter so a
            // hot core shows inside the plasma.
            double section = radius * (ring == 0 ? 0.45 : 1.0);
            double depth = length * (ring == 0 ? 0.55 : 1.0);
            int color = ring == 0 ? CORE : PLASMA;
            float strength = alpha * (ring == 0 ? 0.85f : 0.35f);
            for (int i = 0; i < 12; i++) {
                double a0 = i * TAU / 12;
                double a1 = (i + 1) * TAU / 12;
                EffectMesh.vertex(b, 0, Math.cos(a0) * section, Math.sin(a0) * section, color, strength);
                EffectMesh.vertex(b, 0, Math.cos(a1) * section, Math.sin(a1) * section, color, strength);
                EffectMesh.vertex(b, depth, 0, 0, PLASMA, 0);
            }
        }
        for (int spike = 0; spike < 4; spike++) {
            double a = spike * TAU / 4 + Math.PI / 4;
            double yb = Math.cos(a);
            double zb = Math.sin(a);
            double far = radius * 3.2;
            EffectMesh.vertex(b, 0.6, yb * 0.4 - zb * 0.25, zb * 0.4 + yb * 0.25, CORE, alpha);
            EffectMesh.vertex(b, 0.6, yb * 0.4 + zb * 0.25, zb * 0.4 - yb * 0.25, CORE, alpha);
            EffectMesh.vertex(b, 0.8, yb * far, zb * far, PLASMA, 0);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    private static void shell(CarrierShot shot, double age, double[] eye) {
        // The max(1L, …) keeps flight time at least 1, so a shot whose impact equals its fire time
        // does not divide by zero.
        double flightTime = Math.max(1L, shot.impact - shot.fire);
        double fraction = Math.min(1.0, age / flightTime);
        double dx = shot.hitX - shot.x;
        double dy = shot.hitY - shot.y;
        double dz = shot.hitZ - shot.z;
        double span = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double[] head = {shot.x + dx * fraction, shot.y + dy * fraction, shot.z + dz * fraction};
        // The tail sits 36 units behind the head, clamped at the muzzle. Example: span 360 at
        // fraction 0.5 gives t0 = 0.4, a 36-unit streak. A span under 1 is treated as 1.
        double t0 = Math.max(0, fraction - 36.0 / Math.max(1, span));
        double[] tail = {shot.x + dx * t0, shot.y + dy * t0, shot.z + dz * t0};
        // A faint full-length trail from the muzzle plus a bright short streak behind the head.
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        // The faint trail runs from alpha 0 at the muzzle to 0.22·exp(-age/12) at the head; both
        // ribbons share one quad batch.
        ribbon(b, eye, new double[] {shot.x, shot.y, shot.z}, head, 0.15, 0.3, PLASMA, PLASMA, 0, (float) (0.22 * Math.exp(-age / 12.0)));
        ribbon(b, eye, tail, head, 0.2, 0.75, PLASMA, CORE, 0, 0.9f);
        Tessellator.func_178181_a().func_78381_a();
        EffectMesh.billboard(head[0], head[1], head[2], 1.7, CORE, 1.0f);
        MoonAttractVfx.glow(head[0], head[1], head[2], 5.5, PLASMA, 0.75f);
    }

    private static void impact(CarrierShot shot, double age, MoonAttractVfx.Sprites fire, boolean emission) {
        boolean surface = shot.kind == CarrierShot.TERRAIN;
        // Seed mixing the fire time, battery and barrel, so shots in one salvo get different
        // layouts.
        long seed = shot.fire * 31L + shot.battery * 7 + shot.barrel;
        // Separate cutoffs give a layered decay: flash under 8, shock rings under 18, fire sprites
        // and sparks under 26, and a terrain glow under 140.
        if (age < 8) {
            float flash = (float) Math.exp(-age / 1.5);
            EffectMesh.billboard(shot.hitX, shot.hitY + 1.5, shot.hitZ, 14.0 * (1 + age * 0.25), CORE, flash);
            MoonAttractVfx.glow(shot.hitX, shot.hitY + 3.0, shot.hitZ, 28 + age * 3, PLASMA, 0.55f * (float) Math.exp(-age / 3.0));
            MoonAttractVfx.glow(shot.hitX, shot.hitY + 2.0, shot.hitZ, 16 + age * 2, FIRE, 0.5f * (float) Math.exp(-age / 5.0));
        }
        if (age < 18) {
            float fade = (float) (1.0 - age / 18.0);
            double ground = shot.hitY + (surface ? 0.25 : 0.0);
            EffectMesh.glowRing(shot.hitX, ground, shot.hitZ, 1.5 + age * 1.9, 0.5 + age * 0.08, SHOCK, 0.75f * fade);
            EffectMesh.glowRing(shot.hitX, ground + 0.1, shot.hitZ, 1.0 + age * 1.25, 0.6, FIRE, 0.5f * fade);
        }
        if (surface && age < 140) {
            EffectMesh.glowRing(shot.hitX, shot.hitY + 0.08, shot.hitZ, 3.2, 0.8, FIRE, 0.55f * (float) Math.exp(-age / 35.0));
        }
        if (age < 26) {
            double rise = 1.0 - Math.exp(-age / 3.0);
            double cooling = Math.exp(-age / 9.0);
            // Colour steps cooler as cooling decays: the first colour lasts until about age 4.6,
            // the second until about 10.8.
            int color = cooling > 0.6 ? 0xFFE2B0 : cooling > 0.3 ? 0xFFA048 : 0xFF6A2E;
            for (int i = 0; i < 12; i++) {
                // Each of the 12 sprites is turned a further 2.39996 radians plus a seeded offset,
                // so they do not fall into a regular pattern.
                double angle = i * 2.39996 + CarrierRenderer.seed((int) seed + i);
                double reach = 6.5 * rise * (0.4 + 0.6 * CarrierRenderer.seed((int) seed + i + 40));
                double altitude = (surface ? 1.5 : 0.0) + 2.5 * rise * CarrierRenderer.seed((int) seed + i + 80) + age * 0.12;
                double size = 2.5 + 3.5 * rise;
                // The emission pass adds these sprites at alpha 0.2 rather than 0.3.
                fire.add(shot.hitX + Math.cos(angle) * reach, shot.hitY + altitude, shot.hitZ + Math.sin(angle) * reach,
                        size, size * 1.1, i + age * 0.05, color, (float) (cooling * (emission ? 0.2 : 0.3)), i);
            }
            sparks(shot, age, seed);
        }
    }

    /**
     * Draws 28 sparks as line segments on ballistic arcs. Each spark takes three seed indices
     * (i*3, +1, +2), so no two sparks share one.
     */
    private static void sparks(CarrierShot shot, double age, long seed) {
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        GL11.glLineWidth(2.0f);
        b.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        float alpha = (float) (1.0 - age / 26.0);
        for (int i = 0; i < 28; i++) {
            double angle = CarrierRenderer.seed((int) seed + i * 3) * TAU;
            double out = 0.7 + 0.9 * CarrierRenderer.seed((int) seed + i * 3 + 1);
            double up = 0.5 + 0.9 * CarrierRenderer.seed((int) seed + i * 3 + 2);
            double earlier = Math.max(0, age - 1.2);
            // Parabolic height that peaks at age up/0.08. Example: with up=1 the height is 0 at
            // age 25 and -1.04 at age 26.
            double height = up * age - 0.04 * age * age;
            double trailing = up * earlier - 0.04 * earlier * earlier;
            // Sparks more than 0.5 below the hit point are skipped.
            if (height < -0.5) {
                continue;
            }
            // Colour moves from CORE toward FIRE as age/8 grows.
            int color = RigMesh.mix(CORE, FIRE, age / 8.0);
            // Each spark is a line from its position 1.2 time units earlier (transparent) to its
            // current one (opaque). earlier is clamped at 0 so early sparks start at the hit point.
            EffectMesh.vertex(b, shot.hitX + Math.cos(angle) * out * earlier, shot.hitY + trailing, shot.hitZ + Math.sin(angle) * out * earlier, color, 0);
            EffectMesh.vertex(b, shot.hitX + Math.cos(angle) * out * age, shot.hitY + height, shot.hitZ + Math.sin(angle) * out * age, color, alpha);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    private static void scorch(BroadsideFireControl.Fleet fleet, double now) {
        // Scorch marks darken the ground, so they use regular alpha blending instead of additive.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        try {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
            for (CarrierShot shot : fleet.shots) {
                double age = now - shot.impact;
                if (shot.kind != CarrierShot.TERRAIN || age < 0 || age >= SCORCH) {
                    continue;
                }
                // Ramps in over the first 2 units, then fades linearly to 0 at SCORCH. Example:
                // age 120 gives 0.6 · 1 · 0.5 = 0.3.
                float alpha = (float) (0.6 * Math.min(1.0, age / 2.0) * (1.0 - age / SCORCH));
                // Raised 0.03 so the decal sits just above the surface.
                double y = shot.hitY + 0.03;
                // A 16-triangle fan with a dark opaque centre and a transparent rim; rim radii
                // vary between 3.68 and 4.6.
                for (int i = 0; i < 16; i++) {
                    double a0 = i * TAU / 16;
                    double a1 = (i + 1) * TAU / 16;
                    double r0 = 4.6 * (0.8 + 0.2 * CarrierRenderer.seed((int) shot.fire + i));
                    // The (i + 1) % 16 makes the last edge reuse segment 0's radius, so the fan
                    // closes without a gap.
                    double r1 = 4.6 * (0.8 + 0.2 * CarrierRenderer.seed((int) shot.fire + (i + 1) % 16));
                    EffectMesh.vertex(b, shot.hitX, y, shot.hitZ, 0x0E0B08, alpha);
                    EffectMesh.vertex(b, shot.hitX + Math.cos(a0) * r0, y, shot.hitZ + Math.sin(a0) * r0, 0x2A2420, 0);
                    EffectMesh.vertex(b, shot.hitX + Math.cos(a1) * r1, y, shot.hitZ + Math.sin(a1) * r1, 0x2A2420, 0);
                }
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            // Restore additive blending for the effects drawn afterwards.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        }
    }

    private static void smoke(CarrierShot shot, double now, MoonAttractVfx.Sprites smoke) {
        double muzzleAge = now - shot.fire;
        double fallenAge = now - shot.impact;
        // Seed mixes different from impact(), so smoke and fire layouts vary independently.
        int seed = (int) shot.fire * 13 + shot.battery * 5 + shot.barrel;
        if (muzzleAge >= 0 && muzzleAge < MUZZLE_SMOKE) {
            double[] dir = direction(shot);
            // Fades in over 2 units and out linearly to 0 at MUZZLE_SMOKE.
            float alpha = (float) (0.3 * Math.min(1.0, muzzleAge / 2.0) * (1.0 - muzzleAge / MUZZLE_SMOKE));
            // Seven puffs spaced 1.7 apart along the barrel direction, spreading out 4% per time
            // unit while drifting slowly in +x and +y.
            for (int i = 0; i < 7; i++) {
                double along = (1.0 + i * 1.7) * (1 + muzzleAge * 0.04);
                double side = (CarrierRenderer.seed(seed + i) - 0.5) * 3.0;
                double x = shot.x + dir[0] * along + muzzleAge * 0.03 + side;
                double y = shot.y + dir[1] * along + muzzleAge * 0.02;
                double z = shot.z + dir[2] * along + (CarrierRenderer.seed(seed + i + 20) - 0.5) * 3.0;
                double size = 1.2 + i * 0.25 + muzzleAge * 0.09;
                smoke.add(x, y, z, size, size, i + muzzleAge * 0.01, 0xB9C2CC, alpha, i);
            }
        }
        if (fallenAge < 0 || fallenAge >= DUST) {
            return;
        }
        // Rises toward 1 with a time constant of 25: about 0.63 at age 25 and 0.98 at age 100.
        double settle = 1.0 - Math.exp(-fallenAge / 25.0);
        float alpha = (float) (Math.min(1.0, fallenAge / 3.0) * (1.0 - fallenAge / DUST));
        // Non-surface hits get a small dark puff; surface hits get a dust ring and a rising column.
        if (shot.kind != CarrierShot.TERRAIN) {
            for (int i = 0; i < 6; i++) {
                double angle = i * TAU / 6 + CarrierRenderer.seed(seed + i);
                double reach = 2.5 * settle;
                smoke.add(shot.hitX + Math.cos(angle) * reach, shot.hitY + (CarrierRenderer.seed(seed + i + 9) - 0.5) * 3.0,
                        shot.hitZ + Math.sin(angle) * reach, 3.0 + 4.0 * settle, 3.0 + 4.0 * settle, i, 0x3A3A40, 0.45f * alpha, i);
            }
            return;
        }
        // Terrain hits get six ground puffs spreading from reach 2 to 9, then a ten-puff column
        // whose lowest four are darker.
        for (int r = 0; r < 6; r++) {
            double angle = r * TAU / 6 + CarrierRenderer.seed(seed + r);
            double reach = 2.0 + 7.0 * settle;
            smoke.add(shot.hitX + Math.cos(angle) * reach, shot.hitY + 1.2 + settle, shot.hitZ + Math.sin(angle) * reach,
                    2.5 + 3.0 * settle, 1.8 + 2.0 * settle, r, 0x8A8178, 0.42f * alpha, r);
        }
        for (int i = 0; i < 10; i++) {
            double height = 1.5 + i * (0.8 + 1.6 * settle);
            double jitter = (CarrierRenderer.seed(seed + i + 30) - 0.5) * 2.5;
            double radius = 2.2 + settle * (2.5 + i * 0.4);
            smoke.add(shot.hitX + jitter + fallenAge * 0.03, shot.hitY + height, shot.hitZ + jitter * 0.7,
                    radius, radius, i * 0.7 + fallenAge * 0.01, i < 4 ? 0x5E544B : 0x6E6862, 0.5f * alpha, i);
        }
    }

    /** Emits one camera-facing quad from {@code tail} to {@code head}, widened across the view direction. */
    static void ribbon(BufferBuilder b, double[] eye, double[] tail, double[] head, double tailW, double headW, int tailColor, int headColor, float alpha, float headAlpha) {
        double axisX = head[0] - tail[0];
        double axisY = head[1] - tail[1];
        double axisZ = head[2] - tail[2];
        double midX = (head[0] + tail[0]) / 2;
        double midY = (head[1] + tail[1]) / 2;
        double midZ = (head[2] + tail[2]) / 2;
        // The cross product of the segment axis with the direction from the midpoint to the eye is
        // perpendicular to both, so the quad's width faces the camera.
        double sideX = axisY * (eye[2] - midZ) - axisZ * (eye[1] - midY);
        double sideY = axisZ * (eye[0] - midX) - axisX * (eye[2] - midZ);
        double sideZ = axisX * (eye[1] - midY) - axisY * (eye[0] - midX);
        double norm = Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
        // A zero-length segment, or one pointing straight at the eye, has no defined side, so no
        // vertices are emitted and the quad batch stays whole.
        if (norm < 1.0e-9) {
            return;
        }
        sideX /= norm;
        sideY /= norm;
        sideZ /= norm;
        // The order tail-, tail+, head+, head- walks the outline, so the quad does not cross over
        // itself.
        EffectMesh.vertex(b, tail[0] - sideX * tailW, tail[1] - sideY * tailW, tail[2] - sideZ * tailW, tailColor, alpha);
        EffectMesh.vertex(b, tail[0] + sideX * tailW, tail[1] + sideY * tailW, tail[2] + sideZ * tailW, tailColor, alpha);
        EffectMesh.vertex(b, head[0] + sideX * headW, head[1] + sideY * headW, head[2] + sideZ * headW, headColor, headAlpha);
        EffectMesh.vertex(b, head[0] - sideX * headW, head[1] - sideY * headW, head[2] - sideZ * headW, headColor, headAlpha);
    }

    /** Camera position in the current model space, recovered from the modelview matrix. */
    static double[] eye() {
        // For a modelview of rotation R and translation t, the camera sits at -Rᵀt; in the
        // column-major matrix, t is elements 12–14 and the columns of R are 0–2, 4–6 and 8–10.
        // This holds when the upper 3×3 block is a pure rotation.
        VIEW.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, VIEW);
        double mx = VIEW.get(12);
        double my = VIEW.get(13);
        double mz = VIEW.get(14);
        return new double[] {
                -(VIEW.get(0) * mx + VIEW.get(1) * my + VIEW.get(2) * mz),
                -(VIEW.get(4) * mx + VIEW.get(5) * my + VIEW.get(6) * mz),
                -(VIEW.get(8) * mx + VIEW.get(9) * my + VIEW.get(10) * mz)
        };
    }

    /**
     * Unit vector from the muzzle to the hit point; a zero-length shot falls back to +X, so the
     * muzzle rotations and smoke offsets stay defined.
     */
    private static double[] direction(CarrierShot shot) {
        double dx = shot.hitX - shot.x;
        double dy = shot.hitY - shot.y;
        double dz = shot.hitZ - shot.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return length < 1.0e-9 ? new double[] {1, 0, 0} : new double[] {dx / length, dy / length, dz / length};
    }

}
