/*
 * Runs the animated strike-selection screen for the orbital remote. Each frame, draw eases the
 * per-row hover and preview weights and updates the layout from elapsed time and pointer lean. It
 * then paints the backdrop, header, family cards, projection and footer through the layout matrix,
 * draws the cable links in screen space, and draws the 3D remote on top. Mouse clicks and keys go
 * through focus, cyclePayload, briefing, select and close. These all share focused, preview,
 * linked and closingAt. Closing only stamps closingAt: the tick handler dismisses the screen once
 * the close animation has run, and opacity fades every vertex and text call until then.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackFamily;
import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.network.SpaceNetwork;
import fr.brasabex.beyondthespace.common.ItemOrbitalRemote;
import fr.brasabex.beyondthespace.common.LaunchController;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.EnumHandSide;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * The BTS-1 strike selection screen.
 * Panels are drawn through the layout's per-frame matrix, then the remote model is drawn
 * on top so its keys can be clicked. Depth stays off for the panels.
 */
final class SkillMenu extends GuiScreen {
    /**
     * Rows are family ordinals (see row). drawCard, drawLinks, statBar and accent index ACCENTS,
     * LEVELS and attackBindings by that same row. Those tables need one entry per family, in
     * ordinal order.
     */
    private static final AttackFamily[] FAMILIES = AttackFamily.values();
    /**
     * Colours are plain 24-bit RGB with no alpha byte. Alpha is always passed separately and
     * multiplied by opacity in vertex, text and argb.
     */
    private static final int WHITE = 0xEEF8FF;
    private static final int MUTED = 0x8FA8BF;
    private static final int DIM = 0x637C91;
    private static final int AMBER = 0xFFD18A;
    private static final int LINK = 0x9CE8C3;
    private static final int DANGER = 0xFF6B6B;
    private static final int GLASS = 0x0A1624;
    private static final int DEEP = 0x02070F;
    /**
     * Row accents come from the remote's key colours, so a card, its cable and its key on the
     * model share a colour. accent() blends these by weight.
     */
    private static final int[] ACCENTS = {
        RemoteKey.RAILGUN.color, RemoteKey.BLACKHOLE.color, RemoteKey.CARRIER.color,
        RemoteKey.SUPERNOVA.color, RemoteKey.GRAVITY.color,
    };
    /**
     * A single static thumb shared with the first-person remote. This screen moves its hover and
     * presses and reads its depress and flash state. onGuiClosed clears the hover.
     */
    private static final RemoteThumb THUMB = RemoteFirstPerson.THUMB;
    /**
     * Label order matches the LEVELS columns and the three strings returned by stats().
     */
    private static final String[] STAT_LABELS = {"OUTPUT", "REACH", "SPAN"};
    /** Per-row stat factors: output, reach, span. */
    private static final double[][] LEVELS = {
        {0.80, 0.32, 0.62}, {0.58, 0.74, 1.00}, {0.86, 0.32, 0.30}, {1.00, 1.00, 0.30}, {0.72, 0.82, 0.48},
    };
    /**
     * Holds this frame's geometry. update and poseRemote must run before any hit test, matrix or
     * projection call in the same frame, because those read what they stored.
     */
    private final RemoteMenuLayout layout = new RemoteMenuLayout();
    private final RemoteMenuAudio audio = new RemoteMenuAudio();
    private final RemoteModel.Look look = new RemoteModel.Look();
    /**
     * Reused direct buffer for glMultMatrix. It is cleared before each put and flipped after, or
     * GL would read from position 16 with nothing left.
     */
    private final FloatBuffer transform = BufferUtils.createFloatBuffer(16);
    /**
     * Per-row highlight from 0 to 1, eased toward the focused row. rowAt and cardX also take it,
     * so card positions and hit areas slide with the highlight.
     */
    private final float[] hover = new float[RemoteMenuLayout.ROWS];
    /** Smoothed preview weights per row; they drive the accent blend and projection stats. */
    private final float[] weight = new float[RemoteMenuLayout.ROWS];
    /**
     * Timestamps from System.nanoTime. closingAt stays 0 until close() runs, and every close check
     * uses that 0 as "not closing".
     */
    private long openedAt;
    private long lastFrame;
    private long closingAt;
    /**
     * -1 means no row is under the pointer. focused is always a valid row, kept in range by modulo
     * in navigate.
     */
    private int hovered = -1;
    private int focused;
    /**
     * Set only once the screen is fully open and not closing. When set, it overrides the focused
     * row as the key highlighted on the model.
     */
    private RemoteKey keyUnderMouse;
    /**
     * linked is the confirmed strike; preview is what the projection shows. Browsing moves only
     * preview until select copies it into linked.
     */
    private AttackId linked = AttackId.RAILGUN;
    private AttackId preview = AttackId.RAILGUN;
    private boolean details;
    /**
     * Guards the set-up body so it runs once per screen instance, even if set-up is called again.
     */
    private boolean initialized;
    /**
     * Pointer lean in -1..1 on each axis, smoothed toward the pointer each frame.
     */
    private double mouseLeanX;
    private double mouseLeanY;
    /**
     * Starting at -1 makes the first frame count as pointer movement for any on-screen position.
     */
    private double lastMouseX = -1;
    private double lastMouseY = -1;
    /**
     * Global fade applied inside vertex, text and argb. drawCard and drawLinks scale it per row
     * and restore it before returning.
     */
    private float opacity = 1;
    /**
     * Eased 0..1 hover amounts for the close button and the briefing button.
     */
    private float closeHover;
    private float briefHover;

    @Override
    public void func_73866_w_() {
        // A repeated set-up keeps the original open time, focus and weights instead of restarting
        // the animation.
        if (initialized) return;
        initialized = true;
        // lastFrame starts equal to openedAt, so the first frame sees a dt near zero.
        openedAt = lastFrame = System.nanoTime();
        // The panel side follows the hand holding the remote. If the remote is not the main-hand
        // item, the opposite side is used. layout.side then receives +1 for right and -1 for left.
        EnumHandSide grip = field_146297_k.field_71439_g.func_184591_cq();
        if (LaunchController.remote(field_146297_k.field_71439_g) != field_146297_k.field_71439_g.func_184614_ca()) grip = grip.func_188468_a();
        layout.side(grip == EnumHandSide.RIGHT ? 1 : -1);
        // The initial strike comes from the remote item's stored selection. preview and focused
        // start on it.
        linked = ItemOrbitalRemote.selected(LaunchController.remote(field_146297_k.field_71439_g));
        preview = linked;
        focused = row(linked);
        // Starting the linked row at full weight gives accent(), previewIndex and statBar a
        // non-zero total from the first frame, so nothing blends in from the fallback.
        weight[focused] = 1;
        THUMB.hover(RemoteKey.attack(focused));
        audio.play("open", 0.36F, 1);
    }

