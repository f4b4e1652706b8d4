// Stand-in of the host: plays Minecraft 1.12.2 + Forge for one player, driven by commands one per line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ActionResult;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

/**
 * {@code java standin.Launcher server|client [--unpaced] [script]}. `server` runs a dedicated
 * server with the one player connected; `client` also runs the client side through
 * {@link ClientHost}. Every line printed starts with a bracketed tag.
 */
public final class Launcher {
    /** The client side of `client` mode: a class implementing ClientHost, written with the client stand-in. */
    public static final String CLIENT_HOST = "net.minecraft.client.StandinClientHost";
    public static final String PLAYER_NAME = "Player";

    public final Side side;
    public MinecraftServer server;
    public final ModLoader loader;
    private final boolean paced;
    private ClientHost client;
    private long nextTick;
    private EntityPlayerMP seenPlayer;
    private Object seenWorld;

    private Launcher(Side side, boolean paced) {
        this.side = side;
        this.paced = paced;
        server = new MinecraftServer();
        loader = new ModLoader(side);
    }

    /** The connected player, or null when logged out. */
    public EntityPlayerMP player() { return server.findPlayer(PLAYER_NAME); }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !(args[0].equals("server") || args[0].equals("client"))) {
            System.out.println("usage: standin.Launcher server|client [--unpaced] [script-file]");
            System.exit(2);
        }
        boolean paced = true;
        String script = null;
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            if (arg.equals("--unpaced")) paced = false; else script = arg;
        }
        Launcher launcher = new Launcher(args[0].equals("client") ? Side.CLIENT : Side.SERVER, paced);
        launcher.start();
        try (BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script))) {
            for (String line; (line = in.readLine()) != null; ) {
                int hash = line.indexOf('#');
                // Trailing spaces are kept: `complete /bts ` completes the first argument.
                String command = (hash < 0 ? line : line.substring(0, hash)).replaceAll("^\\s+", "");
                if (command.trim().isEmpty()) continue;
                System.out.println("> " + command);
                if (!launcher.run(command)) break;
            }
        }
        launcher.stop();
    }

    private void start() throws Exception {
        File config = new File("run", "config");
        config.mkdirs();
        SimpleNetworkWrapper.serverConnection = () -> player() == null ? null : player().field_71135_a;
        if (side == Side.CLIENT) {
            try {
                client = (ClientHost) Class.forName(CLIENT_HOST).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                System.out.println("[error] client mode needs " + CLIENT_HOST + " (the client stand-in) on the class path");
                System.exit(1);
            }
        }
        System.out.println("[host] Minecraft 1.12.2, Forge 14.23.5.2859 stand-in, " + (side == Side.SERVER ? "dedicated server" : "client with integrated server"));
        loader.load();
        for (Object mod : loader.mods()) {
            loader.fire(mod, new FMLPreInitializationEvent(side, config, ModLoader.modId(mod)));
        }
        MinecraftForge.EVENT_BUS.post(new RegistryEvent.Register<>(Item.class, Item.REGISTRY));
        if (client != null) client.init(this);
        loader.fire(new FMLInitializationEvent(side));
        open();
        joined();
        nextTick = System.nanoTime();
    }

    /** Tells the client side when the player entity or its world changed (login, respawn, dimension, logout). */
    private void joined() {
        EntityPlayerMP player = player();
        Object world = player == null ? null : player.field_70170_p;
        if (client != null && (player != seenPlayer || world != seenWorld)) client.joined(server);
        seenPlayer = player;
        seenWorld = world;
    }

    private void stop() {
        try {
            shutdown();
        } catch (Throwable t) {
            System.out.println("[exception] " + t);
            t.printStackTrace(System.out);
        }
        System.out.println("[host] stopped");
        System.out.flush();
        System.exit(0);
    }

    /** Starts the server's world (commands register here) and logs the player in. */
    private void open() throws Exception {
        loader.fire(new FMLServerStartingEvent(side, server));
        server.login(PLAYER_NAME);
    }

    private void shutdown() throws Exception {
        loader.fire(new FMLServerStoppingEvent(side));
        server.shutdown();
        joined();
        loader.fire(new FMLServerStoppedEvent(side));
    }

    /** Runs one launcher line; false on `stop`. Exceptions are printed with their stack trace. */
    public boolean run(String line) {
        String[] w = line.split("\\s+");
        try {
            if (w[0].equals("stop")) return false;
            if (client != null && client.command(w)) return true;
            command(line, w);
            joined();
        } catch (Throwable t) {
            System.out.println("[exception] " + t);
            t.printStackTrace(System.out);
        }
        return true;
    }

    private void command(String line, String[] w) throws Exception {
        EntityPlayerMP player = player();
        if (w[0].equals("tick") || w[0].equals("wait")) {
            // `wait N` ticks at 20 a second even when unpaced, for what animates in wall-clock time.
            int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
            if (w[0].equals("wait") && !paced) nextTick = System.nanoTime() + 50_000_000L;
            for (int i = 0; i < n; i++) tick(paced || w[0].equals("wait"));
            return;
        }
        if (w[0].equals("restart") && client != null) {
            // As single player does: leave the world, then open a new one in the same process.
            shutdown();
            server = new MinecraftServer();
            open();
            return;
        }
        if (w[0].equals("login")) {
            if (player != null) { System.out.println("[error] already logged in"); return; }
            server.login(PLAYER_NAME);
            return;
        }
        if (w[0].equals("save")) {
            for (WorldServer world : server.getWorlds()) world.saveAllChunks();
            return;
        }
        if (w[0].equals("entities")) {
            for (WorldServer world : server.getWorlds()) {
                for (Entity entity : world.field_72996_f) System.out.println("[entity] dim=" + world.field_73011_w.getDimension() + " " + describe(entity));
            }
            return;
        }
        if (player == null) {
            System.out.println("[error] no player connected (login first)");
            return;
        }
        WorldServer world = player.func_71121_q();
        switch (w[0]) {
            case "complete": {
                List<String> options = server.tabComplete(player, line.substring(line.indexOf(' ') + 1), null);
                System.out.println("[complete]" + (options.isEmpty() ? "" : " " + String.join(" ", options)));
                break;
            }
            case "op":
            case "deop":
                server.setOp(player, w[0].equals("op"));
                System.out.println("[op] " + player.describe() + " operator=" + server.isOp(player));
                break;
            case "gamemode":
                player.setGameType(GameType.valueOf(w[1].toUpperCase(Locale.ROOT)));
                System.out.println("[gamemode] " + player.describe() + " " + player.field_71134_c.func_73081_b().getName());
                break;
            case "tp":
                player.func_184210_p();
                player.field_71135_a.func_147364_a(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        player.field_70177_z, player.field_70125_A);
                player.field_70159_w = player.field_70181_x = player.field_70179_y = 0.0D;
                player.field_70143_R = 0.0F;
                world.updateChunks();
                break;
            case "look": {
                Vec3d eyes = player.func_174824_e(1.0F);
                double dx = Double.parseDouble(w[1]) - eyes.field_72450_a, dy = Double.parseDouble(w[2]) - eyes.field_72448_b,
                        dz = Double.parseDouble(w[3]) - eyes.field_72449_c;
                player.field_70177_z = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
                player.field_70125_A = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
                System.out.println(String.format("[look] %s yaw=%.2f pitch=%.2f", player.describe(), player.field_70177_z, player.field_70125_A));
                break;
            }
            case "slot":
                player.field_71071_by.field_70461_c = Integer.parseInt(w[1]);
                System.out.println("[slot] " + player.field_71071_by.field_70461_c + " holds " + player.func_184614_ca());
                break;
            case "sneak":
                player.setSneaking(w[1].equals("on"));
                System.out.println("[sneak] " + player.func_70093_af());
                break;
            case "spawn": {
                PlainMob mob = new PlainMob(world);
                mob.setLocationAndAngles(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), 0.0F, 0.0F);
                // An optional fourth number is the mob's knockback resistance.
                if (w.length > 4) mob.func_110148_a(SharedMonsterAttributes.field_111266_c).func_111128_a(Double.parseDouble(w[4]));
                System.out.println(world.spawnEntity(mob) ? "[spawn] " + mob : "[spawn] failed: chunk not loaded or spawn canceled");
                break;
            }
            case "border":
                server.setBorder(Double.parseDouble(w[1]));
                System.out.println("[border] " + world.func_175723_af().getDiameter());
                break;
            case "dimension":
                server.changeDimension(player, Integer.parseInt(w[1]));
                break;
            case "logout":
                server.logout(player);
                break;
            case "kill":
                player.func_70097_a(DamageSource.OUT_OF_WORLD, Float.MAX_VALUE);
                // The player is respawned at once. In the game, a dead player stays dead until the
                // client asks to respawn.
                if (player.func_110143_aJ() <= 0.0F) server.respawn(player, true);
                break;
            case "use":
                if (client != null) client.use();
                useServerSide(player);
                break;
            case "player":
                printPlayer(player);
                break;
            case "packet":
                packetToServer(player, w);
                break;
            default:
                if (line.startsWith("/")) server.executeCommand(player, line);
                else System.out.println("[error] unknown launcher command: " + w[0]);
        }
    }

    /** Ticks at 20 a second when paced: the server tick, then the client's. */
    public void tick(boolean paced) throws InterruptedException {
        if (paced) {
            long wait = nextTick - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            nextTick = Math.max(nextTick, System.nanoTime() - 50_000_000L) + 50_000_000L;
        }
        // A RuntimeException from the server tick is printed and the loop goes on, where a vanilla
        // server writes a crash report and stops. An Error still leaves tick, and run prints it,
        // ending the current tick or wait command.
        try {
            server.tick();
        } catch (RuntimeException e) {
            System.out.println("[exception] during the server tick: " + e);
            e.printStackTrace(System.out);
        }
        joined();
        if (client != null) client.tick();
    }

    /**
     * The server half of a right click in the air: for each hand holding something, the Forge
     * RightClickItem event, then the item's onItemRightClick (func_77659_a); a hand that passes
     * lets the other hand try.
     */
    public void useServerSide(EntityPlayerMP player) {
        if (!player.func_70089_S() || player.func_175149_v()) {
            System.out.println("[use] " + player.describe() + " cannot use items now");
            return;
        }
        // Unlike vanilla's server-side right click, there is no item cooldown check here, and a
        // creative player's stack count is not restored after use.
        for (EnumHand hand : EnumHand.values()) {
            ItemStack stack = player.func_184586_b(hand);
            if (stack.func_190926_b()) continue;
            EnumActionResult type;
            // A canceled event always counts as PASS here, while Forge returns the cancellation
            // result a handler may have set, so the other hand still gets to try even when a
            // handler chose SUCCESS.
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand))) {
                type = EnumActionResult.PASS;
            } else {
                ActionResult<ItemStack> result = stack.func_77973_b().func_77659_a(player.field_70170_p, player, hand);
                type = result.getType();
                if (result.getResult() != stack) {
                    if (hand == EnumHand.MAIN_HAND) player.field_71071_by.mainInventory[player.field_71071_by.field_70461_c] = result.getResult();
                    else player.field_71071_by.offHand = result.getResult();
                }
            }
            System.out.println("[use] " + player.describe() + " " + hand.name().toLowerCase(Locale.ROOT) + " " + stack.func_77973_b() + " -> " + type);
            if (type != EnumActionResult.PASS) return;
        }
    }

    /** `packet [channel] DISCRIMINATOR HEX...`: raw bytes to the server, as the player's client would send them. */
    private void packetToServer(EntityPlayerMP player, String[] w) {
        int first = 1;
        SimpleNetworkWrapper channel = null;
        if (!w[1].matches("\\d+")) { channel = NetworkRegistry.INSTANCE.channel(w[1]); first = 2; }
        else for (SimpleNetworkWrapper c : NetworkRegistry.INSTANCE.channels()) channel = c;
        if (channel == null) { System.out.println("[error] no such channel"); return; }
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(Integer.parseInt(w[first]));
        for (int i = first + 1; i < w.length; i++) {
            String hex = w[i];
            for (int j = 0; j + 1 < hex.length(); j += 2) buf.writeByte(Integer.parseInt(hex.substring(j, j + 2), 16));
        }
        System.out.println("[packet->server] " + channel.typeOf(buf) + " " + SimpleNetworkWrapper.hex(buf, 1));
        channel.receive(Side.SERVER, buf, new MessageContext(player.field_71135_a, Side.SERVER));
    }

    private void printPlayer(EntityPlayerMP p) {
        System.out.println(String.format("[player] %s dim=%d time=%d pos=%.3f %.3f %.3f yaw=%.1f pitch=%.1f", p.describe(), p.field_71093_bK,
                p.field_70170_p.func_82737_E(),
                p.field_70165_t, p.field_70163_u, p.field_70161_v, p.field_70177_z, p.field_70125_A));
        System.out.println(String.format("[player] motion=%.4f %.4f %.4f onGround=%s fallDistance=%.2f noGravity=%s sneaking=%s",
                p.field_70159_w, p.field_70181_x, p.field_70179_y, p.field_70122_E, p.field_70143_R, p.func_189652_ae(), p.func_70093_af()));
        System.out.println("[player] health=" + p.func_110143_aJ() + " mode=" + p.field_71134_c.func_73081_b().getName()
                + " flying=" + p.field_71075_bZ.field_75100_b + " mayfly=" + p.field_71075_bZ.field_75101_c
                + " op=" + server.isOp(p) + " hurtTime=" + p.field_70172_ad);
        System.out.println("[player] slot=" + p.field_71071_by.field_70461_c + " held=" + p.func_184614_ca()
                + " offhand=" + p.func_184592_cb());
        StringBuilder effects = new StringBuilder();
        for (PotionEffect effect : p.activeEffects()) effects.append(' ').append(effect);
        System.out.println("[player] effects:" + effects + " data=" + p.getEntityData());
    }

    private static String describe(Entity e) {
        String s = String.format("%s pos=%.3f %.3f %.3f motion=%.4f %.4f %.4f", e.describe(), e.field_70165_t, e.field_70163_u, e.field_70161_v,
                e.field_70159_w, e.field_70181_x, e.field_70179_y);
        if (e instanceof EntityLivingBase) s += " health=" + ((EntityLivingBase) e).func_110143_aJ();
        if (!e.func_70089_S()) s += " dead";
        return s;
    }
}
