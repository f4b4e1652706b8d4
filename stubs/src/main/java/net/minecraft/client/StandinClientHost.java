// Stand-in of the host (Minecraft 1.12.2 + Forge): the client of the launcher's `client` mode, over StandinClient.
package net.minecraft.client;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketEntityVelocity;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;
import org.lwjgl.input.Keyboard;
import standin.ClientHost;
import standin.Launcher;

/**
 * Single player: the client's world and player mirror the integrated server's each tick (time,
 * border, loaded chunks, players and living entities); packets to the client are printed when
 * sent and handled at the next client tick, as the host's network thread hands them over.
 */
public final class StandinClientHost implements ClientHost {
    /**
     * Every frame renders at this fixed fraction of a tick, unlike Minecraft, whose timer gives
     * each frame its own fraction between 0 and 1.
     */
    private static final float PARTIAL_TICKS = 0.5F;

    private final Minecraft mc;
    private final List<Runnable> incoming = new ArrayList<>();
    private Map<Entity, Entity> mirrors = new IdentityHashMap<>();
    private Launcher launcher;
    private List<String> lastProblems = new ArrayList<>();
    /** The own player's look as the mirror last set it; NaN for a new player. */
    private float mirroredYaw = Float.NaN, mirroredPitch;

    /** The game window exists before any mod loads. */
    public StandinClientHost() {
        mc = StandinClient.start(854, 480);
    }

    @Override
    public void init(Launcher launcher) {
        this.launcher = launcher;
        SimpleNetworkWrapper.clientSink = (channel, player, packet) -> {
            System.out.println("[packet->client] " + channel.typeOf(packet) + " " + SimpleNetworkWrapper.hex(packet, 1));
            ByteBuf bytes = Unpooled.copiedBuffer(packet);
            incoming.add(() -> channel.receive(Side.CLIENT, bytes, new MessageContext(null, Side.CLIENT)));
        };
        NetHandlerPlayServer.clientSink = (player, packet) -> {
            ByteBuf bytes = Unpooled.buffer();
            packet.writePacketData(bytes);
            System.out.println("[packet->client] " + packet.getClass().getSimpleName() + " " + SimpleNetworkWrapper.hex(bytes, 0));
            // Only velocity packets reach the client world; every other vanilla packet is printed
            // and then dropped, unlike Minecraft, whose client handles each play packet.
            if (packet instanceof SPacketEntityVelocity) incoming.add(() -> velocity(bytes));
        };
        StandinClient.useItemHandler = () -> {
            use();
            if (launcher.player() != null) launcher.useServerSide(launcher.player());
        };
        StandinClient.loadModels();
    }

    /** SPacketEntityVelocity: entity id, then motion in 1/8000 blocks per tick. */
    private void velocity(ByteBuf bytes) {
        int id = bytes.readInt();
        for (Entity entity : mirrors.values()) {
            if (entity.func_145782_y() != id) continue;
            entity.field_70159_w = bytes.readShort() / 8000.0D;
            entity.field_70181_x = bytes.readShort() / 8000.0D;
            entity.field_70179_y = bytes.readShort() / 8000.0D;
        }
    }

    /** A new player entity after login or respawn; a new world too after login or a dimension change. */
    @Override
    public void joined(MinecraftServer server) {
        EntityPlayerMP from = launcher.player();
        if (from == null) {
            if (mc.field_71441_e != null) {
                mc.func_147108_a(null);
                StandinClient.setWorld(null, null);
                mirrors.clear();
                System.out.println("[client] disconnected");
            }
            return;
        }
        WorldClient world = mc.field_71441_e;
        if (world == null || world.field_73011_w.getDimension() != from.field_71093_bK) world = new WorldClient(from.field_71093_bK);
        EntityPlayerSP player = new EntityPlayerSP(world, from.getName());
        player.func_145769_d(from.func_145782_y());
        player.setUniqueId(from.func_110124_au());
        if (world != mc.field_71441_e) mirrors.clear();
        mirrors.put(from, player);
        StandinClient.setWorld(world, player);
        mirroredYaw = Float.NaN;
        mirror();
        System.out.println("[client] joined dimension " + from.field_71093_bK + " as " + player.describe());
    }

