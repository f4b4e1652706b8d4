/*
 * Draws the fire-control gondola as tessellated quads. draw runs one or two passes over a RigMesh,
 * each building the exterior and, optionally, the interior shifted to GONDOLA_X; outside emission
 * mode it then adds a translucent glass dome. The rig's push and pop calls scope each translate
 * and rotate, so every block undoes its own transform. The console lamps and charge bars read the
 * supplied weapon poses, and age drives the strobe and console sweep animations.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BroadsideBatteries;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * The fire-control gondola: a plinth, an armoured hemisphere under a glazed
 * dome, and an optional interior of dome ribs, a floor and four consoles
 * showing per-weapon status and charge.
 */
final class FireControlGondolaModel
{
    private static final int HULL = 0x5B636D;
    private static final int DARK = 0x222932;
    private static final int PANEL = 0x7E8893;
    private static final int YELLOW = 0xC9AE45;
    private static final int BLACK = 0x12161B;
    private static final int GLASS = 0x9FD8FF;

    /** Centre of the observation sphere (turret rig coordinates). */
    static final double CENTRE_Y = -38.3;
    /** Top of the short cylindrical plinth bearing the sphere. */
    static final double COLLAR_Y = -35.199999999999996;
    static final double HULL_ATTACH = -26.0;
    private static final double EYE = -38.38;
    private static final double OCULUS = 1.4;
    private static final double TAU = Math.PI * 2.0;
    private static final int LATITUDES = 9;
    private static final int LONGITUDES = 24;

    private FireControlGondolaModel() {}

    /**
     * With emission true, only pass 1 runs and the glass is skipped; otherwise pass 0 and then
     * pass 1 run, each handing its pass flag to GravitonLanceModel.state and RigMesh, followed by
     * the glass. GL attributes and the active texture unit are restored in finally, even if
     * drawing throws.
     */
    static void draw(DestroyerBatteryModel.Pose[] poses, double age, boolean emission,
        boolean interior, boolean inside, float beam)
    {
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try
        {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            for (int pass = emission ? 1 : 0; pass < 2; ++pass)
            {
                GravitonLanceModel.state(pass == 1);
                // Mode 7 is GL quads, so every four vertices form one face.
                b.func_181668_a(7, DefaultVertexFormats.field_181706_f);
                RigMesh rig = new RigMesh(b, pass == 1);
                rig.translate(BroadsideBatteries.GONDOLA_X, 0.0, 0.0);
                exterior(rig, age, beam, inside);
                if (interior)
                    interior(rig, poses, age);
                Tessellator.func_178181_a().func_78381_a();
            }
            if (!emission)
                glass(inside);
        }
        finally
        {
            GL11.glPopAttrib();
            GL13.glActiveTexture(activeTexture);
        }
    }

