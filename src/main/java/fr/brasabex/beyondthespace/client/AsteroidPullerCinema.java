/*
 * Plays a full-screen launch cinematic whose timeline is the launch age: ticks since the launch's
 * start tick plus the partial tick. The constructor builds the lance plan and a seeded star field.
 * The init override creates the cinematic camera once and subscribes to client ticks. The close
 * override undoes that. Each frame may render a 3D orbital scene, then draws 2D colour fills, a
 * tactical HUD and letterbox bars with depth testing off. The per-frame spacePose decides whether
 * projection, eye position and field of view come from the orbital pose or from the cinematic
 * camera.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AsteroidPullerTiming;
import fr.brasabex.beyondthespace.api.AsteroidTrajectory;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.SpaceServices;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.util.glu.GLU;

/** Full-screen cinematic of the asteroid puller launch, with HUD effects and music. */
final class AsteroidPullerCinema extends GuiScreen {
  /**
   * Earth sphere radius in scene units; the Earth model is pushed down by this much so that its
   * top surface sits at the plan's anchor point.
   */
  static final double EARTH_RADIUS = 1200.0;
  /**
   * Sun direction, scaled by 5200 and added to the camera position each frame, so the sun keeps
   * the same bearing however far the camera moves.
   */
  private static final double[] SUN = { 0.38, 0.82, 0.43 };

  private final LaunchState launch;
  private final CarrierFlight.Plan plan;
  private final AsteroidPullerSoundtrack soundtrack = new AsteroidPullerSoundtrack();
  /**
   * Each star holds x, y and z offsets on a sphere of radius 4600 around the camera, plus a
   * brightness factor in [0, 1).
   */
  private final double[][] stars = new double[1400][4];
  /**
   * Created lazily by the init override; closed and nulled by the close override.
   */
  private CinematicCamera camera;
  /**
   * Recomputed every frame; null outside space shots, which sends project, eyeLocal and fov to the
   * cinematic camera instead.
   */
  private RailgunCameraPath.Pose spacePose;

  AsteroidPullerCinema(LaunchState launch) {
    this.launch = launch;
    this.plan = AsteroidPullerLance.plan(launch);
    // Seeded from the launch, so the same seed always yields the same star field.
    Random rng = new Random(launch.getSeed());
    for (double[] star : stars) {
      double theta = rng.nextDouble() * Math.PI * 2.0;
      // Choosing the cosine uniformly in [-1, 1) and the angle uniformly spreads the stars evenly
      // over the sphere instead of bunching them at the poles.
      double cos = rng.nextDouble() * 2.0 - 1.0;
      double sin = Math.sqrt(1.0 - cos * cos);
      star[0] = Math.cos(theta) * sin * 4600.0;
      star[1] = cos * 4600.0;
      star[2] = Math.sin(theta) * sin * 4600.0;
      star[3] = rng.nextDouble();
    }
  }

  /**
   * Lets callers find the cinematic for a given launch id; a null id gives false.
   */
  boolean matches(UUID id) {
    return launch.getLaunchId().equals(id);
  }

  /**
   * Elapsed ticks are world time minus start tick plus the partial tick, clamped at zero. Example:
   * world time 1100, start 1000, partial 0.5 gives 100.5.
   */
  double age(float partial) {
    return Math.max(0.0F, field_146297_k.field_71441_e.func_82737_E() - launch.getStartTick() + partial);
  }

  @Override
  public boolean func_73868_f() {
    return false;
  }

  @Override
  public void func_73866_w_() {
    // The null check keeps a repeated init from building a second camera or registering twice on
    // the event bus; without a player no camera is built.
    if (camera == null && field_146297_k.field_71439_g != null) {
      camera = new CinematicCamera(this, launch);
      MinecraftForge.EVENT_BUS.register(this);
    }
  }

  @Override
  public void func_146281_b() {
    // Cleanup mirrors init: stop music, drop the tick subscription, close the camera and null it
    // so a later init rebuilds it.
    soundtrack.stop();
    MinecraftForge.EVENT_BUS.unregister(this);
    if (camera != null) {
      camera.close();
      camera = null;
    }
  }

  @Override
  public void func_73876_c() {
    // Closes the screen, which runs the cleanup above, when the world or player is gone, the
    // player is dead, the player is in another dimension than the launch, or the timeline has
    // reached END.
    if (field_146297_k.field_71441_e == null
        || field_146297_k.field_71439_g == null
        || !field_146297_k.field_71439_g.func_70089_S()
        || field_146297_k.field_71441_e.field_73011_w.getDimension() != launch.getDimension()
        || age(0.0F) >= AsteroidPullerTiming.END) {
      field_146297_k.func_147108_a(null);
    }
  }

