// Stand-in of the host (Minecraft 1.12.2 + Forge): what the game loop does on the client, for the launcher to call.
package net.minecraft.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.tileentity.TileEntityItemStackRenderer;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderBlockOverlayEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderSpecificHandEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.input.StandinInput;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.StandinGL;
import org.lwjgl.util.glu.GLU;

/**
 * Stand-in only. The launcher's client mode: start, set the world and player, then per game tick
 * tick() and renderFrame(partialTicks); input goes through the key and mouse methods; frame
 * statistics are read after each frame.
 */
public final class StandinClient {
    /** The field of view before FOVModifier handlers, in degrees. */
    public static float fov = 70.0F;
    /** Called once per press of the use button (right click) taken in a client tick; may be null. */
    public static Runnable useItemHandler;
    /** The movement input of the last client tick, after InputUpdateEvent handlers changed it. */
    public static MovementInput movementInput = new MovementInput();

    private static final ItemStack[] heldStacks = new ItemStack[EnumHand.values().length];
    private static final int[] heldTicks = new int[EnumHand.values().length];
    private static int heldSlot;
    private static List<String> lastStrings = new ArrayList<>();
    private static String lastCamera = "none";

    private StandinClient() {
    }

    /** Makes the Minecraft singleton with a display of the given size in pixels. */
    public static Minecraft start(int displayWidth, int displayHeight) {
        Minecraft mc = new Minecraft(displayWidth, displayHeight);
        GL11.glViewport(0, 0, displayWidth, displayHeight);
        for (int cap : new int[]{GL11.GL_DEPTH_TEST, GL11.GL_TEXTURE_2D, GL11.GL_ALPHA_TEST, GL11.GL_CULL_FACE})
            GL11.glEnable(cap);
        return mc;
    }

    /** Posts ModelRegistryEvent, as Forge does once the mods are set up. */
    public static void loadModels() {
        MinecraftForge.EVENT_BUS.post(new ModelRegistryEvent());
    }

    /** Sets the client world and player (either may be null); the camera views from the player. */
    public static void setWorld(WorldClient world, EntityPlayerSP player) {
        Minecraft mc = Minecraft.func_71410_x();
        mc.field_71441_e = world;
        mc.field_71439_g = player;
        mc.func_175607_a(player);
    }

    public static void runScheduledTasks() {
        Minecraft mc = Minecraft.func_71410_x();
        for (Runnable task; (task = mc.scheduledTasks.poll()) != null; ) task.run();
    }

    /**
     * One client tick: scheduled tasks, ClientTickEvent START, the screen's updateScreen, the
     * movement input (InputUpdateEvent), presses of use (useItemHandler) and attack, sound
     * updates unless paused, ClientTickEvent END.
     */
    public static void tick() {
        Minecraft mc = Minecraft.func_71410_x();
        runScheduledTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.field_71462_r != null) mc.field_71462_r.func_73876_c();
        EntityPlayerSP player = mc.field_71439_g;
        if (mc.field_71441_e != null && player != null) {
            MovementInput input = new MovementInput();
            input.field_192832_b = (Keyboard.isKeyDown(Keyboard.getKeyIndex("W")) ? 1 : 0)
                    - (Keyboard.isKeyDown(Keyboard.getKeyIndex("S")) ? 1 : 0);
            input.field_78902_a = (Keyboard.isKeyDown(Keyboard.getKeyIndex("A")) ? 1 : 0)
                    - (Keyboard.isKeyDown(Keyboard.getKeyIndex("D")) ? 1 : 0);
            input.field_78901_c = Keyboard.isKeyDown(Keyboard.getKeyIndex("SPACE"));
            input.field_78899_d = Keyboard.isKeyDown(Keyboard.getKeyIndex("LSHIFT"));
            MinecraftForge.EVENT_BUS.post(new InputUpdateEvent(player, input));
            movementInput = input;
            int slot = player.field_71071_by.field_70461_c;
            for (EnumHand hand : EnumHand.values()) {
                ItemStack stack = player.func_184586_b(hand);
                ItemStack old = heldStacks[hand.ordinal()];
                boolean slotChanged = hand == EnumHand.MAIN_HAND && slot != heldSlot;
                boolean reequip = old == null || old.func_190926_b() != stack.func_190926_b()
                        || !stack.func_190926_b() && stack.func_77973_b().shouldCauseReequipAnimation(old, stack, slotChanged);
                heldTicks[hand.ordinal()] = reequip ? 0 : heldTicks[hand.ordinal()] + 1;
                heldStacks[hand.ordinal()] = stack;
            }
            heldSlot = slot;
        }
        while (mc.field_71474_y.field_74313_G.func_151468_f())
            if (useItemHandler != null && mc.field_71462_r == null) useItemHandler.run();
        while (mc.field_71474_y.field_74312_F.func_151468_f()) {
            // Attacking hits nothing here: no entity is targeted by the stand-in.
        }
        if (!mc.func_147113_T()) mc.func_147118_V().tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // ---- input ----

