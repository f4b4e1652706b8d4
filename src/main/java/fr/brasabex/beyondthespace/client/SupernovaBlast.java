/*
 * Draws the explosive phase of the supernova around a point raised by SupernovaVisuals.STAR_Y: a
 * breakout shock at the star surface, a core flash, camera-facing light rays, layered gas and
 * shock shells, curved fragment trails, and glowing knots and sparks. Scattered elements are
 * placed through SupernovaVisuals.random, keyed on the seed plus a fixed offset per element, so
 * one seed and age always give the same picture. With emission true, draw makes a dimmer pass that
 * skips the soft glows, knots and sparks. Fragment index i gives the same direction and radius in
 * trails and knots, so each knot sits at the head of its trail.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.SupernovaPhysics;
import fr.brasabex.beyondthespace.api.SupernovaTiming;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/** Supernova debris, instabilities and the light front. */
final class SupernovaBlast
{
    /**
     * Each fragment gets one trail and one knot, and this count also sets the spacing of the
     * fragments' y values in their spiral layout.
     */
    private static final int FRAGMENTS = 144;
    private static final int TRAIL_SEGMENTS = 6;
    private static final int RAYS = 40;
    private static final int SPARKS = 260;

    private SupernovaBlast() {}

    /**
     * The schematic flag turns on the radiation-front shell and is passed on to the ray strength.
     */
    static void draw(long seed, double age, boolean emission, boolean schematic)
    {
        float alpha = (float) SupernovaVisuals.ejectaAlpha(age);
        float breakout = (float) SupernovaVisuals.breakout(age);
        // Breakout can still be positive while the ejecta alpha is zero, so both must be zero
        // before nothing is drawn.
        if (alpha <= 0.0F && breakout <= 0.0F) return;
        GL11.glPushMatrix();
        GL11.glTranslated(0.0D, SupernovaVisuals.STAR_Y, 0.0D);
        // The try makes sure the matrix pushed above is popped, including when the alpha check
        // further down returns early.
        try
        {
            if (breakout > 0.0F)
            {
                // The breakout shock is placed 2.5% outside the star's current radius, so it wraps
                // just around the surface.
                double star = SupernovaVisuals.starRadius(age) * 1.025D;
                SupernovaModel.shock(seed, star, age, 0xE2F4FF,
                    breakout * (emission ? 0.32F : 0.85F), 0);
                if (!emission)
                {
                    MoonAttractVfx.glow(0.0D, 0.0D, 0.0D, star * 1.9D, 0x8BCFFF,
                        breakout * 0.13F, true);
                }
            }
            float flash = (float) SupernovaVisuals.coreFlash(age);
            if (flash > 0.0F)
            {
                // The flash shell grows with flash, from radius 14 at zero to 44 at full flash.
                SupernovaModel.shell(14.0F + flash * 30.0F, 14.0F + flash * 30.0F,
                    0xFFFFFF, age, flash * (emission ? 0.9F : 0.7F), false, false);
                if (!emission)
                {
                    MoonAttractVfx.glow(0.0D, 0.0D, 0.0D, 120.0F + flash * 260.0F,
                        0xF4FAFF, flash * 0.85F, true);
                    MoonAttractVfx.glow(0.0D, 0.0D, 0.0D, 420.0F + flash * 500.0F,
                        0x9FD2FF, flash * 0.3F, true);
                }
            }
            // Breakout and core flash above may show before the ejecta fade in, but everything
            // after this point needs a positive ejecta alpha.
            if (alpha <= 0.0F) return;

            rays(seed, age, (float) SupernovaVisuals.rays(age, schematic)
                * (emission ? 0.55F : 0.8F));
            double ejecta = SupernovaPhysics.ejectaRadius(age);
            // The blend factor is the age past DETONATE plus 8, divided by 110 and passed through
            // smooth. Both tints shift toward their second colour as it rises.
            double cooling = SupernovaVisuals.smooth((age - SupernovaTiming.DETONATE - 8.0D) / 110.0D);
            int blue = SupernovaVisuals.color(0x4B9FFF, 0xE76B2E, cooling);
            int amber = SupernovaVisuals.color(0xFFB544, 0xED5827, cooling);
            for (int i = 0; i < 3; i++)
            {
                // Layer 0 takes the amber tint and layers 1 and 2 take the blue tint.
                SupernovaModel.gas(seed, ejecta, age, i == 0 ? amber : blue,
                    alpha * (emission ? 0.14F : 0.52F), i);
            }
            for (int i = 0; i < 3; i++)
            {
                float shockAlpha = (float) SupernovaVisuals.shockAlpha(age, i);
                // With i / 2 the blend is 0, 0.5 and 1, so layer 0 is pure 0xEAF8FF and layer 2 is
                // pure 0x82C4FF.
                int color = SupernovaVisuals.color(0xEAF8FF, 0x82C4FF, i / 2.0D);
                SupernovaModel.shock(seed, SupernovaVisuals.shockRadius(age, i), age,
                    color, shockAlpha * (emission ? 0.24F : 0.72F), i);
            }
            float radiation = (float) SupernovaVisuals.radiationAlpha(age);
            double front = SupernovaPhysics.radiationRadius(age);
            // The light-front shell is drawn only in schematic mode, and only while its radius
            // stays under 5500.
            if (schematic && radiation > 0.0F && front < 5500.0D)
            {
                SupernovaModel.shell(front, front, 0xB6DDFF, age,
                    radiation * (emission ? 0.008F : 0.025F), false, false);
            }
            trails(seed, age, ejecta, amber, blue, alpha * (emission ? 0.4F : 0.88F));
            SupernovaModel.shell(2.8D, 2.8D, 0xEBF6FF, age, alpha * 0.6F, false, false);

            if (!emission)
            {
                MoonAttractVfx.glow(0.0D, 0.0D, 0.0D, ejecta * 1.65D, blue,
                    alpha * 0.075F, true);
                MoonAttractVfx.glow(0.0D, 0.0D, 0.0D, ejecta * 0.48D, amber,
                    alpha * 0.16F, true);
                MoonAttractVfx.glow(0.0D, 0.0D, 0.0D, 9.0D, 0xC6E6FF,
                    alpha * 0.45F, true);
                // Knots and sparks belong only to the full pass, so the emissive pass does not add
                // them a second time.
                knots(seed, age, ejecta, amber, blue, alpha);
                sparks(seed, age, ejecta, amber);
            }
        }
        finally
        {
            GL11.glPopMatrix();
        }
    }