  @SubscribeEvent
  public void tick(TickEvent.ClientTickEvent event) {
    // Only acts at the end of a client tick, and only while this instance is the open screen, so a
    // leftover subscription cannot drive the music.
    if (event.phase != TickEvent.Phase.END || field_146297_k.field_71462_r != this
        || field_146297_k.field_71441_e == null) {
      return;
    }
    // Music follows whole-tick age; partial ticks are only used for rendering.
    soundtrack.update(age(0.0F));
  }

  @Override
  protected void func_73869_a(char typedChar, int keyCode) throws IOException {
    // Skip or Escape asks the client service to stop the presentation. The superclass handler is
    // not called, so Escape does not close the screen by itself.
    if (keyCode == ClientControls.SKIP.func_151463_i() || keyCode == Keyboard.KEY_ESCAPE) {
      SpaceServices.client().stopPresentation();
    }
  }

  @Override
  public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    if (field_146297_k.field_71441_e == null) return;
    double age = age(partialTicks);
    boolean orbital = AsteroidPullerCamera.isSpaceShot(age);
    // Must be set before the overlays run, because tactical() projects through whichever view this
    // picks.
    spacePose = orbital ? AsteroidPullerCamera.orbital(plan, age) : null;
    if (orbital) orbitalScene(age, spacePose);
    // Depth testing is off for the 2D layers. They draw in order: fills, HUD, then letterbox, so
    // the bars cover everything beneath them.
    GlStateManager.func_179097_i();
    overlays(age);
    tactical(age);
    letterbox(age);
    GlStateManager.func_179126_j();
  }

  /** Renders the orbital scene (stars, sun, Earth, lance) beneath the HUD overlays. */
  private void orbitalScene(double age, RailgunCameraPath.Pose pose) {
    // Opaque dark backdrop first, so the additive stars and glows blend against a known colour.
    func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF020309);
    // The active texture unit and GL attributes are saved here and restored in the finally block,
    // so a failure while drawing cannot leave the game's GL state changed.
    int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
    GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT | GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glPushMatrix();
    GL11.glLoadIdentity();
    // Aspect ratio guards against zero height with max(1, ...). The 7000 far plane keeps the
    // 4600-unit stars and the 5200-unit sun inside the view volume.
    GLU.gluPerspective((float) pose.fov, (float) field_146294_l / Math.max(1, field_146295_m), 0.15F, 7000.0F);
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glPushMatrix();
    GL11.glLoadIdentity();
    try {
      // Texturing is switched off on both units so that plain coloured vertices render without a
      // stray bound texture.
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
      // Clears depth left over from the world render. Depth writes are then turned off and
      // blending is additive (SRC_ALPHA, ONE), so overlapping stars and glows brighten rather than
      // hide each other.
      GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
      GL11.glDepthMask(false);
      GL11.glEnable(GL11.GL_BLEND);
      GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
      // Roll is applied before gluLookAt, so it turns the image about the viewing axis.
      GL11.glRotated(pose.roll, 0.0, 0.0, 1.0);
      GLU.gluLookAt(
          (float) pose.x, (float) pose.y, (float) pose.z,
          (float) pose.targetX, (float) pose.targetY, (float) pose.targetZ,
          0.0F, 1.0F, 0.0F);
      GL11.glPointSize(1.4F);
      BufferBuilder worldBuffer = Tessellator.func_178181_a().func_178180_c();
      worldBuffer.func_181668_a(GL11.GL_POINTS, DefaultVertexFormats.field_181706_f);
      // Star offsets are added to the camera position, so stars move with the eye and show no
      // parallax. Alpha runs from 0.15 to 0.70.
      for (double[] star : stars) {
        EffectMesh.vertex(
            worldBuffer, pose.x + star[0], pose.y + star[1], pose.z + star[2],
            0xDBE9FF, (float) (0.15 + star[3] * 0.55));
      }
      Tessellator.func_178181_a().func_78381_a();
      double sunX = pose.x + SUN[0] * 5200.0;
      double sunY = pose.y + SUN[1] * 5200.0;
      double sunZ = pose.z + SUN[2] * 5200.0;
      // A wide, faint warm halo of radius 900 comes first, then a small, near-opaque white core of
      // radius 180 at the same point.
      MoonAttractVfx.glow(sunX, sunY, sunZ, 900.0, 0xFFE9C8, 0.35F);
      MoonAttractVfx.glow(sunX, sunY, sunZ, 180.0, 0xFFFFFF, 0.95F);
      GL11.glPushMatrix();
      // Centring the Earth EARTH_RADIUS below the anchor puts its surface at the anchor point.
      GL11.glTranslated(plan.anchorX, plan.anchorY - EARTH_RADIUS, plan.anchorZ);
      CelestialModels.earth(EARTH_RADIUS, age);
      GL11.glPopMatrix();
      AsteroidPullerScene.drawLocal(launch, age, false);
      // The same scene call runs again with its flag set to true, wrapped in EmissionBloom.render.
      EmissionBloom.render(() -> AsteroidPullerScene.drawLocal(launch, age, true));
    } finally {
      // Pops both matrix stacks, then the client and server attributes, leaving the modelview
      // stack selected as it was before the pushes.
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

  private void overlays(double age) {
    // A positive flash value adds a near-white fill (up to 0.95 alpha) and rising streaks.
    double flash = AsteroidPullerCamera.spaceFlash(age);
    if (flash > 0.0) {
      fill(0xFFF3DE, flash * 0.95);
      streaks(age, flash);
    }
    double burst = AsteroidPullerCamera.cloudWipe(age);
    if (burst > 0.0) clouds(age, burst);
    // Both pulses decay exponentially after their event: beacon from 0.45 with a 2.2-tick time
    // constant, pulse from 0.30 with a 3-tick constant. Example: 2.2 ticks after FIRE, beacon is
    // 0.45/e, about 0.17.
    double beacon = age < AsteroidPullerTiming.FIRE ? 0.0 : Math.exp(-(age - AsteroidPullerTiming.FIRE) / 2.2) * 0.45;
    double pulse = age < AsteroidPullerTiming.LOCK ? 0.0 : Math.exp(-(age - AsteroidPullerTiming.LOCK) / 3.0) * 0.30;
    // The shared lavender fill is skipped once the combined alpha falls to 0.003 or less.
    if (beacon + pulse > 0.003) fill(0xE9DDFF, beacon + pulse);
    // Dark tint leading into entry
    double warn = AsteroidPullerScene.smooth((age - AsteroidPullerTiming.BEND_END) / 70.0)
        * (age < AsteroidPullerTiming.IMPACT ? 1.0 : 1 - AsteroidPullerScene.smooth((age - AsteroidPullerTiming.IMPACT) / 40.0));
    // Maximum alpha 0.32. The warn factor ramps in over 70 ticks after BEND_END and back out over
    // 40 ticks after IMPACT.
    if (warn > 0.0) fill(0x1A0C06, warn * 0.32);
    // Atmospheric heat vignette
    double heat = AsteroidPullerScene.heat(Math.min(age, 569.99)) * (age < AsteroidPullerTiming.IMPACT ? 1 : 0);
    if (heat > 0.02) vignette(0xFF6A20, heat * 0.55);
    if (age >= AsteroidPullerTiming.IMPACT) {
      double ff = age - AsteroidPullerTiming.IMPACT;
      // Full white for 2 ticks after impact, then falling by a factor e every 5 ticks. Example: 7
      // ticks after impact white is about 0.37, so the fill alpha is about 0.36.
      double white = ff < 2.0 ? 1.0 : Math.exp(-(ff - 2.0) / 5.0);
      fill(0xFFF7EC, white * 0.97);
      // The (1 - white) factor shows the orange glow only as the white flash fades; the glow
      // itself decays with a 30-tick constant.
      fill(0xFF8A3C, Math.exp(-ff / 30.0) * 0.22 * (1.0 - white));
      // From 8 ticks after impact a dusty tint builds over 60 ticks, then fades out over 40 ticks
      // from FADE.
      if (ff > 8.0) {
        fill(0x2A2018, AsteroidPullerScene.smooth((ff - 8.0) / 60.0) * 0.28
            * (1.0 - AsteroidPullerScene.smooth((age - AsteroidPullerTiming.FADE) / 40.0)));
      }
    }
    // Final fade to black. Its argument passes 0 sixteen ticks before END and 1 two ticks before
    // END; fill clamps the result to [0, 1].
    if (age > 844.0) fill(0x000000, AsteroidPullerScene.smooth((age - AsteroidPullerTiming.END + 16.0) / 14.0));
  }

  // ===== Speed effects =====

  private void speedLines(double[] focus, double age, double amount) {
    // A null focus means the target has no screen position, so nothing is drawn.
    if (focus == null || amount <= 0.0) return;
    begin(GL11.GL_LINES);
    BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
    int n = 64;
    for (int i = 0; i < n; i++) {
      // Line angles step by a fixed increment per index and turn slowly with age.
      double angle = i * 2.39996 + age * 0.03;
      // Each line cycles with a 5-tick period (0.20 per tick), phase-shifted by its seed. It
      // slides out from 0.25 to 0.85 of the larger screen side, with a fixed 0.25 length. It gets
      // brighter as it moves out, and its outer end is transparent.
      double streamT = (age * 0.20 + CarrierRenderer.seed(i)) % 1.0;
      double r0 = Math.max(field_146294_l, field_146295_m) * (0.25 + 0.60 * streamT);
      double r1 = r0 + Math.max(field_146294_l, field_146295_m) * 0.25;
      double dx = Math.cos(angle);
      double dy = Math.sin(angle);
      double a = amount * 0.35 * streamT;
      vertex(b, focus[0] + dx * r0, focus[1] + dy * r0, 0xFFE2C0, (float) a);
      vertex(b, focus[0] + dx * r1, focus[1] + dy * r1, 0xFFE2C0, 0F);
    }
    end();
  }

  private void streaks(double age, double amount) {
    begin(GL11.GL_LINES);
    BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
    int lines = 48;
    for (int i = 0; i < lines; i++) {
      // Positions come from CarrierRenderer.seed with distinct index formulas, so x, length and
      // phase vary independently per line while staying stable between frames.
      double x = CarrierRenderer.seed(i * 3 + 1) * field_146294_l;
      double len = field_146295_m * (0.30 + 0.60 * CarrierRenderer.seed(i * 5 + 2));
      // The offset grows by 40 pixels per tick and wraps every two screen heights, so y falls from
      // the bottom edge toward minus one height. Each line rises and re-enters from below.
      double y = field_146295_m - ((age * 40.0 + CarrierRenderer.seed(i * 7 + 3) * field_146295_m * 2)
          % (field_146295_m * 2));
      vertex(b, x, y, 0xFFFFFF, (float) (amount * 0.6));
      vertex(b, x, y + len, 0xFFE2B0, 0F);
    }
    end();
  }

  private void clouds(double age, double amount) {
    // A pale base fill comes first, then the textured smoke quads on top with normal alpha
    // blending.
    fill(0xE6ECF2, amount * 0.9);
    GlStateManager.func_179147_l();
    GlStateManager.func_187428_a(
        GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    // Texturing is turned on for the smoke quads and off again at the end.
    GlStateManager.func_179098_w();
    field_146297_k.func_110434_K().func_110577_a(MoonAttractVfx.SMOKE);
    BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
    b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181709_i);
    double phaseFrom = AsteroidPullerTiming.WORLD_CUT;
    // Rise is measured from 14 ticks before WORLD_CUT at 9% of screen height per tick. With a
    // 2.2-height wrap, each puff climbs and reappears below.
    double rise = (age - phaseFrom + 14.0) * field_146295_m * 0.090;
    for (int i = 0; i < 22; i++) {
      double size = field_146295_m * (0.50 + 0.70 * CarrierRenderer.seed(i * 11 + 1));
      double x = CarrierRenderer.seed(i * 13 + 2) * field_146294_l;
      double y = field_146295_m * 1.4 - ((rise + CarrierRenderer.seed(i * 17 + 3) * field_146295_m * 2.2)
          % (field_146295_m * 2.2));
      // The smoke texture is used as a 2x2 atlas. Example: i = 2 picks u0 = 0 and v0 = 0.5, the
      // lower-left quadrant.
      int atlas = i & 3;
      double u0 = (atlas % 2) * 0.5;
      double v0 = (atlas / 2) * 0.5;
      float a = (float) (amount * (0.55 + 0.45 * CarrierRenderer.seed(i * 19 + 4)));
      // Every third puff gets the cooler grey; the rest are near white.
      int color = (i % 3 == 0) ? 0xCFD8E3 : 0xF4F7FA;
      float r = ((color >> 16) & 0xFF) / 255.0F;
      float gg = ((color >> 8) & 0xFF) / 255.0F;
      float bb = (color & 0xFF) / 255.0F;
      b.func_181662_b(x - size, y - size, 0.0)
          .func_187315_a(u0, v0).func_181666_a(r, gg, bb, a).func_181675_d();
      b.func_181662_b(x - size, y + size, 0.0)
          .func_187315_a(u0, v0 + 0.5).func_181666_a(r, gg, bb, a).func_181675_d();
      b.func_181662_b(x + size, y + size, 0.0)
          .func_187315_a(u0 + 0.5, v0 + 0.5).func_181666_a(r, gg, bb, a).func_181675_d();
      b.func_181662_b(x + size, y - size, 0.0)
          .func_187315_a(u0 + 0.5, v0).func_181666_a(r, gg, bb, a).func_181675_d();
    }
    Tessellator.func_178181_a().func_78381_a();
    GlStateManager.func_179090_x();
  }

  // ===== Tactical overlay =====

  private void tactical(double age) {
    // The HUD runs only from age 226 until impact. Later checks can therefore assume age < IMPACT.
    if (age < 226.0 || age >= AsteroidPullerTiming.IMPACT) return;
    double[] rock = AsteroidTrajectory.position(age);
    double[] screen = project(rock[0], rock[1], rock[2]);
    double[] eye = eyeLocal();
    // If no eye position exists, range reads 0, and the bracket radius falls back to 0.5 rad
    // below.
    double dist = eye == null ? 0.0
        : Math.sqrt(sq(rock[0] - eye[0]) + sq(rock[1] - eye[1]) + sq(rock[2] - eye[2]));
    int violet = 0xC8A8FF;
    // Brackets are amber before the graviton lock and violet afterwards.
    int warning = age < AsteroidPullerTiming.LOCK ? 0xFFC46A : violet;
    float fade = (float) (AsteroidPullerScene.smooth((age - AsteroidPullerTiming.APPEAR) / 10.0)
        * (1.0 - AsteroidPullerScene.smooth((age - AsteroidPullerTiming.IMPACT + 12.0) / 10.0)));
    if (screen != null && fade > 0.01) {
      // Angular half-size treats the target as 100 units in radius. Pixel radius is that angle's
      // share of the half field of view times half the screen height, clamped to [10, 0.45 ×
      // height]. Example: range 2000, fov 70, height 480 gives about 0.05 / 0.611 × 240, roughly
      // 20 px.
      double angular = dist > 1.0 ? Math.atan(100.0 / dist) : 0.5;
      double halfFov = Math.toRadians(fov() / 2.0);
      double radius = Math.max(10.0,
          Math.min(field_146295_m * 0.45, angular / halfFov * field_146295_m / 2.0));
      brackets(screen[0], screen[1], radius, warning, fade);
      text("TGT 2026-TX  /  D 160 m", screen[0] + radius + 6.0, screen[1] - radius, warning, fade);
      // Trajectory speed is per tick; multiplying by 20 gives per-second values at the game's 20
      // ticks per second. The %,d format adds grouping separators.
      text(String.format(Locale.ROOT, "RNG %,d m  VEL %,d m/s",
          (int) dist, (int) Math.round(AsteroidTrajectory.speed(age) * 20.0)),
          screen[0] + radius + 6.0, screen[1] - radius + 10.0, 0xE8EEF5, fade);
    }
    // Lead solution marker until the harpoon fires.
    if (age >= AsteroidPullerTiming.CHARGE && age < AsteroidPullerTiming.LOCK) {
      // The intercept marker's diamond pulses between 5 and 9 px. A dashed line to it is drawn
      // only while the target itself is on screen.
      double[] aim = AsteroidTrajectory.interceptPoint();
      double[] solution = project(aim[0], aim[1], aim[2]);
      float sv = (float) AsteroidPullerScene.smooth((age - AsteroidPullerTiming.CHARGE) / 10.0);
      if (solution != null) {
        diamond(solution[0], solution[1], 7.0 + Math.sin(age * 0.8) * 2.0, violet, sv);
        if (screen != null) {
          dashed(screen[0], screen[1], solution[0], solution[1], violet, sv * 0.8F);
        }
        // Ticks to lock divided by 20 gives seconds, clamped at zero.
        double toFire = Math.max(0.0, (AsteroidPullerTiming.LOCK - age) / 20.0);
        text(String.format(Locale.ROOT, "LEAD SOLUTION  T-%.2fs", toFire),
            solution[0] + 10.0, solution[1] + 6.0, 0xE3D6FF, sv);
      }
    }
    // The charge bar is centred at 80% of the height and spans 32% of the width. It fills over 40
    // ticks from CHARGE and turns white above 96%.
    if (age >= 320.0 && age < 380.0) {
      double charge = AsteroidPullerScene.smooth((age - AsteroidPullerTiming.CHARGE) / 40.0);
      float fade2 = (float) (AsteroidPullerScene.smooth((age - AsteroidPullerTiming.CHARGE + 10.0) / 10.0)
          * (1.0 - AsteroidPullerScene.smooth((age - AsteroidPullerTiming.FIRE) / 10.0)));
      double barWidth = field_146294_l * 0.32;
      double barX = (field_146294_l - barWidth) / 2.0;
      double barY = field_146295_m * 0.8;
      rect(barX, barY, barWidth, 3.0, 0x2A2F3A, fade2 * 0.8F);
      rect(barX, barY, barWidth * charge, 3.0, charge > 0.96 ? 0xFFFFFF : violet, fade2);
      textCentered(String.format(Locale.ROOT, "GRAVITON CHARGE  %d%%",
          (int) Math.round(charge * 100.0)), field_146294_l / 2.0, barY - 11.0, 0xE3D6FF, fade2);
    }
    // "Lock" announcement
    if (age >= AsteroidPullerTiming.LOCK && age < 520.0) {
      float f = (float) (AsteroidPullerScene.smooth((age - AsteroidPullerTiming.LOCK) / 3.0)
          * (1.0 - AsteroidPullerScene.smooth((age - AsteroidPullerTiming.BEND_END) / 20.0)));
      // Until age 412 the headline alternates white and violet every 3 ticks, white when age / 3
      // is even.
      boolean blink = age < 412.0 && ((int) (age / 3.0) % 2 == 0);
      textCentered("GRAVITON LOCK", field_146294_l / 2.0, field_146295_m * 0.14,
          blink ? 0xFFFFFF : violet, f);
      textCentered(String.format(Locale.ROOT, "TRAJECTORY DEFLECTION  %.1f\u00b0",
          AsteroidTrajectory.deflection(age)),
          field_146294_l / 2.0, field_146295_m * 0.14 + 12.0, 0xE3D6FF, f);
    }
    // From 490 until impact the countdown and entry readouts are right-aligned 14 px from the
    // edge. Their colour flips every 2 ticks.
    if (age >= 490.0) {
      float f = (float) AsteroidPullerScene.smooth((age - AsteroidPullerTiming.BEND_END + 10.0) / 10.0);
      int alarm = (((int) (age / 2.0) % 2) == 0) ? 0xFF5A4A : 0xFFB0A0;
      double toImpact = Math.max(0.0, (AsteroidPullerTiming.IMPACT - age) / 20.0);
      String eta = String.format(Locale.ROOT, "IMPACT  T-%.2fs", toImpact);
      text(eta, field_146294_l - 14 - field_146289_q.func_78256_a(eta), field_146295_m * 0.12, alarm, f);
      double heat = AsteroidPullerScene.heat(age);
      String readout = String.format(Locale.ROOT, "ENTRY HEAT %d%%  VEL %,d m/s",
          (int) Math.round(heat * 100.0),
          (int) Math.round(AsteroidTrajectory.speed(age) * 20.0));
      text(readout, field_146294_l - 14 - field_146289_q.func_78256_a(readout), field_146295_m * 0.12 + 11.0,
          0xFFD2B8, f);
      // Speed lines radiate from the target's screen position and ramp in from age 520 over 30
      // ticks.
      speedLines(screen, age, AsteroidPullerScene.smooth((age - 520.0) / 30.0));
    }
  }

  // ===== Camera helpers =====

  private double[] project(double wx, double wy, double wz) {
    // The orbital pose wins when present, then the cinematic camera. Null means neither can
    // project, and every caller checks for it.
    if (spacePose != null) {
      return AsteroidPullerCamera.project(spacePose, wx, wy, wz, field_146294_l, field_146295_m);
    }
    return camera == null ? null : camera.project(wx, wy, wz, field_146294_l, field_146295_m);
  }

  private double[] eyeLocal() {
    if (spacePose != null) return new double[] { spacePose.x, spacePose.y, spacePose.z };
    return camera == null ? null : camera.eyeLocal();
  }

  private double fov() {
    // Falls back to 70 degrees when neither source exists, so the bracket maths in tactical()
    // still has a divisor.
    return spacePose != null ? spacePose.fov : camera == null ? 70.0 : camera.fov();
  }

  // ===== Letterbox and labels =====

  private void letterbox(double age) {
    // Bars are 7.5% of the screen height, never under 1 px.
    int bar = Math.max(1, (int) (field_146295_m * 0.075));
    func_73734_a(0, 0, field_146294_l, bar, 0xFF05060C);
    func_73734_a(0, field_146295_m - bar, field_146294_l, field_146295_m, 0xFF05060C);
    // Thin mission progress bar
    int y = field_146295_m - bar - 6;
    func_73734_a(12, y, field_146294_l - 12, y + 1, 0xFF343846);
    // Progress is age / END capped at 1, over the width minus 12 px margins. Example: width 854 at
    // half of END gives 415 px.
    int progress = (int) ((field_146294_l - 24) * Math.min(1.0, age / AsteroidPullerTiming.END));
    func_73734_a(12, y, 12 + progress, y + 1, 0xFFB58AFF);
    field_146289_q.func_78276_b("ARMADA-A / CARRIER OPS \u00b7 ASTEROID PULLER", 12, field_146295_m - bar + 3,
        0xC6B9E6);
    field_146289_q.func_78276_b(phaseLabel(age), 12, field_146295_m - bar + 15, 0xFF8D9DAF);
  }

  /**
   * Thresholds are tested in ascending order and the first one the age is below wins, so a label
   * only shows if its constant is larger than all earlier ones.
   */
  static String phaseLabel(double age) {
    if (age < AsteroidPullerTiming.UPLINK) return "SMOKE BEACON / TARGET DESIGNATED";
    if (age < AsteroidPullerTiming.WARP_EXIT) return "UPLINK / CARRIER WARP SOLUTION";
    if (age < AsteroidPullerTiming.STATION) return "SES LEGISLATOR / WARP EXIT & BRAKING BURN";
    if (age < AsteroidPullerTiming.RELEASE) return "VENTRAL BAY / AG-07 GRAVITON LANCE";
    if (age < AsteroidPullerTiming.LAND) return "PAYLOAD DROP / RE-ENTRY & RETRO BURN";
    if (age < AsteroidPullerTiming.SHIP_JUMP) return "ANCHORING / CARRIER DEPARTURE";
    if (age < AsteroidPullerTiming.CHARGE) return "INBOUND 2026-TX / TRACKING";
    if (age < AsteroidPullerTiming.FIRE) return "GRAVITON CHARGE / LEAD SOLUTION";
    if (age < AsteroidPullerTiming.LOCK) return "HARPOON FIRED / INTERCEPT";
    if (age < AsteroidPullerTiming.BEND_END) return "GRAVITON LOCK / TRAJECTORY BEND";
    if (age < AsteroidPullerTiming.IMPACT) return "ATMOSPHERIC ENTRY / TERMINAL DIVE";
    if (age < AsteroidPullerTiming.AFTERMATH) return "IMPACT / SHOCK FRONT";
    return "AFTERMATH / EJECTA SETTLING";
  }

  // ===== Primitives =====

  private void fill(int rgb, double alpha) {
    // Alpha is clamped to [0, 1], scaled to 0-255 and ORed into the top byte. Example: 0.5 gives
    // 128. A result of 0 draws nothing, and rgb must carry no alpha bits of its own.
    int a = (int) Math.round(Math.max(0.0, Math.min(1.0, alpha)) * 255.0);
    if (a > 0) func_73734_a(0, 0, field_146294_l, field_146295_m, (a << 24) | rgb);
  }

  private void vignette(int rgb, double alpha) {
    // Forty slices form a ring between 55% and 100% of an ellipse with radii 0.75 of the screen
    // size. Inner vertices are transparent and outer ones carry alpha, so smooth shading fades
    // from a clear centre to coloured edges. A screen corner lies at about 0.94 of the outer
    // radius, so the ring covers it.
    begin(GL11.GL_TRIANGLES);
    BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
    double cx = field_146294_l / 2.0;
    double cy = field_146295_m / 2.0;
    double rx = field_146294_l * 0.75;
    double ry = field_146295_m * 0.75;
    int slices = 40;
    for (int i = 0; i < slices; i++) {
      double a0 = i * Math.PI * 2.0 / slices;
      double a1 = (i + 1) * Math.PI * 2.0 / slices;
      vertex(b, cx + Math.cos(a0) * rx * 0.55, cy + Math.sin(a0) * ry * 0.55, rgb, 0F);
      vertex(b, cx + Math.cos(a0) * rx, cy + Math.sin(a0) * ry, rgb, (float) alpha);
      vertex(b, cx + Math.cos(a1) * rx, cy + Math.sin(a1) * ry, rgb, (float) alpha);
      vertex(b, cx + Math.cos(a0) * rx * 0.55, cy + Math.sin(a0) * ry * 0.55, rgb, 0F);
      vertex(b, cx + Math.cos(a1) * rx, cy + Math.sin(a1) * ry, rgb, (float) alpha);
      vertex(b, cx + Math.cos(a1) * rx * 0.55, cy + Math.sin(a1) * ry * 0.55, rgb, 0F);
    }
    end();
  }

  private void brackets(double cx, double cy, double r, int rgb, float alpha) {
    // Arm length is 35% of the radius, at least 4 px. Each of the four sign pairs draws two arms
    // pointing inward from a corner. A faint cross marks the centre.
    double l = Math.max(4.0, r * 0.35);
    begin(GL11.GL_LINES);
    BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
    for (int sx = -1; sx <= 1; sx += 2) {
      for (int sy = -1; sy <= 1; sy += 2) {
        double px = cx + sx * r;
        double py = cy + sy * r;
        vertex(b, px, py, rgb, alpha);
        vertex(b, px - sx * l, py, rgb, alpha);
        vertex(b, px, py, rgb, alpha);
        vertex(b, px, py - sy * l, rgb, alpha);
      }
    }
    vertex(b, cx - 3.0, cy, rgb, alpha * 0.7F);
    vertex(b, cx + 3.0, cy, rgb, alpha * 0.7F);
    vertex(b, cx, cy - 3.0, rgb, alpha * 0.7F);
    vertex(b, cx, cy + 3.0, rgb, alpha * 0.7F);
    end();
  }

  private void diamond(double cx, double cy, double r, int rgb, float alpha) {
    begin(GL11.GL_LINE_LOOP);
    BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
    vertex(b, cx, cy - r, rgb, alpha);
    vertex(b, cx + r, cy, rgb, alpha);
    vertex(b, cx, cy + r, rgb, alpha);
    vertex(b, cx - r, cy, rgb, alpha);
    end();
  }

  private void dashed(double x0, double y0, double x1, double y1, int rgb, float alpha) {
    double length = Math.hypot(x1 - x0, y1 - y0);
    // The path is cut into 8-pixel steps, at least one, and only even-numbered steps are drawn.
    // Example: length 40 gives 5 steps and dashes at steps 0, 2 and 4, the last ending at t = 1.
    int count = (int) Math.max(1.0, length / 8.0);
    begin(GL11.GL_LINES);
    BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
    for (int i = 0; i < count; i += 2) {
      double t0 = (double) i / count;
      double t1 = Math.min(1.0, (double) (i + 1) / count);
      vertex(b, x0 + (x1 - x0) * t0, y0 + (y1 - y0) * t0, rgb, alpha);
      vertex(b, x0 + (x1 - x0) * t1, y0 + (y1 - y0) * t1, rgb, alpha);
    }
    end();
  }

  private void rect(double x, double y, double width, double height, int rgb, float alpha) {
    begin(GL11.GL_QUADS);
    BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
    vertex(b, x, y, rgb, alpha);
    vertex(b, x, y + height, rgb, alpha);
    vertex(b, x + width, y + height, rgb, alpha);
    vertex(b, x + width, y, rgb, alpha);
    end();
  }

  private void text(String value, double x, double y, int rgb, float alpha) {
    int a = Math.round(Math.max(0F, Math.min(1F, alpha)) * 255F);
    // Text fainter than 8/255 is skipped entirely.
    if (a < 8) return;
    GlStateManager.func_179147_l();
    field_146289_q.func_175063_a(value, (float) x, (float) y, (a << 24) | rgb);
  }

  private void textCentered(String value, double cx, double y, int rgb, float alpha) {
    text(value, cx - field_146289_q.func_78256_a(value) / 2.0, y, rgb, alpha);
  }

  /**
   * Every begin must be matched by end(). Here texturing is switched off, alpha blending and
   * smooth shading are switched on, and a position-plus-colour buffer is opened.
   */
  private void begin(int mode) {
    GlStateManager.func_179090_x();
    GlStateManager.func_179147_l();
    GlStateManager.func_187428_a(
        GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    GlStateManager.func_179103_j(GL11.GL_SMOOTH);
    Tessellator.func_178181_a().func_178180_c().func_181668_a(mode, DefaultVertexFormats.field_181706_f);
  }

  private void end() {
    // Flushes the buffer, then restores flat shading and texturing.
    Tessellator.func_178181_a().func_78381_a();
    GlStateManager.func_179103_j(GL11.GL_FLAT);
    GlStateManager.func_179098_w();
  }

  /**
   * Unpacks 0xRRGGBB into float channels, clamps alpha to [0, 1] and places the vertex at z = 0.
   */
  private static void vertex(BufferBuilder b, double x, double y, int rgb, float alpha) {
    b.func_181662_b(x, y, 0.0)
        .func_181666_a(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F,
            (rgb & 0xFF) / 255.0F, Math.max(0F, Math.min(1F, alpha)))
        .func_181675_d();
  }

  private static double sq(double value) {
    return value * value;
  }
}
