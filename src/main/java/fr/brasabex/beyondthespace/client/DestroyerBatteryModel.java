/*
 * Builds the destroyer's broadside battery meshes from per-battery Pose values and draws them
 * through RigMesh. draw walks every battery, moves to its mount point and calls battery, which
 * lays down the fixed base ring and then turns by the pose yaw to add the house and the cradle.
 * The cradle tilts by the pose pitch and places two barrels, each slid back by its own recoil
 * value. Pose status picks glow colors through statusColor, while charge, heat and flash set glow
 * strength. Callers keep one Pose per battery, as rest creates, and fill it before each draw.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.BroadsideBatteries;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** Destroyer broadside battery mesh and animation poses. */
final class DestroyerBatteryModel
{
    /**
     * Status codes stored in Pose.status; statusColor turns each into a glow color, and any other
     * value is drawn like IDLE.
     */
    static final int IDLE       = 0;
    static final int READY      = 1;
    static final int LAYING     = 2;
    static final int RELOAD     = 3;
    static final int NO_ARC     = 4;

    /**
     * Colors are packed 0xRRGGBB; the glow colors below are package-visible, while the plain hull
     * shades are private.
     */
    private static final int HULL   = 0x5B636D;
    private static final int DARK   = 0x2A3038;
    private static final int PANEL  = 0x7E8893;
    private static final int PALE   = 0xAAB4BF;
    private static final int YELLOW = 0xC9AE45;
    private static final int BLACK  = 0x15181D;
    static final int CYAN   = 0x7FE6FF;
    static final int AMBER  = 0xFFB45A;
    static final int RED    = 0xFF4A3A;
    static final int GREEN  = 0x7DFF9C;
    static final int HEAT   = 0xFF7A30;
    static final int WHITE  = 0xEAF8FF;

    /**
     * Animation state for one battery. The three arrays hold one value per barrel, indexed 0 and 1
     * as cradle passes them; charge starts full at 1.0 and pitch at the rest pitch.
     */
    static final class Pose
    {
        double yaw;
        double pitch = BroadsideBatteries.REST_PITCH;
        final double[] recoil = new double[2];
        final double[] heat   = new double[2];
        final double[] flash  = new double[2];
        double charge = 1.0D;
        int status = IDLE;
        double age;
    }

    private DestroyerBatteryModel() {}

    /**
     * Returns COUNT fresh poses at their defaults, one per mount, in the same index order draw
     * uses for each battery.
     */
    static Pose[] rest()
    {
        Pose[] poses = new Pose[BroadsideBatteries.COUNT];
        for (int i = 0; i < poses.length; i++) poses[i] = new Pose();
        return poses;
    }

    static int statusColor(Pose pose)
    {
        switch (pose.status)
        {
            case READY:  return GREEN;
            // Blinks every two units of age: age 0 to 1.99 gives AMBER, 2 to 3.99 gives WHITE,
            // then it repeats.
            case LAYING: return (int) (pose.age * 0.5D) % 2 == 0 ? AMBER : WHITE;
            case RELOAD: return AMBER;
            case NO_ARC: return RED;
            case IDLE:
            default:     return CYAN;
        }
    }

    /**
     * poses must hold at least COUNT entries. With emissive false both passes run, 0 then 1; with
     * emissive true only pass 1 runs. Each pass fills the shared tessellator buffer with quads for
     * every battery and draws it once at its end.
     */
    static void draw(Pose[] poses, boolean emissive)
    {
        // The active texture unit and all GL attributes are saved here and restored in the finally
        // block, so state set during the passes does not leak even if drawing throws.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try
        {
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            for (int pass = emissive ? 1 : 0; pass < 2; pass++)
            {
                GravitonLanceModel.state(pass == 1);
                buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
                RigMesh rig = new RigMesh(buffer, pass == 1);
                for (int i = 0; i < BroadsideBatteries.COUNT; i++)
                {
                    rig.push();
                    rig.translate(BroadsideBatteries.MOUNT_X[i], BroadsideBatteries.RING_Y[i], BroadsideBatteries.MOUNT_Z[i]);
                    // hullDrop is the hull height less the ring height at this mount, the distance
                    // the base parts reach down.
                    battery(rig, poses[i], BroadsideBatteries.HULL_Y[i] - BroadsideBatteries.RING_Y[i]);
                    rig.pop();
                }
                Tessellator.func_178181_a().func_78381_a();
            }
        }
        finally
        {
            GL11.glPopAttrib();
            GL13.glActiveTexture(activeTexture);
        }
    }

