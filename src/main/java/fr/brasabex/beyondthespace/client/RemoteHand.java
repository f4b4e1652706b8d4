package fr.brasabex.beyondthespace.client;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/**
 * The hand holding the remote, in remote model units: the palm along the edge on the thumb's
 * side, four fingers wrapped across the back and the thumb reaching over the face to its tip.
 */
final class RemoteHand {

    static final int SKIN = 0xD6A07C;

    private RemoteHand(){
    }

    /** n is the number of sides of the round finger, thumb and wrist segments. */
    static void draw(EntityPlayerSP player, RemoteThumb thumb, int n){
        boolean wasLighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean wasCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179090_x();
        try {
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            build(new RigMesh(buffer, false, RemoteModel.LIGHT), thumb, n);
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            GlStateManager.func_179098_w();
            if(wasCull) GlStateManager.func_179089_o();
            if(wasLighting) GlStateManager.func_179145_e();
        }
    }

    private static void build(RigMesh m, RemoteThumb thumb, int n){
        int s = thumb.side;
        // Palm against the edge and the back on the thumb's side, and the wrist below it.
        m.box(Math.min(s * 2.2, s * 4.6), -7.4, -2.5, Math.max(s * 2.2, s * 4.6), -0.6, 0.4, SKIN);
        segment(m, p(s * 3.4, -7.0, -1.0), p(s * 5.0, -14.0, -3.5), 1.6, 1.8, n);

        // Fingers under the back (z -1.25), their tips curled up the far edge.
        for(int f = 0; f < 4; f++){
            double y = -1.5 - f * 1.6, r = f == 3 ? 0.6 : 0.7;
            double[] bend = p(-s * 3.0, y, -1.25 - r);
            segment(m, p(s * 3.0, y, -1.25 - r), bend, r, r, n);
            segment(m, bend, p(-s * 3.9, y, -0.2), r, r * 0.85, n);
        }

        // Thumb: from the ball of the palm over the edge, bent at the knuckle, its pad on the tip.
        double r = 0.7;
        double[] tip = thumb.tip();
        tip[2] += r;
        double[] base = p(s * 3.9, -2.2, 0.2);
        double[] knuckle = new double[3];
        for(int i = 0; i < 3; i++) knuckle[i] = base[i] + (tip[i] - base[i]) * 0.45;
        knuckle[2] += 0.8;
        segment(m, p(s * 3.6, -6.0, -0.6), base, 1.2, 0.95, n);
        segment(m, base, knuckle, 0.95, 0.85, n);
        segment(m, knuckle, tip, 0.85, r, n);
    }

    /** A round tapered segment from a to b: the prism's local x turned onto a to b. */
    private static void segment(RigMesh m, double[] a, double[] b, double r0, double r1, int n){
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double flat = Math.hypot(dx, dy);
        m.push();
        m.translate(a[0], a[1], a[2]);
        m.rotateZ(Math.atan2(dy, dx));
        m.rotateY(-Math.atan2(dz, flat));
        m.prism(0, Math.hypot(flat, dz), r0, r1, n, 0, SKIN, true);
        m.pop();
    }

    private static double[] p(double x, double y, double z){
        return new double[]{x, y, z};
    }
}
