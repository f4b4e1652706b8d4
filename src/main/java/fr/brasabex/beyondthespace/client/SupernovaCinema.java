/*
 * Shows a full-screen cinematic for one launch, whose age is the world time since the launch's
 * start tick. A client tick listener drives the soundtrack. Each frame optionally draws a 3D
 * orbital scene, then 2D overlays, letterbox bars, a progress line, a countdown and title cards.
 * Initialisation creates the camera and registers the listener once, and closing stops the sound,
 * unregisters and releases the camera. The screen closes itself when its client objects are
 * missing, when the dimension differs from the launch's, or when age reaches SupernovaTiming.END.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.SpaceServices;
import fr.brasabex.beyondthespace.api.SupernovaTiming;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.util.glu.GLU;

/**
 * Full-screen cinematic for a supernova launch: orbital scene, overlays,
 * letterbox bars, countdown and title cards.
 */
final class SupernovaCinema extends GuiScreen
{
    private final LaunchState launch;
    private final SupernovaSoundtrack soundtrack = new SupernovaSoundtrack();
    /**
     * Holds 1200 background stars, each stored as x, y, z plus a brightness value in [0, 1).
     */
    private final double[][] stars = new double[1200][4];
    private CinematicCamera camera;
    private double renderedAge;

    SupernovaCinema(LaunchState launch)
    {
        this.launch = launch;
        // Seeding with the launch seed gives the same star field every time this launch is shown.
        Random random = new Random(launch.getSeed());
        for (double[] star : stars)
        {
            double theta = random.nextDouble() * Math.PI * 2.0D;
            double y = random.nextDouble() * 2.0D - 1.0D;
            double ring = Math.sqrt(1.0D - y * y);
            // Stars lie on a sphere of radius 4600, which is inside the 6000 far plane set in
            // orbitalScene.
            star[0] = Math.cos(theta) * ring * 4600.0D;
            star[1] = y * 4600.0D;
            star[2] = Math.sin(theta) * ring * 4600.0D;
            star[3] = random.nextDouble();
        }
    }

    boolean matches(UUID id)
    {
        return launch.getLaunchId().equals(id);
    }

    double age(float partialTicks)
    {
        // Age is counted in ticks since the start tick plus the partial tick, and clamped at zero
        // so frames before the start read 0.
        return Math.max(0.0F, field_146297_k.field_71441_e.func_82737_E() - launch.getStartTick()
            + partialTicks);
    }

    @Override
    public boolean func_73868_f()
    {
        return false;
    }

    @Override
    public void func_73866_w_()
    {
        // The null check keeps repeated calls from creating a second camera or registering the
        // listener twice. A camera is only made once field_71439_g exists.
        if (camera == null && field_146297_k.field_71439_g != null)
        {
            camera = new CinematicCamera(this, launch);
            MinecraftForge.EVENT_BUS.register(this);
        }
    }

    @Override
    public void func_146281_b()
    {
        soundtrack.stop();
        MinecraftForge.EVENT_BUS.unregister(this);
        if (camera != null)
        {
            camera.close();
            // The camera is set back to null so a later initialisation can build a fresh one.
            camera = null;
        }
    }

