// Stand-in of the host (Minecraft 1.12.2): the client singleton with its world, player, screen and renderers.
package net.minecraft.client;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.color.BlockColors;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;

/** Made by StandinClient.start; tasks scheduled from another thread run at the next client tick. */
public class Minecraft {
    private static Minecraft instance;

    public EntityPlayerSP field_71439_g;
    public WorldClient field_71441_e;
    public GuiScreen field_71462_r;
    public GameSettings field_71474_y = new GameSettings();
    public FontRenderer field_71466_p = new FontRenderer();
    public EntityRenderer field_71460_t = new EntityRenderer();
    public RenderGlobal field_71438_f = new RenderGlobal(this);
    public Entity field_147125_j;
    /** Whether chunk occlusion culling is on. */
    public boolean field_175612_E = true;
    final int displayWidth;
    final int displayHeight;
    final Thread thread = Thread.currentThread();
    final ConcurrentLinkedQueue<Runnable> scheduledTasks = new ConcurrentLinkedQueue<>();
    float renderPartialTicks;
    private final TextureManager textureManager = new TextureManager();
    private final SoundHandler soundHandler = new SoundHandler();
    private final RenderManager renderManager = new RenderManager();
    private final BlockRendererDispatcher blockRenderer = new BlockRendererDispatcher(textureManager.blocks());
    private final BlockColors blockColors = new BlockColors();
    private final Framebuffer framebuffer;
    private Entity renderViewEntity;

    Minecraft(int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        framebuffer = new Framebuffer(displayWidth, displayHeight, true);
        instance = this;
    }

    public static Minecraft func_71410_x() {
        return instance;
    }

    /**
     * Closes the open screen (onGuiClosed) and opens the new one at the scaled size (initGui).
     * Opening the screen that is already open does nothing but initialise it again.
     */
    public void func_147108_a(GuiScreen screen) {
        GuiScreen old = field_71462_r;
        if (old != null && old != screen) {
            System.out.println("[screen] close " + name(old));
            old.func_146281_b();
        }
        field_71462_r = screen;
        if (screen != null) {
            if (screen != old) System.out.println("[screen] open " + name(screen));
            ScaledResolution resolution = new ScaledResolution(displayWidth, displayHeight);
            screen.open(this, resolution.func_78326_a(), resolution.func_78328_b());
        }
    }

    private static String name(GuiScreen screen) {
        return screen.getClass().getSimpleName();
    }

    /** Runs the task now on the client thread; from any other thread it waits for the next tick. */
    public void func_152344_a(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else scheduledTasks.add(task);
    }

    /** Paused while an open screen pauses the game (single player). */
    public boolean func_147113_T() {
        return field_71462_r != null && field_71462_r.func_73868_f();
    }

    public Framebuffer func_147110_a() {
        return framebuffer;
    }

    public SoundHandler func_147118_V() {
        return soundHandler;
    }

    public TextureManager func_110434_K() {
        return textureManager;
    }

    public RenderManager func_175598_ae() {
        return renderManager;
    }

    public BlockRendererDispatcher func_175602_ab() {
        return blockRenderer;
    }

    public BlockColors func_184125_al() {
        return blockColors;
    }

    public Entity func_175606_aa() {
        return renderViewEntity;
    }

    public void func_175607_a(Entity entity) {
        renderViewEntity = entity;
    }

    public float func_184121_ak() {
        return renderPartialTicks;
    }
}
