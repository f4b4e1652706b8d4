package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackId;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/**
 * Geometry and drawing of the Beyond The Space controller: an octagonal shell, a glass
 * faceplate carrying the screen, the keys of {@link RemoteKey} and a nose emitter.
 */
final class RemoteModel
{
    /**
     * Per-frame drawing state passed to draw(). depress and flash are sized to RemoteKey.KEYS and
     * read through key.ordinal(), so every key must be in KEYS for its slot to exist.
     */
    static final class Look
    {
        /** Attack selected on the screen; picks the family colour. */
        AttackId selected = AttackId.RAILGUN;
        /** Per-key press depth 0..1, indexed by ordinal. */
        float[] depress = new float[RemoteKey.KEYS.length];
        /** Per-key flash 0..1, indexed by ordinal. */
        float[] flash = new float[RemoteKey.KEYS.length];
        /** Focused key, lit with a pulsing halo. */
        RemoteKey focus;
        /** Elapsed time driving the idle animation. */
        double age;
        /** 0..1 amplitude of the emitter charge glow. */
        float emitter;
        /** When true, font labels replace the drawn glyphs and screen strips. */
        boolean labels;
    }

    // Palette.
    static final int SHELL = 0xE4E9EF;
    static final int GRAPHITE = 0x343B46;
    static final int GLASS = 0x151C26;
    static final int BEZEL = 0x0B1016;
    static final int METAL = 0x8E99A8;
    static final int LINK = 0x9CE8C3;
    static final int SCREEN = 0x071422;
    static final int WHITE = 0xEEF8FF;

    /**
     * Light vector handed to every RigMesh built in draw().
     */
    static final double[] LIGHT =
    {
        0.33D, 0.52D, 0.80D
    };

    // Faceplate rectangle in model x/y.
    static final double FACE_TOP = 8.35D;
    static final double FACE_BOTTOM = -8.3D;
    static final double FACE_HALF = 2.68D;
    private static final double SCREEN_LEFT = -2.4D;
    private static final double SCREEN_RIGHT = 2.4D;
    private static final double SCREEN_BOTTOM = 5.6D;
    private static final double SCREEN_TOP = 7.75D;

    /** Fuselage cross sections along y: {y, half-width, face z, back z, bevel}. Z is up. */
    private static final double[][] SECTIONS =
    {
        { -9.30D, 2.50D, 0.72D, -0.82D, 0.50D },
        { -8.80D, 3.30D, 1.05D, -1.12D, 0.60D },
        { -4.60D, 3.42D, 1.05D, -1.25D, 0.70D },
        {  1.50D, 3.32D, 1.05D, -1.12D, 0.62D },
        {  7.90D, 3.45D, 1.05D, -1.05D, 0.60D },
        {  8.85D, 3.20D, 0.90D, -0.92D, 0.56D },
        {  9.30D, 2.55D, 0.55D, -0.62D, 0.42D }
    };

    private RemoteModel()
    {
    }

    /**
     * Draws the whole controller in the current projection space.
     */
    static void draw(Look look)
    {
        // Capture the outer GL toggles so they can be restored on exit.
        boolean wasLighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean wasCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean wasBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        // Pass 2 overwrites the lightmap coordinates with 240/240. These saved values are put back
        // in the finally block.
        float lastX = OpenGlHelper.lastBrightnessX;
        float lastY = OpenGlHelper.lastBrightnessY;

        // Lighting and culling go off here. The finally block turns each back on only if it was on
        // when draw() began.
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();

        // The geometry passes use untextured vertex colour. Texturing comes back on before the
        // labels.
        GlStateManager.func_179090_x();

        try
        {
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();

            // Pass 1 — shaded geometry, opaque.
            buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            // The same build() feeds passes 1 and 2. Only the RigMesh flag differs, and that flag
            // is what splits shaded quads from glow quads.
            build(new RigMesh(buffer, false, LIGHT), look);
            Tessellator.func_178181_a().func_78381_a();

            // Pass 2 — unlit glow geometry at forced full brightness, alpha blended.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240.0F, 240.0F);

            GlStateManager.func_179147_l();
            GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);

            buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            build(new RigMesh(buffer, true, LIGHT), look);
            Tessellator.func_178181_a().func_78381_a();

            // Pass 3 — soft light haloes, additive, no depth write.
            GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

            // Depth writes stay off while the additive haloes and beam are drawn, so overlapping
            // ones add up instead of clipping each other.
            GlStateManager.func_179132_a(false);

            buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            halos(new RigMesh(buffer, true, LIGHT), look);
            Tessellator.func_178181_a().func_78381_a();
            GlStateManager.func_179132_a(true);

            // Back to the normal blend function for the labels.
            GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);