    @Override
    public boolean command(String[] w) throws Exception {
        switch (w[0]) {
            case "key": {
                int code = keyCode(w[1]);
                if (code == Keyboard.KEY_NONE) System.out.println("[error] unknown key " + w[1]);
                else StandinClient.pressKey(code);
                return true;
            }
            case "mouse":
                StandinClient.moveMouse(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                return true;
            case "click":
                StandinClient.click(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 && w[3].equals("right") ? 1 : 0);
                return true;
            case "attack":
            case "useitem":
                StandinClient.mouseButton(w[0].equals("attack") ? 0 : 1, w[1].equals("on"));
                return true;
            case "screen":
                String screen = StandinClient.screen();
                System.out.println("[screen] " + (screen == null ? "none" : screen));
                for (String text : StandinClient.strings()) System.out.println("[text] " + text);
                return true;
            case "frame":
                List<String> problems = StandinClient.frameProblems();
                List<Integer> draws = StandinClient.draws();
                System.out.println("[frame] draws=" + draws.size() + " vertices=" + StandinClient.vertices()
                        + (problems.isEmpty() ? " balanced" : " problems: " + String.join("; ", problems)));
                System.out.println("[draws] " + draws.toString().replaceAll("[\\[\\],]", ""));
                System.out.println("[camera] " + StandinClient.camera());
                return true;
            default:
                return false;
        }
    }

    /** A binding by its name (menu, railgun, ...), else an LWJGL key name. */
    private static int keyCode(String name) {
        net.minecraft.client.settings.KeyBinding binding = StandinClient.keyBinding(name);
        return binding != null ? binding.func_151463_i() : Keyboard.getKeyIndex(name.toUpperCase(Locale.ROOT));
    }

    /**
     * The client half of a right click in the air: for each hand holding something, the Forge
     * RightClickItem event on the client, then the item's onItemRightClick with the client world;
     * a hand that passes lets the other hand try.
     */
    @Override
    public void use() {
        EntityPlayerSP player = mc.field_71439_g;
        if (player == null || player.func_175149_v()) return;
        for (EnumHand hand : EnumHand.values()) {
            ItemStack stack = player.func_184586_b(hand);
            if (stack.func_190926_b()) continue;
            EnumActionResult type = EnumActionResult.PASS;
            if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand))) {
                ActionResult<ItemStack> result = stack.func_77973_b().func_77659_a(mc.field_71441_e, player, hand);
                type = result.getType();
            }
            System.out.println("[use] client " + player.describe() + " " + hand.name().toLowerCase(Locale.ROOT) + " "
                    + stack.func_77973_b() + " -> " + type);
            // Any result but PASS stops the loop, so a FAIL in the main hand keeps the off hand
            // from trying. Minecraft returns only on SUCCESS and lets the other hand try after a
            // FAIL.
            if (type != EnumActionResult.PASS) return;
        }
    }

    /** The world mirrored, packets handled, the client tick, then one frame. */
    @Override
    public void tick() {
        try {
            mirror();
            List<Runnable> packets = new ArrayList<>(incoming);
            incoming.clear();
            for (Runnable packet : packets) packet.run();
            StandinClient.tick();
        } catch (RuntimeException e) {
            System.out.println("[exception] during the client tick: " + e);
            e.printStackTrace(System.out);
        }
        try {
            StandinClient.renderFrame(PARTIAL_TICKS);
        } catch (RuntimeException e) {
            System.out.println("[exception] during the frame: " + e);
            e.printStackTrace(System.out);
        }
        List<String> problems = StandinClient.frameProblems();
        if (!problems.isEmpty() && !problems.equals(lastProblems)) System.out.println("[frame] problems: " + String.join("; ", problems));
        lastProblems = problems;
    }

    // ---- the mirror ----

    private void mirror() {
        EntityPlayerMP from = launcher.player();
        WorldClient world = mc.field_71441_e;
        if (from == null || world == null) return;
        WorldServer server = from.func_71121_q();
        world.setTotalWorldTime(server.func_82737_E());
        world.func_175723_af().setDiameter(server.func_175723_af().getDiameter());
        world.loadedChunks().keySet().retainAll(server.loadedChunks().keySet());
        for (Chunk chunk : server.loadedChunks().values()) {
            if (world.getLoadedChunk(chunk.field_76635_g, chunk.field_76647_h) == null)
                world.putChunk(new Chunk(world, chunk.field_76635_g, chunk.field_76647_h));
        }
        Map<Entity, Entity> next = new IdentityHashMap<>();
        world.field_72996_f.clear();
        world.field_73010_i.clear();
        for (Entity source : server.field_72996_f) {
            Entity copy = mirrors.get(source);
            if (copy == null && source instanceof EntityLivingBase && !(source instanceof EntityPlayer)) copy = create(source, world);
            if (copy == null) continue;
            copy(source, copy);
            next.put(source, copy);
            world.field_72996_f.add(copy);
            if (copy instanceof EntityPlayer) world.field_73010_i.add((EntityPlayer) copy);
        }
        mirrors = next;
        for (Map.Entry<Entity, Entity> mirror : next.entrySet()) {
            Entity mount = mirror.getKey().func_184187_bx() == null ? null : next.get(mirror.getKey().func_184187_bx());
            Entity copy = mirror.getValue();
            if (mount == null && copy.func_184218_aH()) copy.func_184210_p();
            else if (mount != null && copy.func_184187_bx() != mount) copy.func_184205_a(mount, true);
        }
    }

    /** A client entity of the server entity's class (its (World) constructor), with the same id and UUID. */
    private static Entity create(Entity source, World world) {
        try {
            Entity copy = source.getClass().getConstructor(World.class).newInstance(world);
            copy.func_145769_d(source.func_145782_y());
            copy.setUniqueId(source.func_110124_au());
            return copy;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private void copy(Entity s, Entity c) {
        c.field_71093_bK = s.field_71093_bK;
        c.field_70169_q = s.field_70169_q; c.field_70167_r = s.field_70167_r; c.field_70166_s = s.field_70166_s;
        c.field_70142_S = s.field_70142_S; c.field_70137_T = s.field_70137_T; c.field_70136_U = s.field_70136_U;
        c.field_70165_t = s.field_70165_t; c.field_70163_u = s.field_70163_u; c.field_70161_v = s.field_70161_v;
        c.field_70159_w = s.field_70159_w; c.field_70181_x = s.field_70181_x; c.field_70179_y = s.field_70179_y;
        // The client owns its player's look, which its movement packets carry: a turn made on the client goes to the server.
        if (c == mc.field_71439_g && !Float.isNaN(mirroredYaw) && (c.field_70177_z != mirroredYaw || c.field_70125_A != mirroredPitch)) {
            s.field_70177_z = c.field_70177_z; s.field_70125_A = c.field_70125_A;
        }
        c.field_70177_z = s.field_70177_z; c.field_70125_A = s.field_70125_A;
        if (c == mc.field_71439_g) { mirroredYaw = c.field_70177_z; mirroredPitch = c.field_70125_A; }
        c.field_70126_B = s.field_70126_B; c.field_70127_C = s.field_70127_C;
        c.field_70130_N = s.field_70130_N; c.field_70131_O = s.field_70131_O;
        c.func_174826_a(s.func_174813_aQ());
        c.field_70122_E = s.field_70122_E;
        c.field_70143_R = s.field_70143_R;
        c.field_70145_X = s.field_70145_X;
        c.field_70172_ad = s.field_70172_ad;
        c.field_70128_L = s.field_70128_L;
        c.ticksExisted = s.ticksExisted;
        c.func_189654_d(s.func_189652_ae());
        c.setSneaking(s.func_70093_af());
        c.updateChunkCoords();
        if (s instanceof EntityLivingBase) {
            EntityLivingBase sl = (EntityLivingBase) s, cl = (EntityLivingBase) c;
            cl.func_110148_a(SharedMonsterAttributes.MAX_HEALTH).func_111128_a(sl.func_110138_aP());
            cl.setHealth(sl.func_110143_aJ());
            cl.field_70725_aQ = sl.field_70725_aQ;
            cl.field_70761_aq = sl.field_70761_aq;
            cl.field_70760_ar = sl.field_70760_ar;
            cl.elytraFlying = sl.elytraFlying;
            List<PotionEffect> effects = new ArrayList<>();
            for (PotionEffect effect : sl.activeEffects()) effects.add(effect);
            for (PotionEffect effect : cl.activeEffects()) cl.func_184589_d(effect.getPotion());
            for (PotionEffect effect : effects) cl.func_70690_d(effect);
        }
        if (s instanceof EntityPlayerMP) {
            EntityPlayerMP sp = (EntityPlayerMP) s;
            EntityPlayerSP cp = (EntityPlayerSP) c;
            cp.gameType = sp.field_71134_c.func_73081_b();
            cp.permissionLevel = sp.server.isOp(sp) ? 4 : 0;
            cp.field_71075_bZ.disableDamage = sp.field_71075_bZ.disableDamage;
            cp.field_71075_bZ.field_75100_b = sp.field_71075_bZ.field_75100_b;
            cp.field_71075_bZ.field_75101_c = sp.field_71075_bZ.field_75101_c;
            cp.field_71075_bZ.isCreativeMode = sp.field_71075_bZ.isCreativeMode;
            cp.field_71071_by.field_70461_c = sp.field_71071_by.field_70461_c;
            for (int i = 0; i < sp.field_71071_by.mainInventory.length; i++)
                cp.field_71071_by.mainInventory[i] = synced(cp.field_71071_by.mainInventory[i], sp.field_71071_by.mainInventory[i]);
            cp.field_71071_by.offHand = synced(cp.field_71071_by.offHand, sp.field_71071_by.offHand);
        }
    }

    /** The client's own copy of a slot, kept while it still equals the server's (as a slot update would). */
    private static ItemStack synced(ItemStack mine, ItemStack server) {
        if (server == null) return null;
        if (mine != null && mine.toString().equals(server.toString())) return mine;
        return server.copy();
    }
}