    /**
     * Each ray is one triangle in the plane facing the camera, with a narrow base near the centre
     * and a tip whose alpha is zero, so the ray fades along its length.
     */
    private static void rays(long seed, double age, float alpha)
    {
        if (alpha <= 0.0F) return;
        double[] view = SupernovaModel.eyeDirection();
        // (x, 0, z) = (-view z, 0, view x) is horizontal and perpendicular to the view direction.
        // When looking almost straight up or down its length nears zero, so the X axis is used
        // instead.
        double x = -view[2];
        double y = 0.0D;
        double z = view[0];
        double length = Math.sqrt(x * x + z * z);
        if (length < 0.001D)
        {
            x = 1.0D;
            z = 0.0D;
            length = 1.0D;
        }
        x /= length;
        z /= length;
        // (u, v, w) is the cross product of the view direction with (x, y, z), so it is
        // perpendicular to both. The two axes span the plane across which the rays fan.
        double u = view[1] * z - view[2] * y;
        double v = view[2] * x - view[0] * z;
        double w = view[0] * y - view[1] * x;
        double spin = age * 0.0035D;
        double grow = SupernovaVisuals.smooth((age - SupernovaTiming.DETONATE) / 30.0D);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < RAYS; i++)
        {
            // Rays are spaced evenly around the circle with up to 0.2 rad of jitter. Even rays
            // turn with spin and odd rays against it.
            double angle = PI2 * i / RAYS
                + SupernovaVisuals.random(seed, 8700 + i) * 0.2D
                + (i % 2 == 0 ? spin : -spin);
            // Example: a random value of 0.5 gives 580. Right after detonation grow is 0, which
            // scales this to 319, and every third ray is 1.5 times longer, giving 478.5.
            double reach = (260.0D + SupernovaVisuals.random(seed, 8900 + i) * 640.0D)
                * (0.55D + grow * 0.45D) * (i % 3 == 0 ? 1.5D : 1.0D);
            double width = 0.012D + SupernovaVisuals.random(seed, 9100 + i) * 0.018D;
            // The flicker swings brightness between 0.3 and 1.0, with the phase offset per ray by
            // i * 1.7.
            float bright = (float) (0.65D + 0.35D * Math.sin(age * 0.9D + i * 1.7D));
            int color = i % 4 == 0 ? 0xFFE2B0 : 0xD8EEFF;
            double a0 = angle - width;
            double a1 = angle + width;
            double sx0 = Math.cos(a0), sy0 = Math.sin(a0);
            double sx1 = Math.cos(a1), sy1 = Math.sin(a1);
            // The two base corners sit at distance 8 at angle ± width, and the tip sits at reach
            // along the centre angle.
            int spread = 8;
            double bx0 = (x * sx0 + u * sy0) * spread, by0 = (y * sx0 + v * sy0) * spread;
            double bz0 = (z * sx0 + w * sy0) * spread;
            double bx1 = (x * sx1 + u * sy1) * spread, by1 = (y * sx1 + v * sy1) * spread;
            double bz1 = (z * sx1 + w * sy1) * spread;
            double cx = Math.cos(angle), cy = Math.sin(angle);
            double tx = (x * cx + u * cy) * reach;
            double ty = (y * cx + v * cy) * reach;
            double tz = (z * cx + w * cy) * reach;
            EffectMesh.vertex(buffer, bx0, by0, bz0, 0xFFFFFF, alpha * bright);
            EffectMesh.vertex(buffer, bx1, by1, bz1, 0xFFFFFF, alpha * bright);
            EffectMesh.vertex(buffer, tx, ty, tz, color, 0.0F);
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Each spark gets a direction on the unit sphere from a random height y and a random angle,
     * scaled by sparkRadius. Sparks with no alpha are skipped.
     */
    private static void sparks(long seed, double age, double ejecta, int amber)
    {
        MoonAttractVfx.Sprites sparks = new MoonAttractVfx.Sprites(
            MoonAttractVfx.GLOW, true, true);
        for (int i = 0; i < SPARKS; i++)
        {
            double alpha = SupernovaVisuals.sparkAlpha(age, seed, i);
            if (alpha <= 0.0D) continue;
            double y = SupernovaVisuals.random(seed, 8200 + i) * 2.0D - 1.0D;
            double ring = Math.sqrt(1.0D - y * y);
            double angle = SupernovaVisuals.random(seed, 8400 + i) * PI2;
            double radius = SupernovaVisuals.sparkRadius(age, seed, i);
            double size = ejecta * (0.006D + SupernovaVisuals.random(seed, 8600 + i) * 0.012D);
            // Each spark starts cooling up to 40 age units after DETONATE and cools over 50. It
            // shifts from white to amber while its alpha falls from 0.9 to 0.4.
            double cooling = SupernovaVisuals.smooth((age - SupernovaTiming.DETONATE
                - SupernovaVisuals.random(seed, 8800 + i) * 40.0D) / 50.0D);
            int color = SupernovaVisuals.color(0xFFFFFF, amber, cooling);
            sparks.add(Math.cos(angle) * ring * radius, y * radius,
                Math.sin(angle) * ring * radius, size, size, 0.0D, color,
                (float) (alpha * (0.9D - cooling * 0.5D)), 0);
        }
        sparks.draw();
    }

    private static void trails(long seed, double age, double ejecta, int amber, int blue,
        float alpha)
    {
        // Unfold rises over the first 18 age units after DETONATE and scales the sideways bend, so
        // trails start out straight.
        double unfold = SupernovaVisuals.smooth((age - SupernovaTiming.DETONATE) / 18.0D);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < FRAGMENTS; i++)
        {
            double appearance = SupernovaVisuals.fragmentAlpha(age, seed, i);
            if (appearance <= 0.0D) continue;
            // y steps evenly from just below 1 to just above -1. Combined with the fixed angle
            // step, this spirals the fragments over the unit sphere, and ring is the radius of the
            // circle at height y.
            double y = 1.0D - 2.0D * (i + 0.5D) / FRAGMENTS;
            double ring = Math.sqrt(1.0D - y * y);
            double angle = i * 2.3999632297D;
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            double ux = c * ring;
            double uy = y;
            double uz = s * ring;
            double radius = SupernovaVisuals.fragmentRadius(age, seed, i);
            double length = 0.2D + SupernovaVisuals.random(seed, 4500 + i) * 0.42D;
            // The sideways bend amplitude is 2.5 to 6.5% of the ejecta radius times unfold, and it
            // swings with age from a random phase per fragment.
            double curve = ejecta * unfold * (0.025D + SupernovaVisuals.random(seed, 4700 + i)
                * 0.04D) * Math.sin(age * 0.035D
                + SupernovaVisuals.random(seed, 4900 + i) * PI2);
            double width = ejecta * (0.0018D + SupernovaVisuals.random(seed, 5100 + i) * 0.0045D);
            // Key 5300 + i is shared with knots, so a knot and its trail get the same tint.
            int tail = SupernovaVisuals.random(seed, 5300 + i) > 0.45D ? amber : blue;
            for (int segment = 0; segment < TRAIL_SEGMENTS; segment++)
            {
                double f0 = segment / (double) TRAIL_SEGMENTS;
                double f1 = (segment + 1) / (double) TRAIL_SEGMENTS;
                // Example: with length 0.3, segment 0 runs from 0.7R to 0.75R and the last segment
                // ends at R. The trail therefore spans the outer 30% behind the fragment's radius.
                double r0 = radius * (1.0D - length + length * f0);
                double r1 = radius * (1.0D - length + length * f1);
                // sin(f·π) is zero at both ends of the trail, so the bend bows the middle while
                // the ends stay on the radial line.
                double bend0 = Math.sin(f0 * Math.PI) * curve;
                double bend1 = Math.sin(f1 * Math.PI) * curve;
                double x0 = ux * r0 - s * bend0;
                double y0 = uy * r0;
                double z0 = uz * r0 + c * bend0;
                double x1 = ux * r1 - s * bend1;
                double y1 = uy * r1;
                double z1 = uz * r1 + c * bend1;
                // The width taper is also zero at both ends, so the first quad starts at a point
                // and the last one ends at a point.
                double taperC = width * Math.sin(f0 * Math.PI);
                double taperN = width * Math.sin(f1 * Math.PI);
                // Alpha grows from 0.06 at the tail to 0.71 at the head. The colour moves toward
                // 0xF3FAFF with f², so the whitening gathers near the head.
                float a0 = (float) (alpha * appearance * (0.06D + f0 * 0.65D));
                float a1 = (float) (alpha * appearance * (0.06D + f1 * 0.65D));
                int c0 = SupernovaVisuals.color(tail, 0xF3FAFF, f0 * f0);
                int c1 = SupernovaVisuals.color(tail, 0xF3FAFF, f1 * f1);

                // Two crossed quads are drawn: axis 0 uses the horizontal tangent (-s, 0, c) and
                // axis 1 a second, tilted axis. This keeps the ribbon visible from any side.
                for (int axis = 0; axis < 2; axis++)
                {
                    double sx = axis == 0 ? -s : -uy * c;
                    double sy = axis == 0 ? 0.0D : ring;
                    double sz = axis == 0 ? c : -uy * s;
                    EffectMesh.vertex(buffer, x0 - sx * taperC, y0 - sy * taperC,
                        z0 - sz * taperC, c0, a0);
                    EffectMesh.vertex(buffer, x0 + sx * taperC, y0 + sy * taperC,
                        z0 + sz * taperC, c0, a0);
                    EffectMesh.vertex(buffer, x1 + sx * taperN, y1 + sy * taperN,
                        z1 + sz * taperN, c1, a1);
                    EffectMesh.vertex(buffer, x1 - sx * taperN, y1 - sy * taperN,
                        z1 - sz * taperN, c1, a1);
                }
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * One plasma sprite is placed at each fragment's head. Fragments are not skipped here, but an
     * appearance of zero makes the sprite's alpha zero.
     */
    private static void knots(long seed, double age, double ejecta, int amber, int blue,
        float alpha)
    {
        MoonAttractVfx.Sprites knots = new MoonAttractVfx.Sprites(SupernovaModel.PLASMA,
            true, true);
        for (int i = 0; i < FRAGMENTS; i++)
        {
            double appearance = SupernovaVisuals.fragmentAlpha(age, seed, i);
            double y = 1.0D - 2.0D * (i + 0.5D) / FRAGMENTS;
            double ring = Math.sqrt(1.0D - y * y);
            double angle = i * 2.3999632297D;
            double x = Math.cos(angle) * ring;
            double z = Math.sin(angle) * ring;
            double radius = SupernovaVisuals.fragmentRadius(age, seed, i);
            double size = ejecta * (0.035D + SupernovaVisuals.random(seed, 5500 + i) * 0.062D);
            // Density comes from layer i % 3 and sets the sprite height (0.55 to 0.9 of its size)
            // and its alpha factor (0.2 to 0.66).
            double density = SupernovaVisuals.ejectaDensity(x, y, z, age, seed, i % 3);
            int color = SupernovaVisuals.random(seed, 5300 + i) > 0.45D ? amber : blue;
            knots.add(x * radius, y * radius, z * radius, size,
                size * (0.55D + density * 0.35D), angle + age * 0.009D, color,
                (float) (alpha * appearance * (0.2D + density * 0.46D)), i);
        }
        knots.draw();
    }

    private static final double PI2 = Math.PI * 2.0D;
}