    private static void exterior(RigMesh rig, double age, float beam, boolean inside)
    {
        rig.push();
        // The plinth, rings, rails and hemisphere below are placed in this quarter-turn frame, and
        // pop restores it before the beacons.
        rig.rotateZ(Math.PI / 2.0);

        // Cylindrical plinth bearing the whole gondola.
        rig.prism(COLLAR_Y, -25.4, 2.0, 2.7, 8, Math.PI / 8.0, HULL, true);
        rig.ring(-32.99999999999999, 0.35, 1.9, 2.25, 8, Math.PI / 8.0, YELLOW);
        rig.ring(-26.8, 0.8, 2.4, 3.6, 8, Math.PI / 8.0, PANEL);
        for (int rail = 0; rail < 4; ++rail)
        {
            rig.push();
            rig.rotateX(rail * Math.PI / 2.0 + Math.PI / 8.0);
            // For example, beam 0 lights the rails at 0.55 and beam 1 lights them at 1.0.
            rig.glowBox(-34.599999999999994, -0.12, 2.02, -27.2, 0.12, 2.12, 0x7FE6FF,
                0.55f + 0.45f * beam);
            rig.pop();
        }

        // Faceted armoured hemisphere.
        rig.prism(-36.699999999999996, COLLAR_Y, 4.15, 3.1, 16, 0.0, DARK, true);
        rig.ring(-36.849999999999994, 0.3, 3.7, 4.3, 16, 0.0, PANEL);
        // Glowing band around the hemisphere, dimmed when viewed from inside.
        rig.glowRing(-36.949999999999996, 0.12, 3.75, 4.25, 16, 0.0, 0x7FE6FF,
            inside ? 0.06f : 0.45f);
        rig.pop();

        // Red and green beacons on either side.
        rig.glowBox(-0.4, -36.4, -4.35, 0.4, -35.8, -4.15, 0xFF4040, 1.0f);
        rig.glowBox(-0.4, -36.4, 4.15, 0.4, -35.8, 4.35, 0x50FF70, 1.0f);

        // Strobe flashes briefly every 30 age units and stays lit with the beam.
        float strobe = age % 30.0 < 2.0 ? 1.0f : 0.15f;
        rig.box(-4.55, -36.949999999999996, -0.45, -3.75, -36.49999999999999, 0.45, BLACK);
        rig.glowBox(-4.60, -37.15, -0.30, -3.90, -36.949999999999996, 0.30, 0xFFFFFF,
            Math.max(strobe, beam));
    }

    private static void interior(RigMesh rig, DestroyerBatteryModel.Pose[] poses, double age)
    {
        // The ribs run between these two angles, and the same top angle bounds the glass dome.
        double top = Math.asin(0.34782608695652206);
        double low = -Math.acos(0.30434782608695654);

        // Ribs of the dome.
        for (int rib = 0; rib < 8; ++rib)
        {
            rig.push();
            rig.translate(0.0, CENTRE_Y, 0.0);
            rig.rotateY(rib * TAU / 8.0);
            for (int k = 0; k < 8; ++k)
            {
                // Segment k spans one eighth of the arc, and its length is radius times angle,
                // plus 0.02 so neighbouring segments overlap. Each box starts at its point on the
                // circle and is turned a quarter turn past that angle to follow the tangent.
                double a0 = low + (top - low) * k / 8.0;
                double a1 = low + (top - low) * (k + 1) / 8.0;
                double length = BroadsideBatteries.GONDOLA_RADIUS * (a1 - a0);
                rig.push();
                rig.translate(Math.cos(a0) * BroadsideBatteries.GONDOLA_RADIUS, Math.sin(a0) * BroadsideBatteries.GONDOLA_RADIUS, 0.0);
                rig.rotateZ(a0 + Math.PI / 2.0);
                rig.box(0.0, -0.07, -0.07, length + 0.02, 0.07, 0.07, PANEL);
                rig.pop();
            }
            rig.pop();
        }

        double floor = BroadsideBatteries.GONDOLA_FLOOR;
        double rim = Math.sqrt(18.269999999999996);
        rig.push();
        rig.rotateZ(Math.PI / 2.0);
        rig.ring(floor - 0.12, 0.12, rim - 0.25, rim, LONGITUDES, 0.0, PANEL);
        rig.ring(CENTRE_Y + BroadsideBatteries.GONDOLA_RADIUS * Math.sin(low) - 0.10, 0.16, 1.3499999999999999, 1.6199999999999999,
            LONGITUDES, 0.0, PANEL);
        rig.pop();

        // Floor spokes.
        for (int spoke = 0; spoke < 6; ++spoke)
        {
            rig.push();
            rig.rotateY(spoke * TAU / 6.0);
            rig.box(1.1, floor - 0.10, -0.06, rim - 0.2, floor, 0.06, PANEL);
            rig.pop();
        }

        // Four consoles around the floor.
        for (int desk = 0; desk < 4; ++desk)
        {
            // For example, the desks sit at 0.62, 0.873, 1.126 and 1.379 times pi.
            double brg = Math.PI * (0.62 + desk * 0.253);
            rig.push();
            rig.rotateY(brg);
            rig.translate(2.6, -37.43, 0.0);
            rig.push();
            rig.rotateZ(2.07);
            rig.box(-0.05, -0.30, -0.65, 0.80, -0.08, 0.65, DARK);
            rig.box(-0.10, -0.08, -0.60, 0.85, 0.02, 0.60, BLACK);
            rig.glowBox(0.05, 0.025, -0.50, 0.75, 0.035, 0.50, 0x23506A, 0.60f);

            // One status lamp and charge bar per weapon.
            for (int i = 0; i < poses.length; ++i)
            {
                int color = DestroyerBatteryModel.statusColor(poses[i]);
                // Lamps step 0.21 from -0.42, so weapon 0 starts at -0.42 and weapon 2 at 0.0. A
                // charge of 0 gives a bar 0.12 long, and a charge of 1 gives 0.48.
                double z = -0.42 + i * 0.21;
                rig.glowBox(0.10, 0.04, z, 0.22, 0.05, z + 0.14, color, 0.95f);
                double bar = 0.12 + 0.36 * poses[i].charge;
                rig.glowBox(0.28, 0.04, z + 0.03, 0.28 + bar, 0.05,
                    z + 0.11, 0x7FE6FF, 0.70f);
            }
            // Each desk's sweep line crosses its screen once every 1 / 0.07, about 14.3 age units,
            // offset by a quarter cycle per desk.
            double sweep = (age * 0.07 + desk * 0.25) % 1.0;
            rig.glowBox(0.05 + 0.65 * sweep, 0.04, -0.50,
                0.09 + 0.65 * sweep, 0.052, 0.50, 0x9BF6FF, 0.55f);
            rig.pop();
            rig.pop();
        }

        // Faint glowing ring.
        rig.push();
        rig.rotateZ(Math.PI / 2.0);
        rig.glowRing(-36.76, 0.04, 1.20, 1.50, LONGITUDES, 0.0,
            0xD6F6FF, 0.16f);
        rig.pop();
    }

