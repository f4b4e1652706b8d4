package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.common.ItemOrbitalRemote;
import fr.brasabex.beyondthespace.common.LaunchController;
import fr.brasabex.beyondthespace.common.SpaceRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.EnumHandSide;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.client.event.RenderSpecificHandEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * First-person rendering of the remote: draws the held remote and the hand, and feeds
 * right-clicks on the item to the thumb.
 */
final class RemoteFirstPerson {

    /** Thumb of the player's active remote. */
    static final RemoteThumb THUMB = new RemoteThumb();

    /** Placement of the model in the hand: offset, yaw/pitch/roll and scale. */
    static final float X = -0.10f, Y = 0.27f, Z = 0.02f;
    static final float YAW = -15, PITCH = -27, ROLL = 9;
    static final float SCALE = 0.02625f;

    /** Duration of the raise animation after the skill menu closes. */
    private static final double RAISE_SECONDS = 0.28;

    /** Thumb used for a remote other than the active one. */
    private final RemoteThumb spare = new RemoteThumb();

    /** Per hand: ticks the remote has been held in the same slot (-1 when not held), and that slot. */
    private final int[] heldTicks = new int[]{-1, -1}, slots = new int[]{-1, -1};
    /**
     * Zero means no frame yet, so the first frame advances the thumbs by 0.
     */
    private long lastFrame;
    /** When the skill menu last closed. */
    private long raisedAt;
    private boolean menuOpen;

    /** Presses a key on the thumb if the player holds a remote. */
    static void press(RemoteKey key){
        Minecraft mc = Minecraft.func_71410_x();
        if(mc.field_71439_g != null && !LaunchController.remote(mc.field_71439_g).func_190926_b()){
            THUMB.press(key);
        }
    }

    /**
     * The look of the remote: selection from the stack, wall-clock age, and the thumb state when
     * the stack is the player's active remote.
     */
    static RemoteModel.Look look(ItemStack stack, boolean labels){
        Minecraft mc = Minecraft.func_71410_x();
        RemoteModel.Look look = new RemoteModel.Look();
        look.selected = ItemOrbitalRemote.selected(stack);
        // Taken modulo one hour, so the value stays below 3600 seconds and wraps to 0 every hour.
        look.age = System.nanoTime() % 3_600_000_000_000L / 1e9;
        look.labels = labels;
        // Identity comparison: only the exact stack instance returned for the player gets the
        // thumb state, not an equal copy.
        if(mc.field_71439_g != null && stack == LaunchController.remote(mc.field_71439_g)){
            look.depress = THUMB.depress;
            look.flash = THUMB.flash;
        }
        return look;
    }

    /**
     * Runs once per frame, at its start: animates the thumbs against the real frame delta and
     * notes when the skill menu closes.
     */
    @SubscribeEvent
    public void frame(TickEvent.RenderTickEvent event){
        if(event.phase != TickEvent.Phase.START) return;

        long now = System.nanoTime();
        double dt = lastFrame == 0 ? 0 : (now - lastFrame) / 1e9;
        lastFrame = now;

        THUMB.update(dt);
        spare.update(dt);

        // Closing the skill menu starts the raise animation.
        boolean open = Minecraft.func_71410_x().field_71462_r instanceof SkillMenu;
        // Only the open-to-closed transition starts the raise; reopening does not clear raisedAt.
        if(menuOpen && !open) raisedAt = now;
        menuOpen = open;
    }