    /** A key going down then up. */
    public static void pressKey(int key) throws IOException {
        key(key, true);
        key(key, false);
    }

    /**
     * A key event. With a screen open, a key going down goes to its keyTyped; otherwise the key
     * bindings take it (Escape opens the pause menu, F5 cycles the third-person view) and
     * KeyInputEvent is posted.
     */
    public static void key(int key, boolean down) throws IOException {
        Minecraft mc = Minecraft.func_71410_x();
        StandinInput.setKeyDown(key, down);
        if (mc.field_71462_r != null) {
            String name = Keyboard.getKeyName(key);
            char typed = name != null && name.length() == 1 ? Character.toLowerCase(name.charAt(0)) : 0;
            if (down) mc.field_71462_r.typeKey(typed, key);
            return;
        }
        KeyBinding.func_74510_a(key, down);
        if (down) KeyBinding.press(key);
        if (down && key == Keyboard.KEY_ESCAPE && mc.field_71441_e != null) mc.func_147108_a(new GuiIngameMenu());
        if (down && key == Keyboard.getKeyIndex("F5")) mc.field_71474_y.field_74320_O = (mc.field_71474_y.field_74320_O + 1) % 3;
        MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent());
    }

    /**
     * A mouse button event (0 attack, 1 use). With a screen open, a button going down clicks it
     * at the pointer; otherwise MouseEvent is posted and, unless canceled, the bindings take it.
     */
    public static void mouseButton(int button, boolean down) throws IOException {
        Minecraft mc = Minecraft.func_71410_x();
        StandinInput.setButtonDown(button, down);
        if (mc.field_71462_r != null) {
            if (down) mc.field_71462_r.click(mouseX(), mouseY(), button);
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new MouseEvent(button))) return;
        KeyBinding.func_74510_a(button - 100, down);
        if (down) KeyBinding.press(button - 100);
    }

    /** Moves the pointer to (x, y) in scaled screen coordinates. */
    public static void moveMouse(int x, int y) {
        Minecraft mc = Minecraft.func_71410_x();
        int scale = resolution().scale();
        StandinInput.setMousePosition(x * scale, mc.displayHeight - 1 - y * scale);
    }

    /** A click at (x, y) in scaled screen coordinates. */
    public static void click(int x, int y, int button) throws IOException {
        moveMouse(x, y);
        mouseButton(button, true);
        mouseButton(button, false);
    }

    public static int mouseX() {
        return Mouse.getX() / resolution().scale();
    }

    public static int mouseY() {
        Minecraft mc = Minecraft.func_71410_x();
        return (mc.displayHeight - 1 - Mouse.getY()) / resolution().scale();
    }

    /** The registered key binding whose translation key ends with "." + name, or null. */
    public static KeyBinding keyBinding(String name) {
        for (KeyBinding binding : ClientRegistry.keyBindings())
            if (binding.description().endsWith("." + name)) return binding;
        return null;
    }

    public static ScaledResolution resolution() {
        Minecraft mc = Minecraft.func_71410_x();
        return new ScaledResolution(mc.displayWidth, mc.displayHeight);
    }

    // ---- one frame ----

    /**
     * RenderTickEvent START; with a world: the scene framebuffer, camera (FOVModifier,
     * CameraSetup), fog (FogColors, FogDensity), visible terrain, entity passes 0 and 1 (living
     * render events), RenderWorldLastEvent, the hands (RenderHandEvent, RenderSpecificHandEvent),
     * the block overlay event and the overlay (RenderGameOverlayEvent ALL and its parts); then the
     * open screen's drawScreen and RenderTickEvent END. Counters start again with each frame.
     */
    public static void renderFrame(float partialTicks) {
        Minecraft mc = Minecraft.func_71410_x();
        StandinGL.beginFrame();
        lastCamera = "none";
        mc.field_71466_p.takeDrawn();
        mc.renderPartialTicks = partialTicks;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTicks));
        ScaledResolution resolution = resolution();
        bindFramebuffer(mc.func_147110_a().field_147616_f);
        GL11.glViewport(0, 0, mc.displayWidth, mc.displayHeight);
        if (mc.field_71441_e != null && mc.field_71439_g != null) {
            Entity view = mc.func_175606_aa() != null ? mc.func_175606_aa() : mc.field_71439_g;
            renderWorld(mc, view, partialTicks);
            overlay(resolution);
            hud(mc, resolution, partialTicks);
        }
        if (mc.field_71462_r != null) {
            overlay(resolution);
            mc.field_71462_r.func_73863_a(mouseX(), mouseY(), partialTicks);
        }
        bindFramebuffer(0);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTicks));
        lastStrings = mc.field_71466_p.takeDrawn();
    }

    private static void bindFramebuffer(int framebuffer) {
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
    }

    private static void renderWorld(Minecraft mc, Entity view, float partialTicks) {
        float far = mc.field_71474_y.field_151451_c * 16;
        mc.field_71460_t.setFarPlane(far);
        double x = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partialTicks;
        double y = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partialTicks;
        double z = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partialTicks;
        Vec3d fog = mc.field_71441_e.func_72948_g(partialTicks);
        MinecraftForge.EVENT_BUS.post(new EntityViewRenderEvent.FogColors(view, partialTicks,
                (float) fog.field_72450_a, (float) fog.field_72448_b, (float) fog.field_72449_c));
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        EntityViewRenderEvent.FOVModifier fovEvent = new EntityViewRenderEvent.FOVModifier(view, partialTicks, fov);
        MinecraftForge.EVENT_BUS.post(fovEvent);
        float aspect = (float) mc.displayWidth / mc.displayHeight;
        GLU.gluPerspective(fovEvent.getFOV(), aspect, 0.05F, far * (float) Math.sqrt(2));
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        int thirdPerson = mc.field_71474_y.field_74320_O;
        if (thirdPerson != 0) GlStateManager.func_179109_b(0, 0, -4);
        float yaw = view.field_70126_B + (view.field_70177_z - view.field_70126_B) * partialTicks + 180.0F;
        float pitch = view.field_70127_C + (view.field_70125_A - view.field_70127_C) * partialTicks;
        if (thirdPerson == 2) {
            yaw += 180.0F;
            pitch = -pitch;
        }
        EntityViewRenderEvent.CameraSetup camera = new EntityViewRenderEvent.CameraSetup(view, partialTicks, yaw,
                pitch, 0.0F);
        MinecraftForge.EVENT_BUS.post(camera);
        GlStateManager.func_179114_b(camera.getRoll(), 0, 0, 1);
        GlStateManager.func_179114_b(camera.getPitch(), 1, 0, 0);
        GlStateManager.func_179114_b(camera.getYaw(), 0, 1, 0);
        GlStateManager.func_179109_b(0, -view.func_70047_e(), 0);
        // The far clip of the projection as the camera events left it: m14 / (m10 + 1).
        java.nio.FloatBuffer projection = org.lwjgl.BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
        lastCamera = String.format(java.util.Locale.ROOT, "%s at %.1f %.1f %.1f yaw=%.1f pitch=%.1f roll=%.1f fov=%.1f far=%.0f",
                view.describe(), x, y + view.func_70047_e(), z, camera.getYaw() - 180.0F, camera.getPitch(), camera.getRoll(),
                fovEvent.getFOV(), projection.get(14) / (projection.get(10) + 1.0F));

        if (!MinecraftForge.EVENT_BUS.post(new EntityViewRenderEvent.FogDensity(view, partialTicks, 0.1F))) GlStateManager.func_187430_a(GlStateManager.FogMode.LINEAR);
        GL11.glEnable(GL11.GL_FOG);

        Frustum frustum = new Frustum();
        frustum.func_78547_a(x, y, z);
        mc.field_71438_f.setupTerrain(mc.field_71441_e, x, y, z, frustum);
        RenderHelper.func_74519_b();
        mc.field_71460_t.func_180436_i();
        ForgeHooksClient.setRenderPass(0);
        mc.field_71438_f.renderEntities(view, frustum, partialTicks);
        RenderHelper.func_74518_a();
        mc.field_71460_t.func_175072_h();
        ForgeHooksClient.setRenderPass(1);
        mc.field_71438_f.renderEntities(view, frustum, partialTicks);
        ForgeHooksClient.setRenderPass(-1);
        MinecraftForge.EVENT_BUS.post(new RenderWorldLastEvent(partialTicks));

        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GLU.gluPerspective(fov, aspect, 0.05F, far * 2);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        if (!MinecraftForge.EVENT_BUS.post(new RenderHandEvent()) && thirdPerson == 0
                && view == mc.field_71439_g && !mc.field_71439_g.func_175149_v()) {
            for (EnumHand hand : EnumHand.values()) {
                ItemStack stack = mc.field_71439_g.func_184586_b(hand);
                if (hand == EnumHand.OFF_HAND && stack.func_190926_b()) continue;
                float equip = Math.max(0, 1 - 0.4F * (heldTicks[hand.ordinal()] + partialTicks));
                MinecraftForge.EVENT_BUS.post(new RenderSpecificHandEvent(hand, 0.0F, equip, stack));
            }
        }
        if (thirdPerson == 0) {
            IBlockState inside = mc.field_71441_e.func_180495_p(new BlockPos(x, y + view.func_70047_e(), z));
            if (inside.func_185914_p())
                MinecraftForge.EVENT_BUS.post(new RenderBlockOverlayEvent());
        }
    }

    /** GUI projection: scaled screen pixels, y down. */
    private static void overlay(ScaledResolution resolution) {
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0, resolution.func_78326_a(), resolution.func_78328_b(), 0, 1000, 3000);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GlStateManager.func_179109_b(0, 0, -2000);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /** ALL, then its parts: the crosshairs, the hotbar (not for spectators), and in survival and adventure the bars. */
    private static void hud(Minecraft mc, ScaledResolution resolution, float partialTicks) {
        if (MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Pre(partialTicks, resolution,
                RenderGameOverlayEvent.ElementType.ALL))) return;
        List<RenderGameOverlayEvent.ElementType> parts = new ArrayList<>();
        parts.add(RenderGameOverlayEvent.ElementType.CROSSHAIRS);
        EntityPlayerSP player = mc.field_71439_g;
        if (!player.func_175149_v()) parts.add(RenderGameOverlayEvent.ElementType.HOTBAR);
        if (!player.func_175149_v() && !player.func_184812_l_()) {
            parts.add(RenderGameOverlayEvent.ElementType.HEALTH);
            parts.add(RenderGameOverlayEvent.ElementType.ARMOR);
            parts.add(RenderGameOverlayEvent.ElementType.FOOD);
            parts.add(RenderGameOverlayEvent.ElementType.EXPERIENCE);
        }
        for (RenderGameOverlayEvent.ElementType part : parts) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Pre(partialTicks, resolution, part))) continue;
            if (part == RenderGameOverlayEvent.ElementType.HOTBAR) hotbar(player, resolution);
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partialTicks, resolution, part));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partialTicks, resolution,
                RenderGameOverlayEvent.ElementType.ALL));
    }

    /** The hotbar's items drawn in code (those with a TileEntityItemStackRenderer), 16 pixels each. */
    private static void hotbar(EntityPlayerSP player, ScaledResolution resolution) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.field_71071_by.mainInventory[slot];
            if (stack == null || stack.func_190926_b()) continue;
            TileEntityItemStackRenderer renderer = stack.func_77973_b().getTileEntityItemStackRenderer();
            if (renderer == null) continue;
            GlStateManager.func_179094_E();
            try {
                GlStateManager.func_179109_b(resolution.func_78326_a() / 2 - 88 + slot * 20, resolution.func_78328_b() - 19, 0);
                GlStateManager.func_179152_a(16, 16, 16);
                renderer.func_179022_a(stack);
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }

    // ---- frame statistics ----

    public static List<Integer> draws() {
        return StandinGL.draws();
    }

    public static long vertices() {
        return StandinGL.vertices();
    }

    /** Stacks left deeper or shallower than at the frame's start, then GL errors of the frame. */
    public static List<String> frameProblems() {
        List<String> problems = new ArrayList<>();
        for (String stack : StandinGL.unbalancedStacks()) problems.add("unbalanced " + stack);
        problems.addAll(StandinGL.errors());
        return problems;
    }

    /** The strings drawn in the last frame, in order. */
    public static List<String> strings() {
        return new ArrayList<>(lastStrings);
    }

    /** The camera of the last frame (view entity, eye, yaw, pitch, roll, field of view, far clip), or "none". */
    public static String camera() {
        return lastCamera;
    }

    /** The open screen's class name, or null. */
    public static String screen() {
        GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        return screen == null ? null : screen.getClass().getSimpleName();
    }
}