    @Override
    public void func_73876_c()
    {
        if (field_146297_k.field_71441_e == null || field_146297_k.field_71439_g == null
            || !field_146297_k.field_71439_g.func_70089_S())
        {
            field_146297_k.func_147108_a(null);
            return;
        }
        // Leaving the launch's dimension or passing END also closes the cinematic.
        if (field_146297_k.field_71441_e.field_73011_w.getDimension() != launch.getDimension()
            || age(0.0F) >= SupernovaTiming.END)
        {
            field_146297_k.func_147108_a(null);
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event)
    {
        // The soundtrack only advances at the end phase, and only while this screen is current.
        if (event.phase == TickEvent.Phase.END && field_146297_k.field_71462_r == this
            && field_146297_k.field_71441_e != null)
        {
            soundtrack.update(age(0.0F));
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException
    {
        // super is not called, so Escape is handled only through stopPresentation, the same as the
        // skip key.
        if (keyCode == ClientControls.SKIP.func_151463_i() || keyCode == Keyboard.KEY_ESCAPE)
        {
            SpaceServices.client().stopPresentation();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        if (field_146297_k.field_71441_e == null) return;
        renderedAge = age(partialTicks);
        // The 3D scene is drawn first so every overlay below lands on top of it.
        if (SupernovaVisuals.isSpaceShot(renderedAge)) orbitalScene(renderedAge);

        double dark = SupernovaVisuals.darkness(renderedAge);
        // Darkness sets an alpha byte of up to 72 over a dark blue; for example, 0.5 gives 36.
        func_73734_a(0, 0, field_146294_l, field_146295_m, (int) (dark * 72.0D) << 24 | 0x061226);
        SupernovaImpactFrames.vignette(renderedAge, field_146294_l, field_146295_m);

        double flash = SupernovaVisuals.flash(renderedAge);
        if (flash > 0.0D)
        {
            func_73734_a(0, 0, field_146294_l, field_146295_m, (int) (flash * 205.0D) << 24 | 0xEFF8FF);
        }
        if (SupernovaVisuals.isSpaceShot(renderedAge))
        {
            SupernovaImpactFrames.lensStreak(renderedAge, field_146294_l, field_146295_m);
        }
        SupernovaImpactFrames.focusLines(launch.getSeed(), renderedAge, field_146294_l, field_146295_m);
        SupernovaImpactFrames.draw(launch.getSeed(), renderedAge, field_146294_l, field_146295_m);

        // Fade to black.
        double transition = SupernovaVisuals.transition(renderedAge);
        if (transition > 0.0D)
        {
            // Transition scales the alpha of solid black up to 255.
            func_73734_a(0, 0, field_146294_l, field_146295_m, (int) (transition * 255.0D) << 24);
        }

        // Example: at a height of 480 the base bar is 36. At a full letterbox value it grows to 36
        // × 2.1 = 75.
        int bars = Math.max(24, (int) (field_146295_m * 0.075D));
        int barHeight = (int) (bars * (1.0D + SupernovaVisuals.letterbox(renderedAge) * 1.1D));
        func_73734_a(0, 0, field_146294_l, barHeight, 0xFF04080F);
        func_73734_a(0, field_146295_m - barHeight, field_146294_l, field_146295_m, 0xFF04080F);

        int barY = field_146295_m - barHeight - 5;
        func_73734_a(12, barY, field_146294_l - 12, barY + 1, 0xFF343D49);
        // The progress line fills the width between the 12-pixel margins in proportion to age /
        // END, capped at full.
        func_73734_a(12, barY, 12 + (int) ((field_146294_l - 24)
            * Math.min(1.0D, renderedAge / SupernovaTiming.END)), barY + 1, 0xFFFFD28C);
        field_146289_q.func_78276_b("NOVA / SUPERNOVA", 12, field_146295_m - barHeight + 4, 0xFFE2B4);
        field_146289_q.func_78276_b(phaseLabel(renderedAge),
            12, field_146295_m - barHeight + 14, 0x9BADC5);
        String skip = ClientControls.SKIP.getDisplayName() + " / ESC: SKIP";
        field_146289_q.func_78276_b(skip, field_146294_l - field_146289_q.func_78256_a(skip) - 12,
            8, 0x9BADC5);

        countdown(renderedAge, barHeight);
        card(renderedAge, 62.0D, "SUPERNOVA", "MASSIVE STAR / FINAL HOURS");
        card(renderedAge, 182.0D, "CORE COLLAPSE", "IRON CORE / SCHEMATIC CUTAWAY");
        card(renderedAge, 384.0D, "LIGHT FRONT", "30x FASTER THAN THE EJECTA");
    }

    private void countdown(double age, int barHeight)
    {
        // The countdown shows only between SHOCK_REVIVAL and DETONATE, converting the remaining
        // ticks to seconds at 20 per second.
        if (age < SupernovaTiming.SHOCK_REVIVAL || age >= SupernovaTiming.DETONATE) return;
        double seconds = (SupernovaTiming.DETONATE - age) / 20.0D;
        String text = String.format(Locale.ROOT, "T-%04.2f", seconds);
        // From age 306 the colour alternates every 2 ticks, because (int)(age / 2) flips parity.
        int color = age >= 306.0D
            && ((int) (age / 2.0D) & 1) == 0 ? 0xFF6A4A : 0xFFD28C;
        GL11.glPushMatrix();
        // The offset uses twice the text width because the 2× scale applies after this
        // translation.
        GL11.glTranslated(field_146294_l - 12 - field_146289_q.func_78256_a(text) * 2, barHeight + 8, 0.0D);
        GL11.glScaled(2.0D, 2.0D, 1.0D);
        field_146289_q.func_175063_a(text, 0.0F, 0.0F, color);
        GL11.glPopMatrix();
    }

    private void card(double age, double start, String main, String subtitle)
    {
        double alpha = SupernovaVisuals.card(age, start);
        if (alpha < 0.02D) return;
        // Opacity is floored at 4, since the font renderer treats an alpha byte below 4 as fully
        // opaque.
        int opacity = Math.max(4, (int) (alpha * 255.0D)) << 24;
        // While fading in, the title is stretched horizontally by up to 1.25×, settling to 1× at
        // full alpha.
        double settle = 1.0D + (1.0D - alpha) * 0.25D;
        GL11.glPushMatrix();
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glTranslated(field_146294_l / 2.0D, field_146295_m * 0.4D, 0.0D);
        GL11.glScaled(3.0D * settle, 3.0D, 1.0D);
        field_146289_q.func_175063_a(main, -field_146289_q.func_78256_a(main) / 2.0F,
            0.0F, opacity | 0xFFF1DA);
        GL11.glPopMatrix();

        // The underline's half-width is 1.5 times the unscaled title width times alpha, so it
        // grows out from the centre.
        int line = (int) (field_146289_q.func_78256_a(main) * 1.5D * alpha);
        int y = (int) (field_146295_m * 0.4D) + 31;
        func_73734_a(field_146294_l / 2 - line, y, field_146294_l / 2 + line, y + 1, opacity | 0xFFD28C);
        field_146289_q.func_78276_b(subtitle,
            (field_146294_l - field_146289_q.func_78256_a(subtitle)) / 2, y + 5,
            opacity | 0x9BADC5);
    }

    /**
     * Thresholds are checked in ascending order, so each label covers the span from the previous
     * threshold up to its own.
     */
    private static String phaseLabel(double age)
    {
        if (age < SupernovaTiming.STAR) return "GLOBAL STAR EVENT";
        if (age < SupernovaTiming.COLLAPSE) return "CONVECTION";
        if (age < SupernovaTiming.SHOCK_REVIVAL) return "CORE COLLAPSE / SCHEMATIC";
        if (age < 312.0D) return "REVIVED SHOCK / SCHEMATIC";
        if (age < SupernovaTiming.DETONATE) return "BREAKOUT";
        if (age < SupernovaTiming.IMPACT) return "LIGHT FRONT / SCHEMATIC";
        if (age < SupernovaTiming.AFTERMATH) return "IRRADIATION / TIME-LAPSE x29";
        return "ATMOSPHERIC SHOCK";
    }

    private void orbitalScene(double age)
    {
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF01040A);
        // The active texture unit is read here so the finally block can restore it after switching
        // units below.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT | GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        RailgunCameraPath.Pose pose = SupernovaVisuals.spaceCamera(age);
        // Using max(1) avoids dividing by a zero height. The near and far planes of 0.15 and 6000
        // enclose the star sphere.
        GLU.gluPerspective((float) pose.fov, field_146294_l / (float) Math.max(1, field_146295_m),
            0.15F, 6000.0F);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        try
        {
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glShadeModel(GL11.GL_SMOOTH);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // Depth is cleared and tested but not written, so the additive blend below lets
            // overlapping glows add up instead of hiding each other.
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            // The roll is applied before gluLookAt, so it turns the image around the viewing axis.
            GL11.glRotated(pose.roll, 0.0D, 0.0D, 1.0D);
            GLU.gluLookAt((float) pose.x, (float) pose.y, (float) pose.z,
                (float) pose.targetX, (float) pose.targetY, (float) pose.targetZ,
                0.0F, 1.0F, 0.0F);

            GL11.glPointSize(1.4F);
            BufferBuilder stars = Tessellator.func_178181_a().func_178180_c();
            stars.func_181668_a(GL11.GL_POINTS, DefaultVertexFormats.field_181706_f);
            for (double[] star : this.stars)
            {
                EffectMesh.vertex(stars, star[0], star[1], star[2],
                    0xD3E4FF, (float) (0.12D + star[3] * 0.48D));
            }
            Tessellator.func_178181_a().func_78381_a();
            // The regular pass draws first, and the emissive pass follows on top.
            SupernovaScene.drawLocal(launch, age, false, true);
            // Emissive pass, drawn again through the bloom target.
            EmissionBloom.render(() -> SupernovaScene.drawLocal(launch, age, true, true));
        }
        finally
        {
            // State is restored in reverse order of saving: both matrices, then the client and
            // server attributes, then the active texture unit.
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            GL13.glActiveTexture(activeTexture);
        }
    }
}
