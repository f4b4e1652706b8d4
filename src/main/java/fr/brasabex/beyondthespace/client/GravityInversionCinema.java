/*
 * Plays a full-screen cinematic for one launch, timed by the world ticks elapsed since the
 * launch's start tick. func_73866_w_ builds the camera and subscribes the screen to the Forge
 * event bus. func_146281_b undoes both and stops the soundtrack, and func_73876_c closes the
 * screen once the sequence can no longer run. Each frame, func_73863_a stacks tints, vignette,
 * speed lines, flash, impact frames, letterbox bars, a progress bar, a gravity gauge and timed
 * title cards, all from one age value. The client tick handler feeds that same age to the
 * soundtrack.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.GravityInversionRules;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.SpaceServices;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

final class GravityInversionCinema extends GuiScreen {
    private final LaunchState launch;
    /**
     * Owned by this screen alone: func_146281_b stops it, so no sound outlives the cinematic.
     */
    private final GravityInversionSoundtrack soundtrack = new GravityInversionSoundtrack();
    /**
     * Stays null until func_73866_w_ runs while field_71439_g exists; render code falls back to
     * fixed screen positions while it is null.
     */
    private CinematicCamera camera;

    GravityInversionCinema(LaunchState launch) { this.launch = launch; }

    boolean matches(UUID id) { return launch.getLaunchId().equals(id); }
    /**
     * Elapsed ticks plus the partial tick, clamped so a start tick in the future reads as 0.
     * Example: start tick 1000, world time 1010, partial 0.5 gives 10.5.
     */
    double age(float partial) { return Math.max(0.0F, this.field_146297_k.field_71441_e.func_82737_E() - launch.getStartTick() + partial); }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        // The null check makes repeated calls harmless: no second camera is built and the screen
        // is not registered on the bus twice.
        if (this.camera == null && this.field_146297_k.field_71439_g != null) {
            this.camera = new CinematicCamera(this, launch);
            MinecraftForge.EVENT_BUS.register(this);
        }
    }

    /**
     * Must run before the screen is dropped, since the bus registration and camera would otherwise
     * keep running after the cinematic ends.
     */
    @Override public void func_146281_b() {
        this.soundtrack.stop();
        MinecraftForge.EVENT_BUS.unregister(this);
        if (this.camera != null) { this.camera.close(); this.camera = null; }
    }

    // Closes the cinematic when the world or player is gone, the dimension changed or the sequence ended.
    @Override public void func_73876_c() {
        // The progress bar divisor in the render code also uses END.
        if (this.field_146297_k.field_71441_e == null || this.field_146297_k.field_71439_g == null || !this.field_146297_k.field_71439_g.func_70089_S()
                || this.field_146297_k.field_71441_e.field_73011_w.getDimension() != launch.getDimension()
                || age(0.0F) >= GravityInversionRules.END) this.field_146297_k.func_147108_a(null);
    }

    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, and only while this screen is the one shown, so a hidden or
        // replaced cinematic stops driving its soundtrack.
        if (event.phase != TickEvent.Phase.END || this.field_146297_k.field_71462_r != this || this.field_146297_k.field_71441_e == null) return;
        this.soundtrack.update(age(0.0F));
    }

    @Override protected void func_73869_a(char character, int key) throws IOException {
        // Key code 1 is the key shown as ESC in the hint text. Skipping goes through the client
        // service instead of closing the screen here.
        if (key == ClientControls.SKIP.func_151463_i() || key == 1) SpaceServices.client().stopPresentation();
    }

    @Override public void func_73863_a(int mouseX, int mouseY, float partial) {
        if (this.field_146297_k.field_71441_e == null) return;
        double age = age(partial); long seed = launch.getSeed();
        // The tint fades in over the first 40 age units and fades out over 30 after IMPACT,
        // through the two smooth factors multiplied together.
        double dawn = GravityInversionRules.smooth(age / 40.0)
                * (1.0 - GravityInversionRules.smooth((age - GravityInversionRules.IMPACT) / 30.0));
        // Colours pack an alpha byte above the RGB; here the alpha is dawn × 34, so even full dawn
        // gives only a faint tint.
        if (dawn > 0.0) func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, (int)(dawn * 34.0) << 24 | 0x40104a);
        GravityInversionImpactFrames.vignette(age, this.field_146294_l, this.field_146295_m);
        double hush = GravityInversionVisuals.hush(age);
        if (hush > 0.0) func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, (int)(hush * 255.0) << 24 | GravityInversionVisuals.VOID);
        GravityInversionImpactFrames.speedLines(seed, age, this.field_146294_l, this.field_146295_m);
        double pulse = GravityInversionVisuals.flash(age);
        if (pulse > 0.0) func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, (int)(pulse * 220.0) << 24 | 0xfff2fb);
        // The projected ground point anchors the impact art. It is clamped to 20–80% of the width
        // and 35–85% of the height. Example: width 400 and a projected x of 50 becomes 80.
        double[] pocket = this.camera == null ? null : this.camera.project(0.0, -1.0, 0.0, this.field_146294_l, this.field_146295_m);
        double px = pocket == null ? this.field_146294_l * 0.5 : Math.max(this.field_146294_l * 0.20, Math.min(this.field_146294_l * 0.80, pocket[0]));
        double py = pocket == null ? this.field_146295_m * 0.62 : Math.max(this.field_146295_m * 0.35, Math.min(this.field_146295_m * 0.85, pocket[1]));
        GravityInversionImpactFrames.draw(seed, age, this.field_146294_l, this.field_146295_m, px, py);
        // Bar height is 7.5% of the screen but at least 24, then grown by letterbox. Example:
        // height 480 gives 36, and a letterbox value of 1 gives 79.
        int bar = (int)(Math.max(24, (int)(this.field_146295_m * 0.075)) * (1.0 + GravityInversionVisuals.letterbox(age) * 1.2));
        func_73734_a(0, 0, this.field_146294_l, bar, 0xff06020a); func_73734_a(0, this.field_146295_m - bar, this.field_146294_l, this.field_146295_m, 0xff06020a);
        int hy = this.field_146295_m - bar - 5;
        func_73734_a(12, hy, this.field_146294_l - 12, hy + 1, 0xff3a2c44);
        // Fill is (width − 24) × age/END, capped at the full track once age reaches END.
        func_73734_a(12, hy, 12 + (int)((this.field_146294_l - 24) * Math.min(1.0, age / GravityInversionRules.END)), hy + 1, 0xffff5ad9);
        this.field_146289_q.func_78276_b("TILT / GRAVITY INVERSION", 12, this.field_146295_m - bar + 4, 0xffc8f2);
        this.field_146289_q.func_78276_b(phaseLabel(age), 12, this.field_146295_m - bar + 14, 0xb7a6c9);
        String hint = ClientControls.SKIP.getDisplayName() + " / ESC: SKIP";
        this.field_146289_q.func_78276_b(hint, this.field_146294_l - this.field_146289_q.func_78256_a(hint) - 12, 8, 0xb7a6c9);
        // Each card gets its own start age, so the four titles appear one after another as the
        // sequence advances.
        gauge(age, bar); card(age, 4.0, "GRAVITY FAILURE", "LOCAL FIELD / 180 M");
        card(age, 84.0, "WORLD ASCENSION", "BODIES AND TERRAIN LIFT OFF");
        card(age, 208.0, "AXIS ROTATION", "GRAVITY FLIPS / 4 TIMES");
        card(age, 324.0, "TOTAL COLLAPSE", "120 DAMAGE / SHOCKWAVE");
    }

    /**
     * Hidden from SHOCK onward. Before that, the shown multiplier depends on which phase age falls
     * in.
     */
    private void gauge(double age, int bar) {
        if (age >= GravityInversionRules.SHOCK) return;
        double scale;
        if (age < GravityInversionRules.ASCENSION) scale = 1.0 - 1.0 * GravityInversionRules.smooth(age / GravityInversionRules.ASCENSION);
        else if (age < GravityInversionRules.ROTATION) scale = -0.6 * GravityInversionRules.lift(age);
        else if (age < GravityInversionRules.COLLAPSE) scale = GravityInversionRules.flip(age) % 2 == 0 ? -1.4 : 1.2;
        else if (age < GravityInversionRules.SLAM) scale = 0.0; else scale = 9.5;
        // The explicit sign keeps the format fixed, e.g. "g x-1.4" or "g x+9.5".
        String text = String.format(Locale.ROOT, "g x%+.1f", scale);
        // From COLLAPSE on, the colour blinks, toggling every 2 age units: ages 0–1.99 lit, 2–3.99
        // not.
        boolean alarm = age >= GravityInversionRules.COLLAPSE && (int)(age / 2.0) % 2 == 0;
        int color = alarm ? 0xffffff : age >= GravityInversionRules.ROTATION ? 0xff7fe3 : 0xffc8f2;
        // Width is doubled in the offset because the text is drawn at 2× scale, keeping its right
        // edge 12 pixels from the screen edge.
        GL11.glPushMatrix(); GL11.glTranslated(this.field_146294_l - 12 - this.field_146289_q.func_78256_a(text) * 2, bar + 8, 0.0); GL11.glScaled(2.0, 2.0, 1.0);
        this.field_146289_q.func_175063_a(text, 0.0F, 0.0F, color); GL11.glPopMatrix();
        // Flip index is zero-based, so it is shown plus one against the FLIPS total.
        if (age >= GravityInversionRules.ROTATION && age < GravityInversionRules.COLLAPSE) { String count = String.format(Locale.ROOT, "FLIP %d / %d", GravityInversionRules.flip(age) + 1, GravityInversionRules.FLIPS); this.field_146289_q.func_78276_b(count, this.field_146294_l - 12 - this.field_146289_q.func_78256_a(count), bar + 28, 0xb7a6c9); }
    }

    /**
     * Centres a 3×-scaled title at 40% of the height, with an underline and body text below it,
     * all faded by the card alpha.
     */
    private void card(double age, double start, String title, String body) {
        double alpha = GravityInversionVisuals.card(age, start);
        if (alpha < 0.02) return;
        // Alpha is floored at 4 once the card passes the 0.02 cut-off.
        int a = Math.max(4, (int)(alpha * 255.0)) << 24;
        // The title widens as it fades. Example: alpha 0.5 gives a 1.125 horizontal stretch.
        double wide = 1.0 + (1.0 - alpha) * 0.25;
        GL11.glPushMatrix(); GL11.glEnable(GL11.GL_BLEND); GL11.glTranslated(this.field_146294_l / 2.0, this.field_146295_m * 0.4, 0.0); GL11.glScaled(3.0 * wide, 3.0, 1.0);
        this.field_146289_q.func_175063_a(title, -this.field_146289_q.func_78256_a(title) / 2.0F, 0.0F, a | 0xfff0fa); GL11.glPopMatrix();
        // The title is drawn at 3× scale, so a half-width of 1.5 × text width spans the full title
        // at alpha 1. The underline shrinks toward the centre as alpha falls.
        int half = (int)(this.field_146289_q.func_78256_a(title) * 1.5 * alpha); int ly = (int)(this.field_146295_m * 0.4) + 31;
        func_73734_a(this.field_146294_l / 2 - half, ly, this.field_146294_l / 2 + half, ly + 1, a | GravityInversionVisuals.MAGENTA);
        this.field_146289_q.func_78276_b(body, (this.field_146294_l - this.field_146289_q.func_78256_a(body)) / 2, ly + 5, a | 0xb7a6c9);
    }

    /**
     * The first threshold that age is still below picks the label; any age past IMPACT reads
     * SHOCKWAVE.
     */
    private static String phaseLabel(double age) {
        if (age < GravityInversionRules.ASCENSION) return "GRAVITY FAILURE";
        if (age < GravityInversionRules.ROTATION) return "WORLD ASCENSION";
        if (age < GravityInversionRules.COLLAPSE) return "AXIS ROTATION / FLIP " + (GravityInversionRules.flip(age) + 1);
        if (age < GravityInversionRules.SLAM) return "HANG";
        if (age < GravityInversionRules.IMPACT) return "TOTAL COLLAPSE";
        return "SHOCKWAVE";
    }
}