    /** Counts, per hand, how long the remote has been held in the same slot. */
    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event){
        if(event.phase != TickEvent.Phase.END) return;

        EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
        for(EnumHand hand : EnumHand.values()){
            int i = hand.ordinal();
            boolean remote = player != null && player.func_184586_b(hand).func_77973_b() == SpaceRegistry.REMOTE;
            // The off hand always uses slot 40, so only the main hand's count restarts on a hotbar
            // change.
            int slot = player == null ? -1 : hand == EnumHand.MAIN_HAND ? player.field_71071_by.field_70461_c : 40;
            // Changing slot restarts the count; not holding the remote resets it.
            heldTicks[i] = remote ? (slot == slots[i] && heldTicks[i] >= 0 ? heldTicks[i] + 1 : 0) : -1;
            slots[i] = slot;
        }
    }

    /**
     * Right-click on the item presses Fire; sneaking presses the attack key of the next
     * selection's family instead.
     */
    @SubscribeEvent
    public void use(PlayerInteractEvent.RightClickItem event){
        Minecraft mc = Minecraft.func_71410_x();
        // Only this client's own player using the remote counts; other players and the server side
        // are ignored.
        if(!event.getWorld().field_72995_K || event.getEntityPlayer() != mc.field_71439_g
                || event.getItemStack().func_77973_b() != SpaceRegistry.REMOTE) return;
        if(!mc.field_71439_g.func_70093_af()){
            press(RemoteKey.FIRE);
        } else {
            press(RemoteKey.attack(ItemOrbitalRemote.selected(event.getItemStack()).next().getFamily().ordinal()));
        }
    }

    /**
     * Replaces the vanilla hand render for the remote: draws the model and the hand, hidden
     * while the skill menu is open.
     */
    @SubscribeEvent
    public void hand(RenderSpecificHandEvent event){
        ItemStack stack = event.getItemStack();
        if(stack.func_77973_b() != SpaceRegistry.REMOTE) return;

        // Canceled before the early returns, so the vanilla hand is never drawn for the remote,
        // even while the menu is open.
        event.setCanceled(true);
        Minecraft mc = Minecraft.func_71410_x();
        if(mc.field_71462_r instanceof SkillMenu) return;
        if(mc.field_71439_g == null) return;

        EnumHand hand = event.getHand();
        EnumHandSide side = hand == EnumHand.MAIN_HAND
                ? mc.field_71439_g.func_184591_cq() : mc.field_71439_g.func_184591_cq().func_188468_a();
        // s mirrors the x offsets, yaw and roll for a left-side hand.
        int s = side == EnumHandSide.RIGHT ? 1 : -1;

        // Once held for a few ticks in the same slot, the equip animation is skipped.
        float equip = heldTicks[hand.ordinal()] >= 5
                ? 0 : event.getEquipProgress();

        // After the skill menu closes, the remote rises back from lowered.
        double since = (System.nanoTime() - raisedAt) / 1e9;
        if(raisedAt != 0 && since < RAISE_SECONDS){
            double t = since / RAISE_SECONDS;
            // Cubic ease-out: halfway through the raise, equip is 0.125, about 0.075 below rest.
            equip = Math.max(equip, ((float) ((1 - t) * (1 - t) * (1 - t))));
        }

        float swing = event.getSwingProgress();
        float root = MathHelper.func_76129_c(swing);
        float pi = (float) Math.PI;

        // A remote other than the active one gets the spare thumb, so it never shows the active
        // remote's presses.
        RemoteThumb thumb = stack == LaunchController.remote(mc.field_71439_g) ? THUMB : spare;

        GlStateManager.func_179094_E();
        // The finally block pops the matrix even if drawing throws, keeping the GL stack balanced.
        try {
            GlStateManager.func_179109_b(s * -0.4f * MathHelper.func_76126_a(root * pi),
                    0.2f * MathHelper.func_76126_a(root * pi * 2), -0.2f * MathHelper.func_76126_a(swing * pi));

            // Hand position, lowered by the equip progress.
            GlStateManager.func_179109_b(s * 0.56f, -0.52f - 0.6f * equip, -0.72f);

            // Swing animation.
            float arc = MathHelper.func_76126_a(swing * swing * pi);
            float lift = MathHelper.func_76126_a(root * pi);
            GlStateManager.func_179114_b(s * (45.0f - 20.0f * arc), 0, 1, 0);
            GlStateManager.func_179114_b(s * -20 * lift, 0, 0, 1);
            GlStateManager.func_179114_b(-80.0f * lift, 1, 0, 0);

            GlStateManager.func_179114_b(s * -45, 0, 1, 0);

            // Placement of the model in the hand.
            GlStateManager.func_179109_b(s * X, Y, Z);
            GlStateManager.func_179114_b(s * YAW, 0, 1, 0);
            GlStateManager.func_179114_b(PITCH, 1, 0, 0);
            GlStateManager.func_179114_b(s * ROLL, 0, 0, 1);
            GlStateManager.func_179152_a(SCALE, SCALE, SCALE);

            thumb.side(s);
            RemoteModel.Look look = look(stack, true);
            // look() only fills thumb state for the active stack, so the spare's state is copied
            // in here.
            if(thumb == spare){
                look.depress = spare.depress;
                look.flash = spare.flash;
            }
            RemoteModel.draw(look);
            RemoteHand.draw(mc.field_71439_g, thumb, 18);
        } finally {
            GlStateManager.func_179121_F();
        }
    }
}