    /**
     * Parts built before the first pop stay fixed to the mount; only those after rotateY(pose.yaw)
     * turn with the battery. The status color is worked out once and reused by house.
     */
    private static void battery(RigMesh rig, Pose pose, double hullDrop)
    {
        int status = statusColor(pose);
        rig.push();
        rig.rotateZ(Math.PI / 2.0D);
        rig.prism(0, hullDrop + 0.8D, 6.2D, 7.3D, 12, 0, DARK, true);
        rig.ring(hullDrop - 0.7D, 0.7D, 6.9D, 8.3D, 12, 0, PANEL);
        rig.notchedRing(0.2D, 0.55D, 6.15D, 6.6D, 24, 0, YELLOW, BLACK);
        rig.glowRing(0.95D, 0.22D, 6.2D, 6.38D, 24, 0, status, 0.85F);
        // Ribs appear only when the drop exceeds 8; six sit at 30, 90, 150, 210, 270 and 330
        // degrees, each running from 1.4 to hullDrop minus 0.9, so a drop of 10 reaches 9.1.
        if (hullDrop > 8.0D)
        {
            for (int rib = 0; rib < 6; rib++)
            {
                rig.push();
                rig.rotateX(rib * Math.PI / 3.0D + Math.PI / 6.0D);
                rig.box(1.4D, -0.45D, 6.15D, hullDrop - 0.9D, 0.45D, 6.75D, HULL);
                rig.glowBox(1.8D, -0.12D, 6.74D, hullDrop - 1.4D, 0.12D, 6.8D, CYAN, 0.45F);
                rig.pop();
            }
        }
        rig.pop();

        rig.push();
        rig.rotateY(pose.yaw);
        rig.push();
        rig.rotateZ(Math.PI / 2.0D);
        rig.notchedRing(-0.75D, 0.75D, 5.3D, 6.5D, 24, 0, BLACK, PALE);
        rig.pop();

        house(rig, pose, status);
        cradle(rig, pose);
        rig.pop();
    }

    private static void house(RigMesh rig, Pose pose, int status)
    {
        rig.box(-8.5D, -7.6D, -6.0D, 2.5D, -0.75D, 6.0D, HULL);
        rig.box(-7.6D, -8.5D, -5.2D, 1.4D, -7.6D, 5.2D, PANEL);
        rig.box(-6.4D, -8.75D, -2.0D, -3.2D, -8.5D, 2.0D, DARK);
        rig.box(-12.0D, -6.8D, -4.8D, -8.5D, -1.5D, 4.8D, DARK);
        // Vent glow grows as charge drops: charge 1.0 gives 0, 0.5 gives 0.45 and 0 gives 0.9. The
        // four vents step 1.15 apart, the first spanning -6.1 to -5.65.
        float vents = (float) ((1.0D - pose.charge) * 0.9D);
        for (int vent = 0; vent < 4; vent++)
            rig.glowBox(-12.06D, -6.1D + vent * 1.15D, -3.8D, -11.98D, -5.65D + vent * 1.15D, 3.8D, AMBER, vents);
        rig.glowBox(-11.0D, -6.86D, -0.9D, -9.0D, -6.8D, 0.9D, status, 0.95F);

        // side -1 and +1 mirror each part across z = 0. zMin and zMax keep the lower z first
        // on both sides: near 6.0 and far 6.45 give -6.45..-6.0 and 6.0..6.45.
        for (int side = -1; side <= 1; side += 2)
        {
            rig.box(-8.2D, -7.3D, zMin(side, 6.0D, 6.45D), 2.2D, -1.1D, zMax(side, 6.0D, 6.45D), PANEL);
            rig.box(-8.25D, -4.4D, zMin(side, 6.45D, 6.52D), 2.25D, -3.9D, zMax(side, 6.45D, 6.52D), YELLOW);
            rig.box(1.0D, -9.6D, zMin(side, 4.7D, 6.0D), 6.6D, -2.2D, zMax(side, 4.7D, 6.0D), HULL);
            rig.box(1.3D, -9.8D, zMin(side, 5.0D, 5.7D), 6.3D, -9.6D, zMax(side, 5.0D, 5.7D), YELLOW);
            rig.box(-3.2D, -5.4D, zMin(side, 6.5D, 8.4D), 0.8D, -3.2D, zMax(side, 6.5D, 8.4D), DARK);
            rig.box(-3.0D, -3.2D, zMin(side, 6.8D, 8.1D), 0.2D, -2.9D, zMax(side, 6.8D, 8.1D), PANEL);
            // Side lenses are red when out of arc, full-strength white while laying, and cyan at
            // 0.7 otherwise.
            int lens = pose.status == NO_ARC ? RED : pose.status == LAYING ? WHITE : CYAN;
            rig.glowBox(0.8D, -4.9D, zMin(side, 7.0D, 7.9D), 0.92D, -3.7D,
                zMax(side, 7.0D, 7.9D), lens, pose.status == LAYING ? 1.0F : 0.7F);
        }

        rig.push();
        rig.translate(-4.6D, -8.5D, 0.0D);
        rig.rotateZ(-Math.PI / 2.0D);
        rig.prism(0.0D, 0.9D, 1.3D, 0.85D, 8, Math.PI / 8.0D, PALE, true);
        rig.glowPrism(0.9D, 0.95D, 0.6D, 0.6D, 8, Math.PI / 8.0D, status, 0.8F);
        rig.pop();
    }