            // The font needs texturing, so it is turned back on before labels().
            GlStateManager.func_179098_w();

            if (look.labels)
            {
                labels(look);
            }
        }
        finally
        {
            // Depth writes, texturing and a white colour are set unconditionally, so after draw()
            // they are on whatever the caller had.
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, lastX, lastY);

            // Restore each GL toggle to the state it had before draw().
            if (!wasBlend)
            {
                GlStateManager.func_179084_k();
            }
            if (wasCull)
            {
                GlStateManager.func_179089_o();
            }
            if (wasLighting)
            {
                GlStateManager.func_179145_e();
            }
        }
    }

    /** Half-width of the fuselage outline at {@code y}, interpolated linearly between sections. */
    static double halfWidth(double y)
    {
        // Sections must be sorted by strictly increasing y. The first pair whose upper y reaches y
        // is interpolated. Example: y = -6.7 lies between -8.8 (3.30) and -4.6 (3.42), so t = 2.1
        // / 4.2 = 0.5 and the result is 3.36.
        for (int i = 0; i + 1 < SECTIONS.length; i++)
        {
            double[] a = SECTIONS[i];
            double[] b = SECTIONS[i + 1];

            if (y <= b[0])
            {
                // Math.max clamps t at 0, so any y below the first section returns that section's
                // 2.50.
                return a[1] + (b[1] - a[1]) * Math.max(0.0D, (y - a[0]) / (b[0] - a[0]));
            }
        }

        // Past the last section the nose width 2.55 is held.
        return SECTIONS[SECTIONS.length - 1][1];
    }

    static int accent(AttackId attack)
    {
        // The family ordinal selects the attack-row colour, so family order must match the rows
        // RemoteKey.attack takes.
        return RemoteKey.attack(attack.getFamily().ordinal()).color;
    }

    /* ===================== full assembly ===================== */

    private static void build(RigMesh m, Look look)
    {
        int accent = accent(look.selected);

        shell(m, accent);
        faceplate(m, look, accent);
        for (RemoteKey key : RemoteKey.KEYS)
        {
            key(m, key, look);
        }
        emitter(m, look, accent);
    }

    /* ===================== shell ===================== */

    private static void shell(RigMesh m, int accent)
    {
        // Longitudinal slab between consecutive sections; each face's normal points out from
        // the section's mid-depth.
        for (int s = 0; s + 1 < SECTIONS.length; s++)
        {
            double[][] lo = octagon(SECTIONS[s]);
            double[][] hi = octagon(SECTIONS[s + 1]);
            // Normals run from (0, midZ) to each edge midpoint and are left unnormalised. Example:
            // the top edge k = 7 on the first section has midpoint x 0 and z 0.72, and midZ = -0.05,
            // giving normal (0, 0, 0.77).
            double midZ = (SECTIONS[s][2] + SECTIONS[s][3]) / 2.0D;

            for (int k = 0; k < 8; k++)
            {
                int j = (k + 1) % 8;
                double normX = (lo[k][0] + lo[j][0]) / 2.0D;
                double normZ = (lo[k][2] + lo[j][2]) / 2.0D - midZ;
                // Edges 2, 3 and 4 run from the lower right side across the back to the lower left
                // side, which is the -Z keel.
                int colour = (k >= 2 && k <= 4) ? GRAPHITE : SHELL; // graphite spine along the keel

                m.quad(lo[k], lo[j], hi[j], hi[k], normX, 0.0D, normZ, colour);
            }
        }

        // Caps closing both ends of the fuselage.
        cap(m, SECTIONS[0], -1);
        // direction -1 faces -Y at the tail; +1 faces +Y at the nose.
        cap(m, SECTIONS[SECTIONS.length - 1], 1);

        // Accent light strips along both flanks.
        double[] ears =
        {
            -7.80D, -4.60D, 1.50D, 7.40D
        };
        for (int side = -1; side <= 1; side += 2)
        {
            for (int i = 0; i + 1 < ears.length; i++)
            {
                // Following halfWidth makes each strip track the taper between breakpoints. The
                // extra 0.015 lifts it off the shell surface so the two do not share a plane.
                double x0 = side * (halfWidth(ears[i]) + 0.015D);
                double x1 = side * (halfWidth(ears[i + 1]) + 0.015D);
                m.glowQuad(new double[] { x0, ears[i], -0.13D }, new double[] { x0, ears[i], 0.13D }, new double[] { x1, ears[i + 1], 0.13D }, new double[] { x1, ears[i + 1], -0.13D }, accent, 0.8F);
            }
        }

        // Two dark bands across the back.
        m.box(-2.2D, -7.6D, -1.32D, 2.2D, -7.45D, -1.00D, BEZEL);
        m.box(-2.2D, 6.4D, -1.20D, 2.2D, 6.55D, -0.90D, BEZEL);
    }

    /** Octagonal end cap at {@code s[0]}, built as a fan from the section centre. */
    private static void cap(RigMesh m, double[] s, int direction)
    {
        double[][] v = octagon(s);
        double[] apex = { 0.0D, s[0], (s[2] + s[3]) / 2.0D };

        for (int k = 0; k < 8; k++)
        {
            // Each fan triangle is sent as a quad with its last vertex repeated, because the
            // buffer is in GL_QUADS mode.
            m.quad(apex, v[k], v[(k + 1) % 8], v[(k + 1) % 8], 0.0D, direction, 0.0D, GRAPHITE);
        }
    }

    private static double[][] octagon(double[] s)
    {
        // Vertex order runs around the outline from the right face edge, and shell() relies on it
        // for the keel indices 2 to 4. The chamfer c must stay below w and below half of (face z -
        // back z), or the outline folds over itself.
        double y = s[0];
        double w = s[1];
        double f = s[2];
        double b = s[3];
        double c = s[4];

        // Section outline with the face at +Z and the back at -Z, corners chamfered by c.
        return new double[][]
        {
            { w - c, y, f },   // right face edge
            { w, y, f - c },   // right side, upper
            { w, y, b + c },   // right side, lower
            { w - c, y, b },   // right back edge
            { -(w - c), y, b },// left back edge
            { -w, y, b + c },  // left side, lower
            { -w, y, f - c },  // left side, upper
            { -(w - c), y, f } // left face edge
        };
    }

    /* ===================== faceplate: icons + inlaid screen ===================== */

    private static void faceplate(RigMesh m, Look look, int accent)
    {
        // 1.12 sits above the sections' face z of 1.05, so the faceplate stands proud of the
        // shell.
        double fz = RemoteKey.FACE; // model-Z of the face outer surface

        // Metal rim and glass faceplate.
        m.box(-FACE_HALF - 0.10D, -8.4D, 0.85D, FACE_HALF + 0.10D, 8.45D, fz - 0.04D, METAL);
        m.box(-FACE_HALF, FACE_BOTTOM, 0.9D, FACE_HALF, FACE_TOP, fz, GLASS);

        // Screen bezel.
        m.box(-2.54D, 5.46D, fz - 0.02D, 2.54D, 7.89D, fz + 0.03D, BEZEL);

        // Screen face.
        m.glowQuad(p(SCREEN_LEFT, SCREEN_BOTTOM, fz + 0.06D), p(SCREEN_RIGHT, SCREEN_BOTTOM, fz + 0.06D), p(SCREEN_RIGHT, SCREEN_TOP, fz + 0.06D), p(SCREEN_LEFT, SCREEN_TOP, fz + 0.06D), SCREEN, 1.0F);

        // Screen overlay, drawn just proud of the panel. With labels on, the strips are skipped
        // here and labels() draws font text on top instead.
        double g = fz + 0.09D;
        int fam = look.selected.getFamily().ordinal();

        // Overlay strips sit at fz + 0.09. That is 0.03 above the screen face and 0.06 above the
        // bezel top, so no two layers share a plane.
        if (!look.labels)
        {
            glowRect(m, -2.15D, 7.20D, -0.50D, 7.45D, g, accent, 1.0F); // id strip

            glowRect(m, -2.15D, 6.55D, 0.7000000000000002D, 6.80D, g, WHITE, 0.75F); // name strip
        }

        // Family selector row sits under the name strip.
        for (int i = 0; i < 5; i++)
        {
            // Five cells 0.60 apart and 0.48 wide, so the last spans 0.25 to 0.73. Index i both
            // picks the colour and is compared with the family ordinal.
            double x0 = -2.15D + i * 0.60D;
            glowRect(m, x0, 5.85D, x0 + 0.48D, 6.08D, g, RemoteKey.attack(i).color, i == fam ? 1.0F : 0.25F);
        }

        // Signal bars; the last one blinks.
        float blink = (float) (0.55D + 0.45D * Math.sin(look.age * 3.2D));
        // blink swings from 0.10 to 1.00 (0.55 ± 0.45). The status lamp reuses it, so the two
        // pulse together.
        for (int i = 0; i < 4; i++)
        {
            double x0 = 1.15D + i * 0.28D;
            // Bars rise 0.12, 0.24, 0.36 and 0.48 from the same 5.85 baseline. The last bar ends
            // at x 2.17, inside SCREEN_RIGHT.
            double hgt = 0.12D * (i + 1);
            glowRect(m, x0, 5.85D, x0 + 0.18D, 5.85D + hgt, g, LINK, i == 3 ? blink : 0.9F);
        }

        // Scanning line, purely decorative motion.
        double sweep = SCREEN_BOTTOM + ((look.age * 0.45D) % 1.0D) * 2.0500000000000003D;
        // The sweep repeats every 1 / 0.45 ≈ 2.22 time units. Its span 2.05 is the screen height
        // 2.15 less the line's 0.10, so at its highest the line top meets SCREEN_TOP (7.75). The z
        // of g - 0.01 keeps it under the other strips.
        glowRect(m, SCREEN_LEFT, sweep, SCREEN_RIGHT, sweep + 0.10D, g - 0.01D, accent, 0.12F);

        // Round dial plate with a metal ring in the middle of the face.
        m.push();
        m.translate(RemoteKey.PAD_X, RemoteKey.PAD_Y, 0.0D);
        m.rotateY(-Math.PI / 2.0D);
        m.prism(fz - 0.03D, fz + 0.05D, RemoteKey.PAD_RADIUS, RemoteKey.PAD_RADIUS, 24, 0.0D, 0x1C232D, true);
        m.ring(fz, 0.08D, 1.77D, 1.9000000000000001D, 24, 0.0D, METAL);
        m.pop();

        // Status lamp in the top right corner.
        m.glowBox(1.95D, 7.98D, fz - 0.02D, 2.3D, 8.2D, fz + 0.08D, LINK, blink);

        // Three ribbon strips.
        for (int i = 0; i < 3; i++)
        {
            m.box(-1.15D, -5.95D - i * 0.42D, fz - 0.03D, 1.15D, -5.77D - i * 0.42D, fz + 0.02D, BEZEL);
        }

        // Accent trim line near the bottom of the face.
        glowRect(m, -1.6D, -7.7D, 1.6D, -7.56D, fz + 0.01D, accent, 0.65F);
    }

    /* ===================== fuselage keys ===================== */

    private static void key(RigMesh m, RemoteKey key, Look look)
    {
        int i = key.ordinal();
        double fz = RemoteKey.FACE;
        // Every layer of the key stacks from this press-dependent top, so markings and haloes sink
        // with the cap.
        double top = key.top(look.depress[i]);
        double x = key.x;
        double y = key.y;
        double hw = key.halfWidth;
        double hh = key.halfHeight;
        // All attack keys in the selected family's row count as selected together.
        boolean selected = key.isAttack() && key.row() == look.selected.getFamily().ordinal();
        float flash = look.flash[i];

        // FIRE key: guard cheeks standing up on either side of it.
        if (key == RemoteKey.FIRE)
        {
            // Cheek x is fixed at ±2.25 to 2.55, independent of key.x.
            m.box(-2.55D, y - 0.32D, fz - 0.02D, -2.25D, y + 0.32D, fz + 0.62D, GRAPHITE);
            m.box(2.25D, y - 0.32D, fz - 0.02D, 2.55D, y + 0.32D, fz + 0.62D, GRAPHITE);
        }

        if (key.round())
        {
            // Small knob sitting proud on the face: dark ring + lit cap.
            m.push();
            m.translate(x, y, 0.0D);
            m.rotateY(-Math.PI / 2.0D);

            m.prism(fz - 0.04D, fz + 0.04D, hw + 0.16D, hw + 0.16D, 16, 0.0D, BEZEL, true);
            m.prism(fz, top - 0.07D, hw, hw, 16, 0.0D, key.color, true);
            m.prism(top - 0.07D, top, hw, hw - 0.10D, 16, 0.0D, RigMesh.mix(key.color, WHITE, 0.18D), true);
            m.pop();

            m.glowBox(x - 0.16D, y - 0.16D, top - 0.01D, x + 0.16D, y + 0.16D, top + 0.02D, 0x9BEFFF, 0.45F + 0.55F * flash);

            // Round keys stop here and get no marking band, glyph or arrow.
            return;
        }

        // Recessed well, then the (possibly depressed) key cap: a dark frame, the cap body and a
        // lighter flat top.
        m.box(x - hw - 0.14D, y - hh - 0.14D, fz - 0.04D, x + hw + 0.14D, y + hh + 0.14D, fz + 0.04D, BEZEL);

        int base = capColor(key, selected);
        m.box(x - hw, y - hh, fz, x + hw, y + hh, top - 0.08D, base);

        m.box(x - hw + 0.10D, y - hh + 0.10D, top - 0.08D, x + hw - 0.10D, y + hh - 0.10D, top, RigMesh.mix(base, WHITE, 0.14D));

        // Lit marking band and its glyph, just above the cap top.
        double mz = top + 0.03D;

        if (key.isAttack())
        {
            // Alpha is 0.30 at base, plus 0.70 when selected, plus flash, capped at 1.
            glowRect(m, x - hw + 0.28D, y + hh - 0.30D, x + hw - 0.28D, y + hh - 0.17D, mz, key.color, Math.min(1.0F, 0.30F + (selected ? 0.70F : 0.0F) + flash));

            if (!look.labels)
            {
                glyph(m, key, x, y - 0.08D, mz, 0.9F);
            }
        }
        else if (key == RemoteKey.FIRE)
        {
            glowRect(m, x - hw + 0.25D, y - 0.07D, x + hw - 0.25D, y + 0.07D, mz, 0xFF8A78, 0.25F + 0.75F * flash);
        }
        else if (key.isArrow())
        {
            arrow(m, key, x, y, mz, 0.55F + 0.45F * flash);
        }
        else if (!look.labels)
        {
            glyph(m, key, x, y, mz, 0.6F + 0.4F * flash);
        }
    }

    private static int capColor(RemoteKey key, boolean selected)
    {
        if (key.isAttack())
        {
            // Attack caps blend the dark base 62% toward the key colour when selected and 40%
            // otherwise.
            return RigMesh.mix(0x1A212B, key.color, selected ? 0.62D : 0.40D);
        }

        return key.color;
    }

    private static void glyph(RigMesh m, RemoteKey key, double cx, double cy, double gz, float a)
    {
        int color = key.isAttack() ? WHITE : 0xC9D6E4;

        switch (key)
        {
            case RAILGUN:
                // Crosshair: reticle.
                glowRect(m, cx - 0.55D, cy - 0.05D, cx + 0.55D, cy + 0.05D, gz, color, a);
                glowRect(m, cx - 0.05D, cy - 0.30D, cx + 0.05D, cy + 0.30D, gz, color, a);

                break;

            case BLACKHOLE:
                // Singularity: a halo with a bright core.
                glowRect(m, cx - 0.40D, cy - 0.18D, cx + 0.40D, cy - 0.10D, gz, color, a);
                glowRect(m, cx - 0.40D, cy + 0.10D, cx + 0.40D, cy + 0.18D, gz, color, a);
                glowRect(m, cx - 0.12D, cy - 0.12D, cx + 0.12D, cy + 0.12D, gz, color, a);

                break;

            case CARRIER:
                // Aircraft planform: long swept slab.
                m.glowQuad(p(cx - 0.55D, cy + 0.10D, gz), p(cx + 0.55D, cy + 0.18D, gz), p(cx + 0.35D, cy - 0.10D, gz), p(cx - 0.45D, cy - 0.12D, gz), color, a);

                break;

            case SUPERNOVA:
                // Burst: hot core with crossing flares.
                glowRect(m, cx - 0.15D, cy - 0.15D, cx + 0.15D, cy + 0.15D, gz, color, a);
                glowRect(m, cx - 0.45D, cy - 0.03D, cx + 0.45D, cy + 0.03D, gz, color, a * 0.8F);
                glowRect(m, cx - 0.03D, cy - 0.38D, cx + 0.03D, cy + 0.38D, gz, color, a * 0.8F);

                break;

            case GRAVITY:
                // Inward arrows closing on a point.
                m.glowQuad(p(cx, cy + 0.40D, gz), p(cx - 0.36D, cy + 0.08D, gz), p(cx + 0.36D, cy + 0.08D, gz), p(cx + 0.36D, cy + 0.08D, gz), color, a);
                m.glowQuad(p(cx, cy - 0.40D, gz), p(cx + 0.36D, cy - 0.08D, gz), p(cx - 0.36D, cy - 0.08D, gz), p(cx - 0.36D, cy - 0.08D, gz), color, a * 0.6F);
                glowRect(m, cx - 0.50D, cy - 0.03D, cx + 0.50D, cy + 0.03D, gz, color, a * 0.8F);

                break;

            case MENU:
                // Hamburger bars.
                for (int k = -1; k <= 1; k++)
                {
                    glowRect(m, cx - 0.28D, cy + k * 0.13D - 0.03D, cx + 0.28D, cy + k * 0.13D + 0.03D, gz, color, a);
                }

                break;

            case INFO:
                // "i": stem and dot.
                glowRect(m, cx - 0.04D, cy - 0.20D, cx + 0.04D, cy + 0.08D, gz, color, a);
                glowRect(m, cx - 0.04D, cy + 0.14D, cx + 0.04D, cy + 0.22D, gz, color, a);

                break;

            case SKIP:
                // Twin chevrons.
                for (int k = 0; k < 2; k++)
                {
                    double sx = cx - 0.24D + k * 0.26D;
                    m.glowQuad(p(sx, cy - 0.17D, gz), p(sx + 0.22D, cy, gz), p(sx, cy + 0.17D, gz), p(sx, cy + 0.17D, gz), color, a);
                }

                break;

            default:
                break;
        }
    }

    private static void arrow(RigMesh m, RemoteKey key, double cx, double cy, double gz, float a)
    {
        // Only the four arrow keys give a direction. Any other key leaves dx and dy at 0, and all
        // three points collapse onto the centre.
        double dx = key == RemoteKey.LEFT ? -1.0D : key == RemoteKey.RIGHT ? 1.0D : 0.0D;
        double dy = key == RemoteKey.UP ? 1.0D : key == RemoteKey.DOWN ? -1.0D : 0.0D;
        double r = 0.20D;

        double[] tip = p(cx + dx * r, cy + dy * r, gz);
        // Base corners sit r behind the centre and r to either side. Example UP (dx 0, dy 1): tip
        // (cx, cy + 0.2), corners (cx + 0.2, cy - 0.2) and (cx - 0.2, cy - 0.2).
        double[] side1 = p(cx - dx * r + dy * r, cy - dy * r - dx * r, gz);
        double[] side2 = p(cx - dx * r - dy * r, cy - dy * r + dx * r, gz);

        m.glowQuad(tip, side1, side2, side2, 0xC9D6E4, a);
    }

    /* ===================== nose emitter ===================== */

    private static void emitter(RigMesh m, Look look, int accent)
    {
        // Housing: a tapered ten-sided fairing with a metal ring.
        m.push();
        m.translate(0.0D, 9.0D, 0.0D);
        m.rotateZ(Math.PI / 2.0D);
        // The π/10 phase is half a side's angle. Housing, ring and throat all use it, so their
        // edges line up.
        m.prism(0.0D, 0.55D, 1.45D, 1.30D, 10, Math.PI / 10.0D, GRAPHITE, true);
        m.ring(0.42D, 0.12D, 1.02D, 1.44D, 10, Math.PI / 10.0D, METAL);

        // Coloured throat light inside the fairing.
        m.glowPrism(0.55D, 0.63D, 1.02D, 0.94D, 10, Math.PI / 10.0D, accent, 0.55F + 0.45F * look.emitter);
        m.pop();

        // Side blocks with accent lights.
        m.box(-2.2D, 8.5D, -0.32D, -1.72D, 9.5D, 0.32D, GRAPHITE);
        m.box(1.72D, 8.5D, -0.32D, 2.2D, 9.5D, 0.32D, GRAPHITE);
        m.glowBox(-2.21D, 9.0D, -0.12D, -1.71D, 9.42D, 0.12D, accent, 0.7F);
        m.glowBox(1.71D, 9.0D, -0.12D, 2.21D, 9.42D, 0.12D, accent, 0.7F);
    }

    /* ===================== selection / focus halos ===================== */

    private static void halos(RigMesh m, Look look)
    {
        int accent = accent(look.selected);
        // pulse runs 0.5 to 1.0, so the focus term adds 0.11 to 0.22.
        float pulse = (float) (0.75D + 0.25D * Math.sin(look.age * 4.0D));

        for (RemoteKey key : RemoteKey.KEYS)
        {
            int i = key.ordinal();
            boolean selected = key.isAttack() && key.row() == look.selected.getFamily().ordinal();
            // Example: a focused key in the selected row with no flash peaks at 0.12 + 0.22 =
            // 0.34.
            float alpha = look.flash[i] * 0.45F + (selected ? 0.12F : 0.0F) + (key == look.focus ? 0.22F * pulse : 0.0F);

            // Keys with no flash, selection or focus emit no quad.
            if (alpha <= 0.01F)
            {
                continue;
            }

            // Margin is 0.35 at rest and 0.60 at full flash.
            double grow = 0.35D + 0.25D * look.flash[i];
            // 0.05 above the cap top, over the marking layer at 0.03.
            double z = key.top(look.depress[i]) + 0.05D;

            glowRect(m, key.x - key.halfWidth - grow, key.y - key.halfHeight - grow, key.x + key.halfWidth + grow, key.y + key.halfHeight + grow, z, key.isAttack() ? key.color : 0x9BEFFF, alpha);
        }

        // Charge beam above the emitter throat.
        if (look.emitter > 0.01F)
        {
            // 9.63 is the housing offset 9.0 plus the throat glow's outer 0.63.
            double y0 = 9.63D;
            double y1 = y0 + 6.0F * look.emitter;

            for (int i = 0; i < 4; i++)
            {
                // Four planes at 0°, 45°, 90° and 135°. Each crosses the axis, so together they
                // fan out in eight directions, widening from 0.9 to 3.2.
                double ang = i * Math.PI / 4.0D;
                double cx = Math.cos(ang);
                double cz = Math.sin(ang);

                m.glowQuad(p(-cx * 0.9D, y0, -cz * 0.9D), p(cx * 0.9D, y0, cz * 0.9D), p(cx * 3.2D, y1, cz * 3.2D), p(-cx * 3.2D, y1, -cz * 3.2D), accent, 0.16F * look.emitter);
            }
        }
    }

    /* ===================== text overlay ===================== */

    private static void labels(Look look)
    {
        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        GlStateManager.func_179141_d();

        for (RemoteKey key : RemoteKey.KEYS)
        {
            String text = legend(key);

            if (text == null)
            {
                continue;
            }

            double z = key.top(look.depress[key.ordinal()]) + 0.04D;
            int color = key.isAttack() || key == RemoteKey.FIRE ? WHITE : 0xC9D6E4;
            double cy = key.isAttack() ? key.y - 0.10D : key.y;

            text(font, text, key.x, cy, z, key.halfWidth * 2.0D - 0.35D, key.halfHeight * 1.25D, color, true);
        }

        // Screen text: the selected attack's id, its name and the model tag.
        AttackId selected = look.selected;
        // 1.22 is fz + 0.10, just above the overlay strips. The y values 7.30 and 6.62 fall inside
        // the id and name strips this text replaces.
        double z = 1.2200000000000002D;

        text(font, selected.getDisplayId(), -2.15D, 7.30D, z, 2.4D, 0.5D, accent(selected), false);

        text(font, selected.getDisplayName().toUpperCase(Locale.ROOT), -2.15D, 6.62D, z, 4.5D, 0.4D, WHITE, false);

        text(font, "BTS-1", -2.45D, 8.10D, 1.1400000000000001D, 1.2D, 0.3D, METAL, false);
    }

    /** Text legend of a key, or null for keys without one. */
    private static String legend(RemoteKey key)
    {
        switch (key)
        {
            case RAILGUN:
                return ClientControls.RAILGUN.getDisplayName();

            case BLACKHOLE:
                return ClientControls.BLACKHOLE.getDisplayName();

            case CARRIER:
                return ClientControls.CARRIER.getDisplayName();

            case SUPERNOVA:
                return ClientControls.SUPERNOVA.getDisplayName();

            case GRAVITY:
                return ClientControls.GRAVITY.getDisplayName();

            case MENU:
                return ClientControls.MENU.getDisplayName();

            case INFO:
                return "i";

            case SKIP:
                return ClientControls.SKIP.getDisplayName();

            case FIRE:
                return "FIRE";

            case OK:
                return "OK";

            default:
                return null;
        }
    }

    /**
     * Draws {@code value} at model position ({@code cx},{@code cy},{@code z}), scaled so its
     * width fits {@code maxWidth} and its height {@code height}; centred text is centred on
     * that position, otherwise it starts there.
     */
    private static void text(FontRenderer font, String value, double cx, double cy, double z, double maxWidth, double height, int color, boolean centered)
    {
        // The floor of 1 avoids a division by zero for an empty string.
        int width = Math.max(1, font.func_78256_a(value));
        // Dividing by 7 makes 7 font pixels span height. The smaller factor wins, so the text fits
        // both limits. Example: height 0.5 and a 30 px string in 2.4 give min(0.0714, 0.08) =
        // 0.0714.
        double scale = Math.min(height / 7.0D, maxWidth / width);

        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(cx, cy, z);
        // The negative Y scale turns the font's downward Y into the model's upward Y.
        GlStateManager.func_179139_a(scale, -scale, scale);

        // Palette colours have no alpha byte, so OR-ing 0xFF000000 draws the text fully opaque.
        if (centered)
        {
            // -width / 2 is integer division. The -4 lifts the line by about half its height so it
            // centres vertically.
            font.func_78276_b(value, -width / 2, -4, 0xFF000000 | color);
        }
        else
        {
            font.func_78276_b(value, 0, 0, 0xFF000000 | color);
        }

        GlStateManager.func_179121_F();
    }

    /* ===================== helpers ===================== */

    private static void glowRect(RigMesh m, double x0, double y0, double x1, double y1, double z, int color, float alpha)
    {
        m.glowQuad(p(x0, y0, z), p(x1, y0, z), p(x1, y1, z), p(x0, y1, z), color, alpha);
    }

    private static double[] p(double x, double y, double z)
    {
        return new double[]
        {
            x, y, z
        };
    }
}