    /**
     * Returning false keeps the game running while the menu is open.
     */
    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73876_c() {
        // The menu dismisses itself at once when the world or player is gone, or when the remote
        // stack is empty (no longer held).
        if (field_146297_k.field_71441_e == null || field_146297_k.field_71439_g == null
            || LaunchController.remote(field_146297_k.field_71439_g).func_190926_b()) {
            field_146297_k.func_147108_a(null);
            return;
        }
        // close() only stamps the time. The actual dismissal happens here, once CLOSE_SECONDS have
        // passed.
        if (closingAt != 0 && secondsSince(closingAt) >= RemoteMenuLayout.CLOSE_SECONDS) field_146297_k.func_147108_a(null);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        long now = System.nanoTime();
        // Frame time is clamped to 0..0.05 s, so a 200 ms hitch advances the easing as if only 50
        // ms had passed.
        double dt = Math.min(0.05, Math.max(0, (now - lastFrame) / 1e9));
        lastFrame = now;
        double age = secondsSince(openedAt);
        // opening eases from 0 to 1 over OPEN_SECONDS. closing stays 0 until close() stamps
        // closingAt.
        double opening = RemoteMenuLayout.ease(age / RemoteMenuLayout.OPEN_SECONDS);
        double closing = closingAt == 0 ? 0 : RemoteMenuLayout.ease(secondsSince(closingAt) / RemoteMenuLayout.CLOSE_SECONDS);
        // With opening 1 and closing 0.5, opacity is 0.5. Both ramps multiply into every later
        // draw.
        opacity = (float) (opening * (1 - closing));
        // Frame-rate independent exponential smoothing. At 60 fps dt is about 0.0167, so follow is
        // 1 - e^-0.15, about 0.139 of the remaining gap per frame.
        double follow = 1 - Math.exp(-dt * 9);
        // Pointer x maps to -1 at the left edge, 0 at the centre and 1 at the right edge. The
        // clamp covers positions outside the window.
        mouseLeanX += (clamp(mouseX * 2.0 / field_146294_l - 1, -1, 1) - mouseLeanX) * follow;
        mouseLeanY += (clamp(mouseY * 2.0 / field_146295_m - 1, -1, 1) - mouseLeanY) * follow;
        // The vertical lean gives 3 ± 3 for the second angle, and the last argument is a slow ±1.4
        // sway from age.
        layout.update(field_146294_l, field_146295_m,
            layout.yaw(opening, mouseLeanX), 3 + mouseLeanY * 3, opening, closing, Math.sin(age * 1.35) * 1.4);
        // The remote tucks back while opening and closing, and follows the mouse lean.
        layout.poseRemote(mouseLeanX, mouseLeanY, 46 * (1 - opening) * (1 - opening) + 30 * closing);
        // Remote keys can be hit only when fully open and not closing.
        boolean ready = closingAt == 0 && age >= RemoteMenuLayout.OPEN_SECONDS;
        keyUnderMouse = ready ? layout.keyAt(mouseX, mouseY) : null;
        // Rows are hit-tested from age and hover because card positions animate. During closing
        // nothing counts as hovered.
        int underMouse = closingAt == 0 ? layout.rowAt(mouseX, mouseY, age, hover) : -1;
        // Pointing at an attack key on the model counts as pointing at its row.
        if (underMouse < 0 && keyUnderMouse != null) underMouse = keyUnderMouse.row();
        // Mouse hover should update both highlights, but keyboard focus must stay
        // stable; hover wins only from an actual pointer movement.
        if (mouseX == lastMouseX && mouseY == lastMouseY) {
            // With a still pointer, hovered can only drop to whatever is under it. A keyboard
            // focus change, which sets hovered to -1, therefore is not undone by a pointer that
            // has not moved.
            if (hovered >= 0) hovered = underMouse;
        } else {
            hovered = underMouse;
            // Pointer focus is silent here; any sound comes from audio.hover just below.
            if (hovered >= 0) focus(hovered, false);
        }
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        audio.hover(hovered, now);
        // Highlights follow quickly, while projection weights settle more slowly.
        double fast = 1 - Math.exp(-dt * 14);
        double smooth = 1 - Math.exp(-dt * 8);
        for (int row = 0; row < hover.length; row++) {
            // At 60 fps fast is about 0.21 per frame and smooth about 0.125. The highlight reaches
            // a new row in roughly half the time the weights take.
            hover[row] += ((row == focused ? 1 : 0) - hover[row]) * fast;
            // Weights follow the preview's row. focus sets preview from the same row, so this
            // usually agrees with focused.
            weight[row] += ((row == row(preview) ? 1 : 0) - weight[row]) * smooth;
        }
        boolean live = closingAt == 0 && age >= RemoteMenuLayout.OPEN_SECONDS;
        // The close and briefing highlights only rise while the menu is live, and ease back to 0
        // otherwise.
        closeHover += ((live && layout.closeAt(mouseX, mouseY) ? 1 : 0) - closeHover) * fast;
        briefHover += ((live && layout.briefingAt(mouseX, mouseY) ? 1 : 0) - briefHover) * fast;
        // Computed once so the backdrop, header and projection all use the same blended accent.
        int accent = accent();
        // This outer push is balanced by the pop in the finally block, so an exception while
        // drawing cannot leave an extra matrix on the stack.
        GlStateManager.func_179094_E();
        try {
            // Depth test and depth writes are turned off, as are lighting and face culling. Flat
            // panels then draw in painter's order through a rotated matrix, whichever way their
            // triangles wind.
            GlStateManager.func_179097_i();
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            // A full-screen darkening gradient. argb folds opacity into its alpha so it fades with
            // the menu.
            func_73733_a(0, 0, field_146294_l, field_146295_m, argb(0x06101C, 0.66F), argb(0x01040B, 0.88F));
            // The alpha test is disabled so faint fragments are not discarded. Smooth shading lets
            // per-vertex colours form gradients.
            GlStateManager.func_179147_l();
            GlStateManager.func_179118_c();
            GlStateManager.func_179103_j(GL11.GL_SMOOTH);
            blend(false);
            // Side vignettes each cover a third of the width, fading toward the centre. A bottom
            // band covers the lower 28%.
            fillGradient(0, 0, field_146294_l * 0.32, field_146295_m, DEEP, 0.50F, DEEP, 0, false);
            fillGradient(field_146294_l * 0.68, 0, field_146294_l * 0.32, field_146295_m, DEEP, 0, DEEP, 0.50F, false);
            fillGradient(0, field_146295_m * 0.72, field_146294_l, field_146295_m * 0.28, DEEP, 0, DEEP, 0.60F, true);
            // Panels are drawn through the layout's view matrix.
            GlStateManager.func_179094_E();
            // Everything up to drawFooter uses layout units, mapped to the screen by the layout's
            // per-frame matrix.
            transform.clear();
            transform.put(layout.matrix()).flip();
            GL11.glMultMatrix(transform);
            drawBackdrop(age, accent);
            drawHeader(age, accent);
            for (int row = 0; row < FAMILIES.length; row++) drawCard(row, age);
            // The projection panel gets an extra horizontal panelShift inside its own push, so
            // only it moves.
            GlStateManager.func_179094_E();
            GlStateManager.func_179137_b(layout.panelShift(), 0, 0);
            drawProjection(age, accent);
            GlStateManager.func_179121_F();
            // The footer draws after that inner pop, still in the layout matrix but without the
            // projection shift. It applies panelShift to some of its own columns.
            drawFooter(age);
            // Cables and the remote are drawn after the view matrix is popped. drawLinks projects
            // its end points itself through the layout.
            GlStateManager.func_179121_F();
            drawLinks(age);
            drawRemote(age);
        } finally {
            // The closing state restores depth, culling, alpha test, texturing, flat shading,
            // blend off and white colour for whatever draws after the screen.
            GlStateManager.func_179121_F();
            GlStateManager.func_179103_j(GL11.GL_FLAT);
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179089_o();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1, 1, 1, 1);
        }
    }

    private void drawBackdrop(double age, int accent) {
        // Push the backdrop behind the panels.
        GlStateManager.func_179094_E();
        // The pushed translation applies only to the ring and stars; it is popped before the
        // emitter group below.
        GlStateManager.func_179109_b(0, 0, -65);
        // Tick ring ellipse centred at (10, 1) with radii 326×141. The two arcs sit just outside
        // it at 337×150 and 348×159 and turn in opposite directions.
        double cx = 10, cy = 1, rx = 326, ry = 141;
        arc(cx, cy, 337, 150, age * 4, 255 + age * 4, accent, 0.14F);
        arc(cx, cy, 348, 159, 195 - age * 3, 320 - age * 3, AMBER, 0.15F);
        // 72 ticks, 5° apart, make one full turn drifting 2°/s. Every sixth tick, one per 30°, is
        // a major tick reaching 6% inward instead of 3%.
        for (int i = 0; i < 72; i++) {
            double a = Math.toRadians(i * 5 + age * 2);
            double ca = Math.cos(a), sa = Math.sin(a);
            boolean major = i % 6 == 0;
            double inner = major ? 0.94 : 0.97;
            line(cx + ca * rx, cy + sa * ry, cx + ca * rx * inner, cy + sa * ry * inner,
                WHITE, major ? 0.14F : 0.06F);
        }
        for (int i = 0; i < 46; ++i) {
            // Fixed pseudo-random star positions from modular steps across a 684×344 box centred
            // near the origin. For example, i = 1 gives (-233, -101) before the drift.
            double x = -342 + (i * 109) % 684 + Math.sin(age * 0.05 + i) * 3;
            double y = -172 + (i * 71) % 344;
            // Each star twinkles between 0 and 1 at its own speed, from 0.9 to 2.38 by i % 5, with
            // a phase offset of 1.7 per star.
            float twinkle = (float) (0.5 + 0.5 * Math.sin(age * (0.9 + (i % 5) * 0.37) + i * 1.7));
            double size = i % 7 == 0 ? 2.2 : 1.2;
            // Star alpha ranges from 0.04 to 0.18. Every third star uses the accent colour and
            // every seventh is larger.
            fill(x, y + Math.sin(age * 0.7 + i) * 4, size, size, i % 3 == 0 ? accent : WHITE,
                0.04F + 0.14F * twinkle);
        }
        GlStateManager.func_179121_F();
        // The emitter glow and rings are centred on the remote's x position from the layout, above
        // the panels.
        double ex = layout.remoteX();
        glow(ex, -10, 92, accent, 0.13F);
        arc(ex, -112, 30, 6, 0, 360, accent, 0.32F);
        arc(ex, -112, 22 + 4 * Math.sin(age * 2.4), 4, age * 60, 250 + age * 60, WHITE, 0.25F);
        text("BTS-1", ex - 40, -134, MUTED, 0.75F);
        textRight("UPLINK", ex + 40, -134, DIM, 0.6F);
    }

    private void drawHeader(double age, int accent) {
        // The header spans 262 units from the left edge of the cards.
        double left = layout.cardsLeft(), span = 262;
        // An accent copy offset by 0.7 at 0.35 alpha sits behind the white title as a soft shadow.
        text("BEYOND THE SPACE", left + 0.7, -173.3, accent, 1.7F, 0.35F);
        text("BEYOND THE SPACE", left, -174, WHITE, 1.7F);
        text("REMOTE // ORBITAL ARRAY", left + 1, -150, MUTED, 0.9F);
        fill(left, -128, span, 1, WHITE, 0.14F);
        // 25 ticks run from left to left + 261 at (span - 1) / 24 steps. Every fourth tick is
        // taller and brighter.
        for (int i = 0; i <= 24; i++) {
            boolean major = i % 4 == 0;
            fill(left + i * (span - 1) / 24, major ? -132 : -130, 1, major ? 4 : 2,
                WHITE, major ? 0.28F : 0.14F);
        }
        fill(left, -128.5, 48, 2, AMBER, 1);
        // The slider moves 40 units per row with the weighted preview index. An index of 2.5 puts
        // it at left + 158, so it glides between rows while the weights settle.
        fill(left + 58 + previewIndex() * 40, -128.5, 30, 2, accent, 0.95F);
        text("SELECT A STRIKE", left + 1, -119, MUTED, 0.75F);
        // The counter shows the focused row, not the preview, as 1-based text such as "03 / 05".
        textRight(String.format(Locale.ROOT, "%02d / %02d", focused + 1, FAMILIES.length),
            left + span, -119, accent, 0.75F);
        // The status group uses the same horizontal panelShift as the projection panel.
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(layout.panelShift(), 0, 0);
        // blink ranges from 0.1 to 1. It drives the status dot's glow and the last of the five
        // signal bars.
        float blink = (float) (0.55 + 0.45 * Math.sin(age * 3.2));
        glow(43, -165, 8, LINK, 0.4F * blink);
        disc(43, -165, 2.3, LINK, 0.95F);
        text("REMOTE LINK", 52, -169, WHITE, 1);
        for (int i = 0; i < 5; ++i) {
            double h = 3 + i * 2;
            fill(126 + i * 4, -161 - h, 2.5, h, LINK, i == 4 ? 0.30F + 0.60F * blink : 0.85F);
        }
        // Shows the player's dimension number, or "--" when there is no player.
        text("DIM " + (field_146297_k.field_71439_g == null ? "--" : field_146297_k.field_71439_g.field_71093_bK)
            + " / SIGNAL ESTABLISHED", 40, -150, MUTED, 0.8F);
        textRight("UPLINK " + clock(age), 318, -126, DIM, 0.7F);
        GlStateManager.func_179121_F();
        // The close button shifts from white to the danger colour, with fill and outline
        // strengthening as closeHover rises.
        int closeColor = mix(WHITE, DANGER, closeHover);
        panel(295, -170, 23, 21, closeColor, 0.05F + 0.18F * closeHover, 4);
        outline(295, -170, 23, 21, closeColor, 0.30F + 0.60F * closeHover, 4);
        text("x", 303, -165, closeColor, 1);
    }

    private void drawCard(int row, double age) {
        AttackFamily family = FAMILIES[row];
        AttackId attack = rowAttack(row);
        // The card's x depends on age, row and its own hover, so cards slide in turn and lean out
        // when highlighted.
        double x = layout.cardX(age, row, hover[row]), y = RemoteMenuLayout.cardY(row);
        // opacity is scaled by this row's reveal so cards fade in one after another. It is
        // restored at the end, so nothing between may return early.
        float saved = opacity, h = hover[row];
        opacity *= (float) RemoteMenuLayout.reveal(age, row);
        // The linked badge and link-coloured edge follow the confirmed strike's family, not the
        // previewed one.
        boolean selected = linked.getFamily() == family;
        int accent = ACCENTS[row], edge = selected ? LINK : accent;
        double w = RemoteMenuLayout.CARD_WIDTH, ch = RemoteMenuLayout.CARD_HEIGHT, mid = ch / 2, right = x + w - 8;
        panel(x + 3, y + 5, w, ch, DEEP, 0.35F);
        panel(x, y, w, ch, GLASS, 0.80F + h * 0.12F);
        // A 170-wide accent wash fades toward the right. It brightens from 0.08 to 0.30 alpha with
        // hover.
        fillGradient(x + 3, y + 3, 170, ch - 6, accent, 0.08F + 0.22F * h, accent, 0, false);
        // The shimmer is skipped while the highlight is effectively zero.
        if (h > 0.01F) shimmer(x, y, age, row, h);
        outline(x, y, w, ch, edge, 0.16F + 0.60F * h + (selected ? 0.2F : 0), 5);
        // The side bar grows from 12 to 29 with hover, plus 5 on the linked card. For example, h =
        // 1 on the linked card gives 34.
        double bar = 12 + 17 * h + (selected ? 5 : 0);
        double socket = layout.socketX(x);
        // The bar sits on the right edge when the menu is on the right side, and on the left edge
        // otherwise.
        fill(layout.side() > 0 ? x + w - 2 : x, y + mid - bar / 2, 2, bar, edge, 0.55F + 0.45F * h);
        slant(x + 10, y + 8, 30, 24, 5, accent, 0.10F + 0.40F * h);
        text(String.format(Locale.ROOT, "%02d", row + 1), x + 19, y + 16, mix(accent, WHITE, h), 0.9F);
        text(family.getTitle(), x + 48, y + 8, WHITE, 1.08F);
        text(subtitle(family, attack), x + 48, y + 25, mix(MUTED, accent, 0.25F + 0.45F * h), 0.7F);
        // The payload selector appears for families with several attacks, and always for the
        // carrier family.
        if (family.attacks().size() > 1 || family == AttackFamily.CARRIER) {
            // It is placed 8 units after the scaled title width, so it follows titles of any
            // length.
            payloads(family, attack, x + 48 + width(family.getTitle(), 1.08F) + 8, y + 8.5, accent, h);
        }
        // The keycap shows this row's bound key, which keyTyped also matches for direct selection.
        String key = attackBindings()[row].getDisplayName();
        keycap(key, right - keycapWidth(key), y + 6, mix(MUTED, WHITE, h), 1);
        if (selected) {
            double chip = width("LINKED", 0.62F) + 10;
            panel(right - chip, y + 23, chip, 11, LINK, 0.88F, 2);
            text("LINKED", right + 5 - chip, y + 25.5, 0x0B2A1E, 0.62F);
        } else {
            textRight(family.getDisplayId(), right, y + 25.5, DIM, 0.65F);
        }
        // The underline grows to the card width as h rises. The chevron is drawn just outside the
        // edge opposite the side bar, its tip pointing away from the card.
        if (h > 0.01F) {
            fillGradient(x + 8, y + ch - 2, (w - 16) * h, 1, accent, 0.95F, accent, 0.10F, false);
            double base = layout.side() > 0 ? x - 4 : x + w + 4, tip = base - layout.side() * 5;
            line(base, y + 9, tip, y + mid, accent, h);
            line(tip, y + mid, base, y + ch - 9, accent, h);
        }
        // Socket dot and ring where the link cable attaches.
        double ny = y + mid;
        disc(socket, ny, 2.6, 0x07111C, 0.95F);
        // The linked card's socket ring is always bright. Other rings brighten with hover from
        // 0.30 to 0.90.
        arc(socket, ny, 3.6, 3.6, 0, 360, edge, selected ? 0.90F : 0.30F + 0.60F * h);
        opacity = saved;
    }

    /** A specular sweep across the hovered card. */
    private void shimmer(double x, double y, double age, int row, float strength) {
        double w = RemoteMenuLayout.CARD_WIDTH;
        // t cycles from 0 to 1 about every 1.82 s, offset by 0.31 per row so cards do not sweep in
        // step.
        double t = (age * 0.55 + row * 0.31) % 1;
        // The band travels from 40 before the card to 48 past it. Its alpha, sin(t·π), is 0 at
        // both ends, so it enters and leaves unseen.
        double center = x - 40 + t * (w + 88);
        float alpha = (float) (0.13 * strength * Math.sin(t * Math.PI));
        double left = x + 3, right = x + w - 3;
        GlStateManager.func_179090_x();
        Tessellator tess = Tessellator.func_178181_a();
        BufferBuilder b = tess.func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        // Two quads form the band, each fading from the centre line to 16 units out. Each is
        // skewed 14 to the left at the bottom, and every vertex is clamped inside the card so the
        // sweep never spills over its edges.
        for (int side = -1; side <= 1; side += 2) {
            double outer = center + side * 16, skew = 14;
            vertex(b, clamp(center, left, right), y + 3, WHITE, alpha);
            vertex(b, clamp(outer, left, right), y + 3, WHITE, 0);
            vertex(b, clamp(outer - skew, left, right), y + RemoteMenuLayout.CARD_HEIGHT - 3, WHITE, 0);
            vertex(b, clamp(center - skew, left, right), y + RemoteMenuLayout.CARD_HEIGHT - 3, WHITE, alpha);
        }
        tess.func_78381_a();
    }

    private void drawProjection(double age, int accent) {
        // The projection frame is fixed at 280×230 in layout units, starting at (34, -112).
        double px = 34, py = -112, pw = 280, ph = 230;
        panel(px + 4, py + 6, pw, ph, DEEP, 0.35F);
        panel(px, py, pw, ph, 0x07131F, 0.88F);
        fillGradient(px + 3, py + 3, pw - 6, 80, accent, 0.11F, accent, 0, true);
        // Measurement grid and a scanning beam.
        for (int i = 1; i < 14; ++i) fill(px + i * 20, py + 4, 1, ph - 8, WHITE, 0.022F);
        for (int i = 1; i < 12; ++i) fill(px + 4, py + i * 20 - 5, pw - 8, 1, WHITE, 0.022F);
        // The scan beam sweeps from py + 6 down 200 units every 1 / 0.30 ≈ 3.3 s. It is drawn as
        // an 18-high gradient with a bright line under it.
        double sweep = py + 6 + (age * 0.30 % 1) * (ph - 30);
        fillGradient(px + 3, sweep, pw - 6, 18, accent, 0, accent, 0.07F, true);
        fill(px + 3, sweep + 18, pw - 6, 1, accent, 0.16F);
        outline(px, py, pw, ph, accent, 0.16F, 5);
        // Corner brackets breathe between 9.5 and 14.5 units long.
        brackets(px, py, pw, ph, accent, 12 + 2.5 * Math.sin(age * 2.2));
        disc(51, -96.5, 1.8, accent, (float) (0.6 + 0.4 * Math.sin(age * 4)));
        text(details ? "MISSION BRIEF" : "LIVE PROJECTION", 57, -99, MUTED, 0.8F);
        textRight(preview.getDisplayId(), 300, -99, accent, 0.8F);
        // The brief view replaces the radar with the wrapped description. The supernova adds
        // moving hazard stripes.
        if (details) {
            text(title(preview), 48, -80, WHITE, 1.12F);
            fill(48, -68, 40, 1, accent, 0.9F);
            wrapped(description(preview), 48, -57, 250, 0xD6E6F2, 10);
            if (preview == AttackId.SUPERNOVA) hazard(48, 50, 252, 5, age);
            text("CREATIVE / SPECTATOR: IMMUNE", 48, 62, MUTED, 0.75F);
            text(ClientControls.SKIP.getDisplayName() + ": CAMERA EFFECTS ON / OFF", 48, 74, MUTED, 0.75F);
        } else {
            // The radar and rings are centred at (174, -42) inside the panel, with the attack
            // glyph drawn at radius 36.
            double cx = 174, cy = -42;
            glow(cx, cy, 74, accent, 0.18F);
            radar(cx, cy, 58, age * 55, accent, 0.18F);
            arc(cx, cy, 66, 22, age * 15, 320 + age * 15, accent, 0.28F);
            arc(cx, cy, 55, 55, 30 - age * 8, 280 - age * 8, accent, 0.30F);
            arc(cx, cy, 61, 61, 220 + age * 12, 310 + age * 12, WHITE, 0.45F);
            for (int i = 0; i < 36; ++i) {
                double a = Math.toRadians(i * 10 - age * 6), ca = Math.cos(a), sa = Math.sin(a);
                line(cx + ca * 47, cy + sa * 47, cx + ca * 50, cy + sa * 50, WHITE, i % 9 == 0 ? 0.40F : 0.12F);
            }
            glyph(preview, cx, cy, 36, age, accent, 0.95F);
            line(70, cy, 98, cy, accent, 0.35F);
            line(250, cy, 278, cy, accent, 0.35F);
            // Only carrier payloads get the "PAYLOAD n OF m" line above the title.
            if (preview.getFamily() == AttackFamily.CARRIER) {
                text(payloadLabel(preview), 48, 16, accent, 0.62F);
            }
            text(title(preview), 48.6, 26.6, accent, 1.15F, 0.30F);
            text(title(preview), 48, 26, WHITE, 1.15F);
            // The three stat rows sit at y 42, 53 and 64.
            for (int stat = 0; stat < 3; stat++) statBar(stat, 42 + stat * 11, accent);
            text("TERRAIN PRESERVED", 48, 77, DIM, 0.6F);
        }
        // The brief toggle button strengthens with briefHover. Its gradient grows to 140 wide and
        // its label slides 3 units.
        panel(48, 88, 252, 22, accent, 0.07F + 0.17F * briefHover, 4);
        outline(48, 88, 252, 22, accent, 0.28F + 0.55F * briefHover, 4);
        fillGradient(50, 90, 140 * briefHover, 18, accent, 0.18F * briefHover, accent, 0, false);
        text(details ? "< BACK TO PROJECTION" : "OPEN MISSION BRIEF >",
            58 + 3 * briefHover, 95, mix(accent, WHITE, briefHover), 0.8F);
        // The hint names ESC in the brief view, since Escape goes back from there, and the right
        // mouse button otherwise.
        String key = details ? "ESC" : "RMB";
        keycap(key, 294 - keycapWidth(key), 93.5, DIM, 1);
    }

    private void statBar(int stat, double y, int accent) {
        text(STAT_LABELS[stat], 48, y, MUTED, 0.62F);
        // The bar level is the weight-averaged LEVELS value, so bars morph between rows. Half
        // railgun and half blackhole gives an output of (0.80 + 0.58) / 2 = 0.69.
        double level = 0, total = 0;
        for (int row = 0; row < weight.length; row++) {
            level += LEVELS[row][stat] * weight[row];
            total += weight[row];
        }
        // When all weights are near zero, the preview row's own value is used.
        level = total > 0.0001 ? level / total : LEVELS[row(preview)][stat];
        int segments = 12;
        for (int i = 0; i < segments; i++) {
            // Each of 12 segments lights by how far level·12 passes it. 0.69 gives 8.28, so 8
            // segments are full and the ninth is at 0.28.
            float lit = (float) Math.max(0, Math.min(1, level * segments - i));
            fill(92 + i * 12.5, y + 0.5, 10, 4, WHITE, 0.07F);
            if (lit > 0) fill(92 + i * 12.5, y + 0.5, 10, 4, accent, 0.90F * lit);
        }
        // The value text switches at once to the preview's strings while the bar eases. The
        // supernova's values are shown in amber.
        textRight(stats(preview)[stat], 300, y, preview == AttackId.SUPERNOVA ? AMBER : WHITE, 0.65F);
    }

    private void drawFooter(double age) {
        // During closing the state line turns to the danger colour and reads DISCONNECTING.
        boolean disconnecting = closingAt != 0;
        int state = disconnecting ? DANGER : LINK;
        double left = layout.cardsLeft();
        double panel = layout.panelShift();
        fill(left, 123, 262, 1, WHITE, 0.14F);
        // Link state indicator.
        fill(left, 122.5, 48, 2, state, 0.90F);
        glow(left + 4, 135.5, 6, state, (float) (0.25 + 0.2 * Math.sin(age * 3.2)));
        disc(left + 4, 135.5, 1.8, state, 1);
        // It reads linked, so after a selection the footer already names the new strike while the
        // menu closes.
        text((disconnecting ? "DISCONNECTING / " : "LINKED / ") + title(linked),
            left + 10, 132.5, state, 0.8F);
        // The inner hint draws the arrows hint first; its returned x places the ENTER hint on the
        // same line.
        hint("ENTER", "SELECT", hint("ARROWS", "NAVIGATE", left + 1, 152), 152);
        // The right-hand hint columns start at 40 + panelShift and chain through returned x
        // values.
        double x = hint("LMB", "SELECT", 40 + panel, 130);
        x = hint("RMB", "BRIEFING", x, 130);
        // The films label reads the shared flag live, so toggleFilms shows here on the next frame.
        hint(ClientControls.SKIP.getDisplayName(), LocalClientBridge.filmsEnabled ? "FILMS ON" : "FILMS OFF", x, 130);
        // The menu binding's keycap is followed by an ESC keycap, both labelled CLOSE.
        x = keycap(ClientControls.MENU.getDisplayName(), 40 + panel, 152, WHITE, 0.9F) + 3;
        x = keycap("ESC", x, 152, WHITE, 0.9F);
        text("CLOSE", x + 5, 154.5, MUTED, 0.75F);
    }

    /**
     * Returns the x for the next hint: the keycap's end, 5 units of gap, the label width at 0.75
     * scale, and 12 more units.
     */
    private double hint(String key, String label, double x, double y) {
        double end = keycap(key, x, y, WHITE, 0.9F);
        text(label, end + 5, y + 2.5, MUTED, 0.75F);
        return end + 5 + width(label, 0.75F) + 12;
    }

    private double keycapWidth(String label) {
        // The label width at 0.75 scale plus 4 units of padding on each side.
        return width(label, 0.75F) + 8;
    }

    /**
     * Fill and outline alphas scale with alpha. The return value is the cap's right edge, so
     * callers can chain caps.
     */
    private double keycap(String label, double x, double y, int color, float alpha) {
        double w = keycapWidth(label);
        panel(x, y, w, 11, color, 0.07F * alpha, 2);
        outline(x, y, w, 11, color, 0.45F * alpha, 2);
        text(label, x + 4, y + 2.5, color, 0.75F, alpha);
        return x + w;
    }

    private void glyph(AttackId attack, double x, double y, double r, double age, int accent, float alpha) {
        // Each branch animates a small emblem for one attack, using age for motion. The carrier
        // family shares a hull outline. Any attack not matched earlier falls through to the last,
        // star-like emblem.
        if (attack == AttackId.RAILGUN) {
            // The focal point sits 0.7r below the centre. Six mirrors spread across ±0.9r above
            // it, slightly lower toward the ends.
            double gy = y + r * .7;
            double lit = age * 2.4;
            arc(x, gy, r * .55, r * .14, 0, 360, accent, alpha * .8F);
            for (int i = 0; i < 6; i++) {
                double mx = x + (i - 2.5) * r * .36;
                double my = y - r * .75 + Math.abs(i - 2.5) * r * .06;
                // Mirror beams pulse with cos cubed, offset 60° per mirror. A bright band
                // therefore rotates through the six at 2.4 rad/s, never dimmer than 0.35 of alpha.
                float shaft = alpha * (float) (.35 + .65 * Math.pow(Math.max(0, Math.cos(lit - i * Math.PI / 3)), 3));
                line(mx - r * .1, my, mx + r * .1, my, WHITE, alpha);
                line(mx, my, x + (i - 2.5) * r * .18, gy, accent, shaft);
            }
            disc(x, gy, Math.max(1.2, r * .09), WHITE, alpha);
        } else if (attack == AttackId.BLACKHOLE) {
            // Three amber accretion rings, each wider, flatter, faster and dimmer than the last.
            for (int ring = 0; ring < 3; ring++) {
                arc(x, y, r * (.7 + ring * .15), r * (.22 + ring * .08), age * (22 + ring * 9),
                    300 + age * (22 + ring * 9), AMBER, alpha * (.9F - ring * .2F));
            }
            // The dark core is drawn after the rings, so it hides their inner part.
            disc(x, y, r * .37, 0x020811, 1);
            arc(x, y, r * .39, r * .39, 0, 360, WHITE, alpha);
            double a = age * .8;
            // A dot orbits on an ellipse r wide and 0.38r tall.
            disc(x + Math.cos(a) * r, y + Math.sin(a) * r * .38, Math.max(1.2, r * .045), WHITE, alpha);
        } else if (attack == AttackId.GRAVITY_INVERSION) {
            // One loop lasts 1 / 0.32 ≈ 3.1 s. Debris rises over t 0–0.35, orbits over 0.35–0.65,
            // slams down over 0.70–0.76, and the shockwave spreads from 0.76 to 1.
            double t = (age * .32) % 1;
            double gy = y + r * .72;
            double rise = smoothstep(t / .35);
            double orbit = smoothstep((t - .35) / .30) * Math.PI * 1.4;
            double slam = t < .70 ? 0 : Math.min(1, (t - .70) / .06);
            double shock = t < .76 ? 0 : (t - .76) / .24;
            // Ground line with cracks that fade as the shockwave spreads.
            line(x - r, gy, x + r, gy, WHITE, alpha * .55F);
            for (int crack = -3; crack <= 3; crack++) {
                line(x + crack * r * .24, gy, x + crack * r * .3, gy + r * .08,
                    accent, alpha * .5F * (float) (1 - shock));
            }
            // The gravity axis.
            line(x - r * .12, y - r, x + r * .12, gy, accent, alpha * .25F);
            for (int i = 0; i < 6; ++i) {
                double angle = i * Math.PI / 3 + orbit;
                // Debris pieces come in three sizes by i % 3. Lift varies per piece through
                // sin(i·1.9).
                double size = r * (.10 + .05 * (i % 3));
                double fx = x + Math.cos(angle) * r * .62;
                double lift = r * (.55 + .25 * Math.sin(i * 1.9)) * rise;
                double fy = gy - size - lift + Math.sin(angle) * r * .22 * rise;
                // During the slam each piece is pulled toward the ground line by slam squared,
                // reaching the ground when slam is 1.
                fy += (gy - size - fy) * slam * slam;
                float lit = alpha * (float) (.55 + .45 * Math.cos(angle));
                line(fx - size, fy, fx + size, fy, WHITE, lit);
                line(fx - size, fy, fx, fy + size * 1.4, accent, lit);
                line(fx + size, fy, fx, fy + size * 1.4, accent, lit);
            }
            // Between t 0.35 and 0.70 the flip count steps every 0.0875, giving 0 to 3. Direction
            // alternates four times and points up (dir -1) outside that window.
            int flip = t < .35 || t >= .70 ? 0 : (int) ((t - .35) / .0875);
            double dir = flip % 2 == 0 ? -1 : 1;
            // Direction marks flip at every reversal and fade on the slam.
            double ax = x + r * .95;
            line(ax, y, ax - r * .12, y + dir * r * .18, WHITE, alpha * (1 - (float) slam));
            line(ax, y, ax + r * .12, y + dir * r * .18, WHITE, alpha * (1 - (float) slam));
            // Two ground rings expand to 1.1r and 0.8r and fade as the shock runs from 0 to 1.
            if (shock > 0) {
                arc(x, gy, r * 1.1 * shock, r * .2 * shock, 0, 360, WHITE,
                    alpha * (float) (1 - shock));
                arc(x, gy, r * .8 * shock, r * .14 * shock, 0, 360, accent,
                    alpha * (float) (1 - shock));
            }
        } else if (attack.getFamily() == AttackFamily.CARRIER) {
            // The hull outline sits 0.62r above the centre.
            double sy = y - r * .62;
            line(x - r * .95, sy, x + r * .75, sy - r * .08, WHITE, alpha);
            line(x - r * .95, sy, x - r * .80, sy + r * .16, WHITE, alpha);
            line(x - r * .80, sy + r * .16, x + r * .55, sy + r * .10, WHITE, alpha);
            line(x + r * .55, sy + r * .10, x + r * .75, sy - r * .08, WHITE, alpha);
            if (attack == AttackId.CARRIER_GUNNERY) {
                // The turrets track a moving target below the hull and fire in turn.
                double tx = x + Math.sin(age * .8) * r * .30;
                double ty = y + r * .60;
                for (int gun = -1; gun <= 1; ++gun) {
                    double gx = x + gun * r * .50, gy = sy + r * .20;
                    double angle = Math.atan2(ty - gy, tx - gx);
                    disc(gx, gy, Math.max(1, r * .07), WHITE, alpha);
                    line(gx, gy, gx + Math.cos(angle) * r * .22, gy + Math.sin(angle) * r * .22,
                        WHITE, alpha);
                    // Each turret fires while its sine is positive, offset 2.1 rad per turret, so
                    // shots alternate.
                    float shot = (float) Math.max(0, Math.sin(age * 3 + gun * 2.1));
                    line(gx + Math.cos(angle) * r * .22, gy + Math.sin(angle) * r * .22, tx, ty,
                        accent, alpha * .7F * shot);
                }
                arc(tx, ty, r * .26, r * .26, 0, 360, accent, alpha);
                line(tx - r * .38, ty, tx + r * .38, ty, WHITE, alpha);
                line(tx, ty - r * .38, tx, ty + r * .38, WHITE, alpha);
            } else if (attack == AttackId.KINETIC_RAIN) {
                // Four rods fall from the bay, each with an impact mark on the ground.
                double gy = y + r * .72;
                for (int rod = 0; rod < 4; ++rod) {
                    // k is -1, -1/3, 1/3 or 1. It spreads the impact marks to ±0.62r and the bay
                    // exits to ±0.2r.
                    double k = (rod - 1.5) / 1.5;
                    double mx = x + k * r * .62, bx = x + k * r * .20;
                    double by = sy + r * .14;
                    double phase = (age * .7 + rod * .27) % 1;
                    double tail = Math.max(0, phase - .25);
                    // Rod heads move linearly in x and quadratically in y, so they speed up as
                    // they fall. Tails trail 0.25 of the cycle behind.
                    double hx = bx + (mx - bx) * phase, hy = by + (gy - by) * phase * phase;
                    line(bx + (mx - bx) * tail, by + (gy - by) * tail * tail, hx, hy, accent, alpha * .8F);
                    disc(hx, hy, Math.max(1, r * .05), WHITE, alpha);
                    // Each impact mark brightens with the rod's phase and turns white in the last
                    // 15% before impact.
                    arc(mx, gy, r * .18, r * .06, 0, 360, phase > .85 ? WHITE : AMBER,
                        alpha * (.4F + .6F * (float) phase));
                }
                line(x - r * .04, sy + r * .16, x - r * .04, sy + r * .46, WHITE, alpha);
                line(x + r * .04, sy + r * .16, x + r * .04, sy + r * .46, WHITE, alpha);
                arc(x, gy, r * .36, r * .12, age * 60, 240 + age * 60, accent, alpha * .6F);
            } else {
                // The remaining carrier payloads show a dashed drop line, a ground marker and
                // amber target rings.
                for (int dash = 0; dash < 3; ++dash) {
                    line(x - r * .10, sy + r * (.28 + dash * .22), x - r * .10,
                        sy + r * (.38 + dash * .22), accent, alpha * .7F);
                }
                line(x - r * .35, y + r * .82, x + r * .15, y + r * .82, accent, alpha);
                line(x - r * .10, y + r * .82, x + r * .35, y + r * .45, accent, alpha);
                arc(x + r * .62, y + r * .2, r * .22, r * .2, 0, 360, AMBER, alpha);
                arc(x + r * .62, y + r * .2, r * .34, r * .32, age * 40,
                    200 + age * 40, accent, alpha * .55F);
                arc(x + r * .10, y - r * .15, r * .95, r * .6, 300, 375, AMBER, alpha * .45F);
            }
        } else {
            // The core pulses ±7% and twelve rays flicker in length between 0.63r and 0.93r.
            double pulse = 1 + Math.sin(age * 2.8) * .07;
            disc(x, y, r * .40 * pulse, AMBER, alpha * .12F);
            arc(x, y, r * .40 * pulse, r * .40 * pulse, 0, 360, AMBER, alpha);
            arc(x, y, r * .62, r * .62, age * 16, 290 + age * 16, WHITE, alpha * .45F);
            for (int i = 0; i < 12; ++i) {
                double a = i * Math.PI / 6 + age * .08;
                double ca = Math.cos(a), sa = Math.sin(a);
                double outer = r * (.78 + Math.sin(age * 1.5 + i * 2) * .15);
                line(x + ca * r * .49, y + sa * r * .49, x + ca * outer, y + sa * outer,
                    AMBER, alpha * .8F);
            }
            disc(x, y, r * .12, WHITE, alpha);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        // Clicks are ignored while opening or closing, so nothing can be chosen mid-animation.
        if (closingAt != 0 || secondsSince(openedAt) < RemoteMenuLayout.OPEN_SECONDS) return;
        // Keys of the remote model take priority over the panels behind them.
        RemoteKey key = layout.keyAt(mouseX, mouseY);
        if (key != null) {
            remoteKey(key, button);
            return;
        }
        // The close button responds only to the left button.
        if (button == 0 && layout.closeAt(mouseX, mouseY)) {
            THUMB.press(RemoteKey.MENU);
            close(false);
            return;
        }
        int row = layout.rowAt(mouseX, mouseY, secondsSince(openedAt), hover);
        if (row >= 0) {
            focus(row, false);
            // On a card, the left button selects that row and the right button toggles the brief.
            // Other buttons only move focus.
            if (button == 0) {
                THUMB.press(RemoteKey.attack(row));
                select(row);
            } else if (button == 1) {
                THUMB.press(RemoteKey.INFO);
                briefing();
            }
        } else if (button == 0 && layout.briefingAt(mouseX, mouseY)) {
            THUMB.press(RemoteKey.INFO);
            briefing();
        }
    }

    /** Handles a click on a key of the remote model; the key is pressed on the model too. */
    private void remoteKey(RemoteKey key, int button) {
        // On an attack key, the right button toggles the brief and presses INFO on the model. Any
        // other button selects that row.
        if (key.isAttack()) {
            focus(key.row(), false);
            THUMB.press(button == 1 ? RemoteKey.INFO : key);
            if (button == 1) briefing();
            else select(key.row());
            return;
        }
        // Non-attack keys react only to the left button.
        if (button != 0) return;
        switch (key) {
            // Arrow keys reuse the keyboard codes so mouse and keyboard share navigate, which
            // presses the thumb itself.
            case UP: navigate(200); return;
            case DOWN: navigate(208); return;
            case LEFT: navigate(203); return;
            case RIGHT: navigate(205); return;
            case OK: THUMB.press(key); select(focused); return;
            case INFO: THUMB.press(key); briefing(); return;
            case MENU: THUMB.press(key); close(false); return;
            case SKIP: THUMB.press(key); toggleFilms(); return;
            default: THUMB.press(key); return;
        }
    }

    @Override
    protected void func_73869_a(char character, int key) throws IOException {
        if (closingAt != 0) return;
        // Key code 1 is Escape. From the brief it returns to the projection; otherwise it closes
        // the menu.
        if (key == 1) {
            THUMB.press(details ? RemoteKey.INFO : RemoteKey.MENU);
            if (details) briefing();
            else close(false);
        } else if (key == ClientControls.MENU.func_151463_i()) {
            THUMB.press(RemoteKey.MENU);
            close(false);
        } else if (key == 200 || key == 208 || key == 203 || key == 205) {
            navigate(key);
        } else if (key == 28 || key == 156) {
            THUMB.press(RemoteKey.OK);
            select(focused);
        } else if (key == ClientControls.SKIP.func_151463_i()) {
            THUMB.press(RemoteKey.SKIP);
            toggleFilms();
        } else {
            KeyBinding[] bindings = attackBindings();
            // Attack bindings are matched in row order, and the first row whose key code matches
            // is selected.
            for (int row = 0; row < bindings.length; ++row) if (key == bindings[row].func_151463_i()) {
                THUMB.press(RemoteKey.attack(row));
                select(row);
                return;
            }
        }
    }

    private void navigate(int key) {
        THUMB.press(key == 200 ? RemoteKey.UP : key == 208 ? RemoteKey.DOWN
            : key == 203 ? RemoteKey.LEFT : RemoteKey.RIGHT);
        // Left and right cycle payloads when the focused family has several. Otherwise left acts
        // as up and right as down.
        if ((key == 203 || key == 205) && FAMILIES[focused].attacks().size() > 1) {
            cyclePayload(key == 205 ? 1 : -1);
        } else if (key == 200 || key == 203) {
            // Adding the family count before the modulo keeps the index non-negative. With five
            // families, row 0 goes to 4.
            focus((focused + FAMILIES.length - 1) % FAMILIES.length, true);
        } else {
            focus((focused + 1) % FAMILIES.length, true);
        }
    }

    /** Toggles the camera films without moving the menu. */
    private void toggleFilms() {
        // The flag lives in a shared static, so it persists after the menu closes. The pitch rises
        // for on and drops for off.
        LocalClientBridge.filmsEnabled = !LocalClientBridge.filmsEnabled;
        audio.play("details", 0.26F, LocalClientBridge.filmsEnabled ? 1.06F : 0.84F);
    }

    private void focus(int row, boolean sound) {
        focused = row;
        // rowAttack keeps the current preview when it already belongs to the row, so payload
        // choices survive moving focus.
        preview = rowAttack(row);
        THUMB.hover(RemoteKey.attack(row));
        if (sound) {
            // Keyboard focus clears pointer hover and plays the hover sound directly, since the
            // pointer did not move.
            hovered = -1;
            audio.hover(row, System.nanoTime());
        }
    }

    private void cyclePayload(int direction) {
        List<AttackId> payloads = FAMILIES[focused].attacks();
        // indexOf returns -1 when the preview is not in this family; max(0, …) then starts from
        // the first payload.
        int index = Math.max(0, payloads.indexOf(preview));
        // Adding the size before the modulo keeps the index non-negative. With three payloads,
        // going back from index 0 gives 2.
        preview = payloads.get((index + direction + payloads.size()) % payloads.size());
        hovered = -1;
        audio.hover(focused, System.nanoTime());
    }

    private AttackId rowAttack(int row) {
        AttackFamily family = FAMILIES[row];
        // Priority: the current preview if it belongs to the family, then the linked strike if it
        // does, then the family's first attack.
        if (preview != null && preview.getFamily() == family) return preview;
        return linked.getFamily() == family ? linked : family.first();
    }

    private static int row(AttackId attack) {
        // The ordinal is the row index, which holds because FAMILIES is values() in ordinal order.
        return attack.getFamily().ordinal();
    }

    private static String title(AttackId attack) {
        return attack.getDisplayName().toUpperCase(Locale.ROOT);
    }

    private static String subtitle(AttackFamily family, AttackId attack) {
        // Carrier cards show the active payload's name instead of the family subtitle.
        return family == AttackFamily.CARRIER ? "DESTROYER / PAYLOAD: " + title(attack)
            : family.getSubtitle();
    }

    /** Shows which payload of its family the attack is, and how many there are. */
    private static String payloadLabel(AttackId attack) {
        // For the second of three payloads this reads "… / PAYLOAD 2 OF 3".
        List<AttackId> payloads = attack.getFamily().attacks();
        return attack.getFamily().getTitle() + " / PAYLOAD "
            + (payloads.indexOf(attack) + 1) + " OF " + payloads.size();
    }

    /** A/B/C payload selector inside a family card, drawn in the family accent. */
    private void payloads(AttackFamily family, AttackId active, double x, double y, int accent, float h) {
        // Each payload gets a 10×8 chip labelled A, B, C… by index, 13 units apart. The active one
        // is filled and its letter drawn dark.
        List<AttackId> payloads = family.attacks();
        for (int i = 0; i < payloads.size(); ++i) {
            boolean on = payloads.get(i) == active;
            double cx = x + i * 13;
            panel(cx, y, 10, 8, accent, on ? 0.75F : 0.08F + 0.10F * h, 2);
            outline(cx, y, 10, 8, accent, 0.50F + 0.40F * h, 2);
            text(String.valueOf((char) ('A' + i)), cx + 3, y + 1, on ? 0x0B1420 : accent, 0.62F);
        }
    }

    private static String[] stats(AttackId attack) {
        // A new array is returned on each call. Any attack without its own case gets the last
        // triple.
        switch (attack) {
            case RAILGUN: return new String[]{"0-150/s", "120m", "3s"};
            case BLACKHOLE: return new String[]{"PULL", "1000m", "37s"};
            case SUPERNOVA: return new String[]{"100/s", "GLOBAL", "4s"};
            case CARRIER_GUNNERY: return new String[]{"20/SHELL", "8m", "30s"};
            case KINETIC_RAIN: return new String[]{"24/ROD", "176m", "23s"};
            case GRAVITY_INVERSION: return new String[]{"15/s+120", "180m", "19s"};
            default: return new String[]{"100/s", "200m", "4s"};
        }
    }

    private void select(int row) {
        // Once closing has started, further selections are ignored.
        if (closingAt != 0) return;
        // Selecting takes the row's shown payload via rowAttack, then sends it over the network
        // and starts closing.
        linked = rowAttack(row);
        SpaceNetwork.requestSelection(linked);
        audio.play("select", 0.4F, 1);
        // close(true) skips the close sound because the select sound has already played.
        close(true);
    }

    private void briefing() {
        // The brief state is a plain toggle; every path that opens or leaves the brief comes
        // through here.
        details = !details;
        audio.play("details", 0.30F, details ? 1 : 0.88F);
    }

    private void close(boolean selected) {
        // Repeated calls keep the first timestamp, so the close animation is not restarted.
        if (closingAt != 0) return;
        closingAt = System.nanoTime();
        if (!selected) audio.play("close", 0.30F, 1);
    }

    @Override
    public void func_146281_b() {
        // Stops menu audio and clears the shared thumb hover so it does not persist outside this
        // screen.
        audio.stop();
        THUMB.hover(null);
    }

    private void drawLinks(double age) {
        for (int row = 0; row < FAMILIES.length; ++row) {
            // The cable runs from the remote key to the socket drawn by drawCard.
            RemoteKey key = RemoteKey.attack(row);
            // The cable starts at the attack key's top on the model, taken as undepressed, and
            // ends at the card's socket. Both are projected to screen space because the view
            // matrix is already popped.
            double[] from = layout.projectRemote(key.x, key.y, key.top(0));
            double[] to = layout.project(layout.socketX(layout.cardX(age, row, hover[row])),
                RemoteMenuLayout.cardY(row) + 20);
            float saved = opacity;
            // Cables fade in with their card's reveal, and opacity is restored after each row.
            opacity *= (float) RemoteMenuLayout.reveal(age, row);
            boolean linkedRow = linked.getFamily() == FAMILIES[row];
            // Cable strength rises from 0.16 with hover, up to 0.78, plus 0.12 for the linked row.
            float strength = 0.16F + 0.62F * hover[row] + (linkedRow ? 0.12F : 0);
            line(from[0], from[1], to[0], to[1], ACCENTS[row], strength);
            if (hover[row] > 0.05F) {
                // On highlighted rows a dot runs along the cable every 0.625 s, fading at both
                // ends through sin(t·π).
                double t = (age * 1.6) % 1;
                disc(from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t,
                    1.1, WHITE, hover[row] * (float) Math.sin(t * Math.PI));
            }
            opacity = saved;
        }
    }

    /** Draws the remote model at full brightness with depth testing enabled. */
    private void drawRemote(double age) {
        // The current lightmap coordinates are saved and full brightness (240, 240) is set so the
        // model draws unlit. The finally block puts the saved values back.
        float lightX = OpenGlHelper.lastBrightnessX, lightY = OpenGlHelper.lastBrightnessY;
        GlStateManager.func_179094_E();
        try {
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240, 240);
            transform.clear();
            transform.put(layout.remoteMatrix()).flip();
            GL11.glMultMatrix(transform);
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            // LEQUAL lets coplanar parts of the model, such as key labels, pass the depth test.
            GlStateManager.func_179143_c(GL11.GL_LEQUAL);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            look.selected = linked;
            look.depress = THUMB.depress;
            look.flash = THUMB.flash;
            // A key under the pointer is highlighted in place of the focused row's key.
            look.focus = keyUnderMouse != null ? keyUnderMouse : RemoteKey.attack(focused);
            look.age = age;
            // The emitter brightness follows the menu fade.
            look.emitter = opacity;
            look.labels = true;
            THUMB.side(layout.side());
            RemoteModel.draw(look);
        } finally {
            GlStateManager.func_179121_F();
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, lightX, lightY);
            // Clearing the depth buffer (256 is the GL depth bit) removes the model's depth
            // values, so later depth-tested drawing is not hidden behind it.
            GlStateManager.func_179086_m(256);
            // The overlay returns to drawing without depth.
            GlStateManager.func_179097_i();
            GlStateManager.func_179132_a(false);
        }
        drawTouch();
    }

    /** The thumb halo and flash rings on pressed keys. */
    private void drawTouch() {
        // Blending is turned back on and culling off, because drawRemote's 3D state may differ
        // from the overlay's.
        GlStateManager.func_179147_l();
        GlStateManager.func_179129_p();
        blend(false);
        double[] tip = THUMB.tip();
        double keyTop = 1.62;
        // Projecting the tip and a point one model unit to the side gives unit, the screen length
        // of one model unit. Rings then scale with the remote's on-screen size.
        double[] at = layout.projectRemote(tip[0], tip[1], keyTop);
        double[] step = layout.projectRemote(tip[0] + 1, tip[1], keyTop);
        double unit = Math.hypot(step[0] - at[0], step[1] - at[1]);
        // Lift is the thumb's height above hover height, in LIFT units, clamped to 0..1.5.
        float lift = (float) clamp((tip[2] - keyTop - RemoteThumb.HOVER) / RemoteThumb.LIFT, 0, 1.5);
        for (RemoteKey key : RemoteKey.KEYS) {
            float flash = THUMB.flash[key.ordinal()];
            // Keys with almost no flash left are skipped.
            if (flash < 0.02F) continue;
            double[] centre = layout.projectRemote(key.x, key.y, key.top(THUMB.depress[key.ordinal()]));
            int color = key.isAttack() ? ACCENTS[key.row()] : 0x9BEFFF;
            // Ring radius starts at the key's half extent plus 0.4 units at full flash and grows
            // by 2.6 more as the flash fades to 0.
            double radius = unit * (Math.max(key.halfWidth, key.halfHeight) + 0.4 + (1 - flash) * 2.6);
            glow(centre[0], centre[1], radius, color, flash * 0.45F);
            arc(centre[0], centre[1], radius, radius, 0, 360, color, flash);
        }
        // Contact ring: grows as the thumb lifts away from the face.
        glow(at[0], at[1], unit * (1.3 + 0.5 * lift), 0x9BEFFF, 0.30F);
        double ring = unit * (0.42 + 0.30 * lift);
        arc(at[0], at[1], ring, ring, 0, 360, WHITE, 0.90F);
        disc(at[0], at[1], unit * 0.14, WHITE, 0.95F);
    }

    private static double secondsSince(long time) {
        // Elapsed seconds since a nanoTime stamp.
        return (System.nanoTime() - time) / 1e9;
    }

    private static KeyBinding[] attackBindings() {
        // Order must match rows and ACCENTS. A new array is built on each call.
        return new KeyBinding[]{ClientControls.RAILGUN, ClientControls.BLACKHOLE,
            ClientControls.CARRIER, ClientControls.SUPERNOVA, ClientControls.GRAVITY};
    }

    private static String clock(double seconds) {
        // 75.3 s formats as "01:15.3".
        return String.format(Locale.ROOT, "%02d:%04.1f", (int) (seconds / 60), seconds % 60);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double smoothstep(double t) {
        // Clamps to 0..1, then eases cubically: 0.25 gives 0.15625 and 0.5 gives 0.5.
        t = clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static String description(AttackId attack) {
        // Fixed brief text per attack; any attack not listed gets the final text.
        if (attack == AttackId.GRAVITY_INVERSION) {
            return "Gravity fails within 180 blocks of the aim. Entities, projectiles and items lift off "
                + "as illusory slabs of terrain tear free and orbit an invisible axis. Gravity flips "
                + "four times, throwing bodies around: 15 damage/s while lifted. Then everything slams "
                + "down: 120 damage and a shockwave. The caster is caught too, spinning with the "
                + "field. 19s. No terrain damage.";
        }
        if (attack == AttackId.KINETIC_RAIN) {
            return "Carrier payload C. The destroyer warps in over the aim and four rails drop out of "
                + "its bay. 96 tungsten rods walk a spiral barrage from 176 blocks inward; every mark "
                + "lights 2.5s before its rod lands: 24 raw damage in 8 blocks, with knockback. Then the "
                + "hammer falls on the centre: 80 damage in 28 blocks. 23s. The caster is exposed in "
                + "survival. No terrain damage.";
        }
        if (attack == AttackId.CARRIER_GUNNERY) {
            // The gunnery text includes the skip binding's current key name at call time.
            return "Carrier payload B. The destroyer warps in over you and a transfer beam lifts you into "
                + "its fire-control gondola. For 30s your crosshair designates: the five ventral twin "
                + "batteries traverse onto it and fire coilgun shells. Hold attack to fire, use for the "
                + "optic. 20 raw damage per shell when it lands, 8-block blast. "
                + ClientControls.SKIP.getDisplayName() + " / Escape returns you home. No terrain damage.";
        }
        if (attack == AttackId.BLACKHOLE) {
            return "A gravity well rises at Y=420. Loaded entities within 1000 blocks follow tilted "
                + "orbits into the accretion disk. Space begins at Y=300. Entities return after 37 "
                + "seconds. Terrain stays intact.";
        }
        if (attack == AttackId.ASTEROID_PULLER) {
            return "Carrier payload A. Smoke marks the drop zone; the destroyer warps in and drops an "
                + "AG-07 Graviton Lance. It harpoons a passing asteroid, bends its path and pulls it "
                + "onto the beacon: 100 damage/s for 4s in a 200-block radius. 43s presentation. "
                + "No terrain damage.";
        }
        if (attack == AttackId.SUPERNOVA) {
            return "GLOBAL WARNING: 100 damage/s for 4s to ALL loaded living entities in this "
                + "dimension, including the caster. A massive star collapses; light outruns its ejecta. "
                + "32s presentation. No terrain damage. Scales are schematic.";
        }
        return "Six orbital mirrors focus sunlight on a 120-block radius. As the cone tightens into a "
            + "column, damage climbs from 0 to 150/s over 3s. The caster is also exposed in survival. "
            + "15s presentation. Terrain stays intact. Select here, then aim and right-click in the "
            + "world to fire.";
    }

    /** Blend the family accents by their weight instead of choosing the "nearest row". */
    private int accent() {
        // Each channel is averaged separately, weighted by row. Two rows at equal weight give the
        // midpoint of each channel, truncated.
        double r = 0, g = 0, b = 0, total = 0;
        for (int row = 0; row < weight.length; row++) {
            int color = ACCENTS[row];
            r += ((color >> 16) & 255) * weight[row];
            g += ((color >> 8) & 255) * weight[row];
            b += (color & 255) * weight[row];
            total += weight[row];
        }
        // With near-zero total weight, the preview row's accent is returned unblended.
        if (total < 0.0001) return ACCENTS[row(preview)];
        return ((int) (r / total) << 16) | ((int) (g / total) << 8) | (int) (b / total);
    }

    /** Continuous row index for the position slider at the top of the panel. */
    private double previewIndex() {
        // With weight 0.75 on row 1 and 0.25 on row 2, the index is 1.25.
        double index = 0, total = 0;
        for (int row = 0; row < weight.length; row++) {
            index += weight[row] * row;
            total += weight[row];
        }
        return total > 0.0001 ? index / total : row(preview);
    }

    private static int mix(int from, int to, float t) {
        // t is clamped to 0..1 and each channel interpolated and rounded. Mixing black and white
        // at 0.5 gives 0x808080.
        float k = Math.max(0, Math.min(1, t));
        int r = Math.round(((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * k);
        int g = Math.round(((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * k);
        int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * k);
        return (r << 16) | (g << 8) | b;
    }

    private int argb(int rgb, float alpha) {
        // Folds alpha and opacity into the top byte for the gradient helper, which takes packed
        // ARGB. The result is clamped to 0..255.
        return (Math.max(0, Math.min(255, Math.round(alpha * opacity * 255))) << 24) | (rgb & 0xFFFFFF);
    }

    private void blend(boolean additive) {
        // Additive mode (source alpha, one) brightens for glows. Normal mode keeps destination
        // alpha built up by ONE, ONE_MINUS_SRC_ALPHA.
        if (additive) {
            GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        }
    }

    private double width(String value, float size) {
        // The font's pixel width times the scale.
        return field_146289_q.func_78256_a(value) * size;
    }

    private void text(String value, double x, double y, int color, float size) {
        text(value, x, y, color, size, 1);
    }

    private void text(String value, double x, double y, int color, float size, float alpha) {
        // Text fainter than 8 of 255 is skipped entirely.
        int a = Math.round(Math.max(0, Math.min(1, alpha * opacity)) * 255);
        if (a < 8) return;
        GlStateManager.func_179094_E();
        // Translating then scaling lets text take fractional positions and sizes. Texturing is
        // re-enabled because every shape helper disables it.
        GlStateManager.func_179137_b(x, y, 0);
        GlStateManager.func_179152_a(size, size, 1);
        GlStateManager.func_179098_w();
        field_146289_q.func_78276_b(value, 0, 0, (a << 24) | (color & 0xFFFFFF));
        GlStateManager.func_179121_F();
    }

    private void textRight(String value, double right, double y, int color, float size) {
        text(value, right - width(value, size), y, color, size);
    }

    private void wrapped(String value, int x, int y, int width, int color, int lineHeight) {
        // The font splits the text into lines no wider than width, each drawn lineHeight apart at
        // scale 1.
        List<String> lines = field_146289_q.func_78271_c(value, width);
        for (int row = 0; row < lines.size(); ++row) {
            text(lines.get(row), x, y + row * lineHeight, color, 1);
        }
    }

    private void fill(double x, double y, double width, double height, int color, float alpha) {
        fillGradient(x, y, width, height, color, alpha, color, alpha, false);
    }

    /**
     * The vertical flag puts from at the top and to at the bottom; otherwise from is on the left
     * and to on the right.
     */
    private void fillGradient(double x, double y, double width, double height,
                              int from, float fromAlpha, int to, float toAlpha, boolean vertical) {
        GlStateManager.func_179090_x();
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder b = tessellator.func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        vertex(b, x, y, from, fromAlpha);
        vertex(b, x, y + height, vertical ? to : from, vertical ? toAlpha : fromAlpha);
        vertex(b, x + width, y + height, to, toAlpha);
        vertex(b, x + width, y, vertical ? from : to, vertical ? fromAlpha : toAlpha);
        tessellator.func_78381_a();
    }

    private void panel(double x, double y, double width, double height, int color, float alpha) {
        panel(x, y, width, height, color, alpha, 5);
    }

    /**
     * A convex octagon filled as a triangle fan from its first vertex, with corners cut by cut.
     */
    private void panel(double x, double y, double width, double height, int color, float alpha, double cut) {
        GlStateManager.func_179090_x();
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder b = tessellator.func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        octagon(b, x, y, width, height, cut, color, alpha);
        tessellator.func_78381_a();
    }

    private void outline(double x, double y, double width, double height, int color, float alpha, double cut) {
        GlStateManager.func_179090_x();
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder b = tessellator.func_178180_c();
        b.func_181668_a(GL11.GL_LINE_LOOP, DefaultVertexFormats.field_181706_f);
        octagon(b, x, y, width, height, cut, color, alpha);
        tessellator.func_78381_a();
    }

    /**
     * Vertices run clockwise from the top-left cut. A cut larger than half the width or height
     * makes the edges cross.
     */
    private void octagon(BufferBuilder b, double x, double y, double width, double height,
                         double cut, int color, float alpha) {
        vertex(b, x + cut, y, color, alpha);
        vertex(b, x + width - cut, y, color, alpha);
        vertex(b, x + width, y + cut, color, alpha);
        vertex(b, x + width, y + height - cut, color, alpha);
        vertex(b, x + width - cut, y + height, color, alpha);
        vertex(b, x + cut, y + height, color, alpha);
        vertex(b, x, y + height - cut, color, alpha);
        vertex(b, x, y + cut, color, alpha);
    }

    /**
     * A parallelogram whose top edge is shifted right by skew relative to the bottom.
     */
    private void slant(double x, double y, double width, double height, double skew, int color, float alpha) {
        GlStateManager.func_179090_x();
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder b = tessellator.func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        vertex(b, x + skew, y, color, alpha);
        vertex(b, x, y + height, color, alpha);
        vertex(b, x + width - skew, y + height, color, alpha);
        vertex(b, x + width, y, color, alpha);
        tessellator.func_78381_a();
    }

    /** Moving hazard stripes for warnings that must reach the eye before text is read. */
    private void hazard(double x, double y, double width, double height, double age) {
        // Stripes repeat every 10 units, 5 wide, leaning by the band height. The pattern drifts 8
        // units/s and wraps every 10, and clamping trims stripes to the box.
        double shift = (age * 8) % 10;
        for (double stripe = x - 10 + shift; stripe < x + width; stripe += 10) {
            GlStateManager.func_179090_x();
            Tessellator tessellator = Tessellator.func_178181_a();
            BufferBuilder b = tessellator.func_178180_c();
            b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            vertex(b, clamp(stripe + height, x, x + width), y, DANGER, 0.6F);
            vertex(b, clamp(stripe, x, x + width), y + height, DANGER, 0.6F);
            vertex(b, clamp(stripe + 5, x, x + width), y + height, DANGER, 0.6F);
            vertex(b, clamp(stripe + 5 + height, x, x + width), y, DANGER, 0.6F);
            tessellator.func_78381_a();
        }
    }

    private void line(double x1, double y1, double x2, double y2, int color, float alpha) {
        GlStateManager.func_179090_x();
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder b = tessellator.func_178180_c();
        b.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        vertex(b, x1, y1, color, alpha);
        vertex(b, x2, y2, color, alpha);
        tessellator.func_78381_a();
    }

    private void arc(double x, double y, double rx, double ry, double start, double end,
                     int color, float alpha) {
        GlStateManager.func_179090_x();
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder b = tessellator.func_178180_c();
        b.func_181668_a(GL11.GL_LINE_STRIP, DefaultVertexFormats.field_181706_f);
        // One segment per 6° with at least 12, so a full circle gets 60. The end angle is included
        // so open arcs reach their end.
        int segments = Math.max(12, (int) ((end - start) / 6));
        for (int i = 0; i <= segments; ++i) {
            double a = Math.toRadians(start + (end - start) * i / segments);
            vertex(b, x + Math.cos(a) * rx, y + Math.sin(a) * ry, color, alpha);
        }
        tessellator.func_78381_a();
    }

    private void disc(double x, double y, double radius, int color, float alpha) {
        GlStateManager.func_179090_x();
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder b = tessellator.func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        vertex(b, x, y, color, alpha);
        // 33 rim points with the last equal to the first close the fan.
        for (int i = 0; i <= 32; ++i) {
            double a = i * Math.PI / 16;
            vertex(b, x + Math.cos(a) * radius, y + Math.sin(a) * radius, color, alpha);
        }
        tessellator.func_78381_a();
    }

    /** Additive radial glow that fades to transparent at the rim. */
    private void glow(double x, double y, double radius, int color, float alpha) {
        // The centre is at full alpha and the rim at zero, added to what is behind. Normal
        // blending is restored afterwards.
        blend(true);
        GlStateManager.func_179090_x();
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder b = tessellator.func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        vertex(b, x, y, color, alpha);
        for (int i = 0; i <= 32; ++i) {
            double a = i * Math.PI / 16;
            vertex(b, x + Math.cos(a) * radius, y + Math.sin(a) * radius, color, 0);
        }
        tessellator.func_78381_a();
        blend(false);
    }

    private void radar(double x, double y, double radius, double angle, int color, float alpha) {
        blend(true);
        GlStateManager.func_179090_x();
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder b = tessellator.func_178180_c();
        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        vertex(b, x, y, color, alpha * 0.60F);
        for (int i = 0; i <= 16; ++i) {
            // A 70° wedge trailing the sweep angle. Its alpha ramps from 0 at the trailing edge to
            // full at the leading edge, marked by a line at 2.5 times alpha.
            double a = Math.toRadians(angle - 70 + 70.0 * i / 16);
            vertex(b, x + Math.cos(a) * radius, y + Math.sin(a) * radius, color, alpha * i / 16F);
        }
        tessellator.func_78381_a();
        double lead = Math.toRadians(angle);
        line(x, y, x + Math.cos(lead) * radius, y + Math.sin(lead) * radius, color, alpha * 2.5F);
        blend(false);
    }

    private void brackets(double x, double y, double width, double height, int color, double size) {
        // Four L-shaped corners, each with arms of the given size pointing into the rectangle.
        for (int side = 0; side < 2; ++side) for (int edge = 0; edge < 2; ++edge) {
            double px = x + side * width, py = y + edge * height;
            line(px, py, px + (side == 0 ? size : -size), py, color, 0.85F);
            line(px, py, px, py + (edge == 0 ? size : -size), color, 0.85F);
        }
    }

    private void vertex(BufferBuilder b, double x, double y, int color, float alpha) {
        // Every shape helper passes through here, so opacity fades all geometry at once. Vertices
        // sit at z = 0 and alpha is clamped to 0..1.
        b.func_181662_b(x, y, 0).func_181666_a(((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F,
            (color & 255) / 255F, Math.max(0, Math.min(1, alpha * opacity))).func_181675_d();
    }
}