    /**
     * Moves to the trunnion and tilts by pose.pitch, so the cradle and both barrels elevate
     * together; barrel 0 sits at minus BARREL_SPACING on z and barrel 1 at plus.
     */
    private static void cradle(RigMesh rig, Pose pose)
    {
        rig.push();
        rig.translate(BroadsideBatteries.TRUNNION_FORWARD, -BroadsideBatteries.TRUNNION_DROP, 0.0D);
        rig.rotateZ(pose.pitch);
        rig.push();
        rig.rotateY(Math.PI / 2.0D);
        rig.prism(-4.6D, 4.6D, 3.0D, 3.0D, 12, 0.0D, HULL, true);
        rig.ring(-4.75D, 0.35D, 2.0D, 3.15D, 12, 0.0D, PANEL);
        rig.ring(4.4D,   0.35D, 2.0D, 3.15D, 12, 0.0D, PANEL);
        rig.pop();
        rig.box(1.8D, -2.5D, -4.5D, 3.7D, 2.5D, 4.5D, DARK);
        rig.box(2.0D,  2.5D, -4.2D, 3.5D, 2.75D, 4.2D, YELLOW);
        for (int barrel = 0; barrel < 2; barrel++)
        {
            rig.push();
            rig.translate(0.0D, 0.0D, (barrel == 0 ? -1 : 1) * BroadsideBatteries.BARREL_SPACING);
            barrel(rig, pose, barrel);
            rig.pop();
        }
        rig.pop();
    }

    /**
     * The outer jacket and collar are drawn before the recoil shift and stay put; everything from
     * the breech box to the muzzle glow moves back by recoil[index] along x.
     */
    private static void barrel(RigMesh rig, Pose pose, int index)
    {
        float flash = (float) pose.flash[index];
        float heat = (float) pose.heat[index];
        float charge = (float) pose.charge;
        rig.prism(3.6D, 8.6D, 1.58D, 1.46D, 10, 0.0D, HULL, true);
        rig.ring(8.6D, 0.45D, 1.0D, 1.62D, 10, 0.0D, PANEL);
        rig.push();
        rig.translate(-pose.recoil[index], 0.0D, 0.0D);
        rig.box(-4.2D, -1.4D, -1.4D, -1.0D, 1.4D, 1.4D, DARK);
        rig.prism(3.0D, 21.0D, 1.08D, 0.88D, 10, 0.0D, PALE, false);
        // The coil mix weight is the larger of flash and charge times 0.35, so full charge with no
        // flash gives 0.35; ring alpha is 0.25 plus 0.65 times the larger of flash and charge,
        // which is 0.9 at full charge.
        int coil = RigMesh.mix(CYAN, WHITE, Math.max(flash, charge * 0.35D));
        for (int ringIndex = 0; ringIndex < 5; ringIndex++)
        {
            // Five coil rings at x 9.6, 11.75, 13.9, 16.05 and 18.2, each notch pattern turned 0.3
            // further than the last.
            double x = 9.6D + ringIndex * 2.15D;
            rig.notchedRing(x, 0.7D, 0.95D, 1.32D, 12, ringIndex * 0.3D, DARK, PANEL);
            rig.glowRing(x + 0.15D, 0.4D, 1.32D, 1.4D, 12, 0.0D, coil, 0.25F + 0.65F * Math.max(flash, charge));
        }
        rig.box(20.6D, -1.36D, -1.36D, 22.5D, 1.36D, 1.36D, DARK);
        // Three muzzle slots at x 20.85, 21.4 and 21.95, glowing at the larger of flash and half
        // the heat.
        for (int slot = 0; slot < 3; slot++)
        {
            double x = 20.85D + slot * 0.55D;
            rig.glowBox(x, -1.4D, -0.5D, x + 0.3D, 1.4D, 0.5D,
                RigMesh.mix(HEAT, WHITE, flash), Math.max(flash, heat * 0.5F));
        }
        rig.glowRing(22.45D, 0.1D, 0.45D, 1.12D, 10, 0.0D, RigMesh.mix(CYAN, WHITE, flash), 0.35F + 0.65F * flash);
        // The heat sleeve is skipped at heat 0.02 or below and otherwise drawn at three quarters
        // of the heat.
        if (heat > 0.02F) rig.glowPrism(13.5D, 21.0D, 0.98D, 0.91D, 10, 0.0D, HEAT, heat * 0.75F);
        rig.pop();
    }

    /**
     * Returns the smaller z bound for the given side. zMax returns the larger one.
     */
    private static double zMin(int side, double near, double far)       { return side < 0 ? -far : near; }
    private static double zMax(int side, double near, double far)  { return side < 0 ? -near : far; }
}
