/*
 * Handles the orbital remote on the client through static Forge event handlers. The first handler
 * registers the remote's inventory model. The second handles key input: it ignores input with no
 * world or player or when a screen is open, and uses up remote-key presses while gunnery is
 * active. SKIP toggles films whether or not a remote is held, and the other keys only act with an
 * authorised, non-empty remote, each animating the remote and sending a selection request or
 * opening the menu. The third draws the selected attack's label and a control hint at the bottom
 * right of the HUD.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AttackFamily;
import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.SpaceServices;
import fr.brasabex.beyondthespace.api.network.SpaceNetwork;
import fr.brasabex.beyondthespace.common.ItemOrbitalRemote;
import fr.brasabex.beyondthespace.common.LaunchController;
import fr.brasabex.beyondthespace.common.SpaceRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import org.lwjgl.input.Keyboard;

/** Key bindings, remote item model and HUD label for the orbital remote. */
public final class ClientControls {
    /**
     * All seven bindings share one category, and their names take the form
     * key.beyondthespace.<name>.
     */
    static final KeyBinding MENU = key("menu", Keyboard.KEY_V);
    static final KeyBinding RAILGUN = key("railgun", Keyboard.KEY_R);
    static final KeyBinding BLACKHOLE = key("blackhole", Keyboard.KEY_B);
    static final KeyBinding CARRIER = key("moon_attract", Keyboard.KEY_M);
    static final KeyBinding SUPERNOVA = key("supernova", Keyboard.KEY_N);
    static final KeyBinding GRAVITY = key("gravity_inversion", Keyboard.KEY_G);
    static final KeyBinding SKIP = key("skip", Keyboard.KEY_P);

    private ClientControls() {
    }

    private static KeyBinding key(String name, int code) {
        return new KeyBinding("key.beyondthespace." + name, code, "key.categories.beyondthespace");
    }

    /**
     * Called from client preInit.
     */
    static void register() {
        for (KeyBinding key : new KeyBinding[]{MENU, RAILGUN, BLACKHOLE, CARRIER, SUPERNOVA, GRAVITY, SKIP})
            ClientRegistry.registerKeyBinding(key);
    }

    @SubscribeEvent
    public static void models(ModelRegistryEvent event) {
        // Metadata 0 of the remote uses its registry name with the inventory variant.
        Item item = SpaceRegistry.REMOTE;
        ModelLoader.setCustomModelResourceLocation(item, 0,
                new ModelResourceLocation(item.getRegistryName(), "inventory"));
    }

    @SubscribeEvent
    public static void input(InputEvent.KeyInputEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // No input is handled while a screen is open or before a world and player exist.
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
        // While gunnery is active, remote-key presses are used up and dropped instead of being
        // queued.
        if (CarrierGunneryClient.active()) {
            ignoreRemoteKeys();
            return;
        }
        // Checked before the remote check, so films can be toggled without holding a remote.
        if (SKIP.func_151468_f()) {
            RemoteFirstPerson.press(RemoteKey.SKIP);
            // Toggles cinematic films for this client only.
            LocalClientBridge.filmsEnabled = !LocalClientBridge.filmsEnabled;
            SpaceServices.client().stopPresentation();
            mc.field_71439_g.func_146105_b(new TextComponentString("Beyond The Space films: "
                    + (LocalClientBridge.filmsEnabled ? "ON" : "OFF")), true);
        }
        // Every key below needs a non-empty remote stack and an authorised player; otherwise their
        // presses are used up.
        ItemStack stack = LaunchController.remote(mc.field_71439_g);
        if (stack.func_190926_b() || !ItemOrbitalRemote.authorized(mc.field_71439_g)) {
            ignoreRemoteKeys();
            return;
        }
        // Each func_151468_f call handles at most one pending press.
        if (RAILGUN.func_151468_f()) {
            RemoteFirstPerson.press(RemoteKey.RAILGUN);
            SpaceNetwork.requestSelection(AttackId.RAILGUN);
        }
        if (BLACKHOLE.func_151468_f()) {
            RemoteFirstPerson.press(RemoteKey.BLACKHOLE);
            SpaceNetwork.requestSelection(AttackId.BLACKHOLE);
        }
        if (CARRIER.func_151468_f()) {
            RemoteFirstPerson.press(RemoteKey.CARRIER);
            // Cycles to the carrier attack after the current selection.
            SpaceNetwork.requestSelection(AttackFamily.CARRIER.next(
                    ItemOrbitalRemote.selected(LaunchController.remote(mc.field_71439_g))));
        }
        if (SUPERNOVA.func_151468_f()) {
            RemoteFirstPerson.press(RemoteKey.SUPERNOVA);
            SpaceNetwork.requestSelection(AttackId.SUPERNOVA);
        }
        if (GRAVITY.func_151468_f()) {
            RemoteFirstPerson.press(RemoteKey.GRAVITY);
            SpaceNetwork.requestSelection(AttackId.GRAVITY_INVERSION);
        }
        // Opens the skill menu screen; the null-screen check at the top then blocks further input
        // until it closes.
        if (MENU.func_151468_f()) {
            RemoteFirstPerson.press(RemoteKey.MENU);
            mc.func_147108_a(new SkillMenu());
        }
    }

    /** Uses up the pending presses of the ignored remote keys, so none fires on a later press. */
    private static void ignoreRemoteKeys() {
        for (KeyBinding key : new KeyBinding[]{MENU, RAILGUN, BLACKHOLE, CARRIER, SUPERNOVA, GRAVITY})
            while (key.func_151468_f()) {}
    }

    @SubscribeEvent
    public static void hud(RenderGameOverlayEvent.Post event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Draws only once, after the ALL overlay element, and returns when a screen is open or
        // field_74320_O is 0.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || mc.field_71439_g == null
                || mc.field_71462_r != null || mc.field_71474_y.field_74320_O == 0) return;
        ItemStack stack = LaunchController.remote(mc.field_71439_g);
        if (stack.func_190926_b()) return;
        AttackId selected = ItemOrbitalRemote.selected(stack);
        String label = selected.getDisplayId() + "  " + selected.getDisplayName();
        // Right-aligned 14 px from the right edge and 65 px up from the bottom. On a 427 px wide
        // screen with a 100 px label, x is 313.
        int x = event.getResolution().func_78326_a() - mc.field_71466_p.func_78256_a(label) - 14;
        int y = event.getResolution().func_78328_b() - 65;
        mc.field_71466_p.func_175063_a(label, x, y,
                WorldEffects.color(selected));
        String hint = MENU.getDisplayName() + ": menu / Right click: launch";
        // The hint is one line (12 px) below the label, right-aligned the same way, but never
        // closer than 8 px to the left edge.
        mc.field_71466_p.func_175063_a(hint, Math.max(8,
                event.getResolution().func_78326_a() - mc.field_71466_p.func_78256_a(hint) - 14),
                y + 12, 0xD6DDEA);
    }
}