    /**
     * Builds the dome from the bottom pole up to the ribs' top angle in 9 latitude bands of 24
     * quads each. Blending is on and depth writes are off, so the glass tints what lies behind it
     * without writing depth. inside lowers alpha from 0.30 to 0.08.
     */
    private static void glass(boolean inside)
    {
        GravitonLanceModel.state(false);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDepthMask(false);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        double top = Math.asin(0.34782608695652206);
        float alpha = inside ? 0.08f : 0.30f;
        for (int lat = 0; lat < LATITUDES; ++lat)
        {
            double a0 = -Math.PI / 2.0 + (top + Math.PI / 2.0) * lat / LATITUDES;
            double a1 = -Math.PI / 2.0 + (top + Math.PI / 2.0) * (lat + 1) / LATITUDES;
            for (int lon = 0; lon < LONGITUDES; ++lon)
            {
                double b0 = lon * TAU / LONGITUDES;
                double b1 = (lon + 1) * TAU / LONGITUDES;
                vertex(b, a0, b0, alpha);
                vertex(b, a0, b1, alpha);
                vertex(b, a1, b1, alpha);
                vertex(b, a1, b0, alpha);
            }
        }
        Tessellator.func_178181_a().func_78381_a();
    }

    private static void vertex(BufferBuilder b, double latitude, double longitude,
        float alpha)
    {
        double r = Math.cos(latitude) * BroadsideBatteries.GONDOLA_RADIUS;
        // Alpha scales from 0.7 times at the pole to 1.3 times at the equator; from outside, for
        // example, that is 0.21 at the bottom pole and 0.39 at the equator.
        float rim = (float)(alpha * (0.70 + 0.60 * Math.cos(latitude)));
        EffectMesh.vertex(b, BroadsideBatteries.GONDOLA_X + Math.cos(longitude) * r,
            CENTRE_Y + Math.sin(latitude) * BroadsideBatteries.GONDOLA_RADIUS, -Math.sin(longitude) * r,
            GLASS, rim);
    }
}
