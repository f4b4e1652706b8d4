// Stand-in of the host (Minecraft 1.12.2): the server: worlds, players, commands, scheduled tasks and the tick.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerChangedDimensionEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedInEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedOutEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerRespawnEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

public class MinecraftServer implements ICommandSender {
    /** A world other than the overworld unloads after this many ticks without players. */
    public static final int EMPTY_WORLD_TICKS = 300;

    private static MinecraftServer current;

    private final Map<Integer, WorldServer> worlds = new TreeMap<>();
    private final Map<Integer, Integer> emptyTicks = new HashMap<>();
    private final List<EntityPlayerMP> players = new ArrayList<>();
    private final Map<String, ICommand> commands = new TreeMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<String, NBTTagCompound> savedPlayers = new HashMap<>();
    private double borderDiameter = 6.0E7D;
    private long ticks;

    public MinecraftServer() {
        current = this;
        getWorld(0);
    }

    public static MinecraftServer current() { return current; }


    public WorldServer getWorld(int dimension) {
        WorldServer world = worlds.get(dimension);
        if (world == null) {
            world = new WorldServer(this, dimension);
            world.func_175723_af().setDiameter(borderDiameter);
            if (!worlds.isEmpty()) world.setTotalWorldTime(worlds.get(0).func_82737_E());
            worlds.put(dimension, world);
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
        }
        return world;
    }

    public List<WorldServer> getWorlds() { return new ArrayList<>(worlds.values()); }
    public List<EntityPlayerMP> getPlayers() { return new ArrayList<>(players); }

    public void setBorder(double diameter) {
        borderDiameter = diameter;
        for (WorldServer world : worlds.values()) world.func_175723_af().setDiameter(diameter);
    }

    // Operators.
    public boolean isOp(EntityPlayer player) { return ops.contains(player.func_110124_au()); }
    public void setOp(EntityPlayer player, boolean op) {
        if (op) ops.add(player.func_110124_au()); else ops.remove(player.func_110124_au());
    }

    // Scheduled tasks.
    public void addScheduledTask(Runnable task) {
        synchronized (tasks) { tasks.add(task); }
    }

    private void runTasks() {
        List<Runnable> now;
        synchronized (tasks) { now = new ArrayList<>(tasks); tasks.clear(); }
        for (Runnable task : now) {
            try {
                task.run();
            } catch (Throwable t) {
                System.out.println("[exception] in a scheduled task: " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    /**
     * One server tick: ServerTickEvent START, the tasks scheduled since the last tick, each world
     * between its WorldTickEvent START and END, ServerTickEvent END; then players dead since the
     * last tick respawn and worlds empty for long enough unload.
     */
    public void tick() {
        ticks++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        runTasks();
        for (WorldServer world : getWorlds()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.START, world));
            world.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        for (EntityPlayerMP player : getPlayers()) {
            // This stub respawns dead players at the end of each tick without any action from the
            // client; in Minecraft the client asks for the respawn.
            if (player.func_110143_aJ() <= 0.0F) respawn(player, true);
        }
        for (WorldServer world : getWorlds()) {
            int dimension = world.field_73011_w.getDimension();
            int empty = dimension == 0 || !world.field_73010_i.isEmpty() ? 0 : emptyTicks.getOrDefault(dimension, 0) + 1;
            emptyTicks.put(dimension, empty);
            if (empty >= EMPTY_WORLD_TICKS) unloadWorld(world);
        }
    }

    private void unloadWorld(WorldServer world) {
        System.out.println("[world] unloading dimension " + world.field_73011_w.getDimension());
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(world));
        worlds.remove(world.field_73011_w.getDimension());
        emptyTicks.remove(world.field_73011_w.getDimension());
    }

    // Players.
    public EntityPlayerMP findPlayer(String name) {
        for (EntityPlayerMP player : players) if (player.getName().equals(name)) return player;
        return null;
    }

    /** Connects a player: from the data saved at logout, else new at the spawn point. */
    public EntityPlayerMP login(String name) {
        NBTTagCompound saved = savedPlayers.get(name);
        WorldServer world = getWorld(saved == null ? 0 : saved.func_74762_e("Dimension"));
        EntityPlayerMP player = new EntityPlayerMP(this, world, name, new PlayerInteractionManager());
        player.setUniqueId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        if (saved != null) {
            player.readFromNBT(saved);
        } else {
            player.field_71134_c.setGameType(GameType.SURVIVAL);
            player.setLocationAndAngles(0.5D, World.GROUND, 0.5D, 0.0F, 0.0F);
        }
        new NetHandlerPlayServer(player);
        players.add(player);
        world.spawnEntity(player);
        world.updateChunks();
        System.out.println("[login] " + player);
        MinecraftForge.EVENT_BUS.post(new PlayerLoggedInEvent(player));
        return player;
    }

    /** Disconnects a player: PlayerLoggedOutEvent, its data saved, then it leaves the world. */
    public void logout(EntityPlayerMP player) {
        MinecraftForge.EVENT_BUS.post(new PlayerLoggedOutEvent(player));
        // This stub keeps player data in memory under the name until the process ends; Minecraft
        // writes it to the world's player files, keyed by UUID.
        savedPlayers.put(player.getName(), player.writeToNBT(new NBTTagCompound()));
        player.func_71121_q().removeEntity(player);
        players.remove(player);
        player.field_71135_a.disconnect();
        player.field_71135_a = null;
        System.out.println("[logout] " + player);
    }

    /**
     * Replaces the player by a new entity: after a death at the overworld spawn (worlds other than
     * the overworld send it there), otherwise where it stood. Forge's PlayerPersisted data and the
     * game mode carry over; Clone fires before the new entity joins the world, PlayerRespawnEvent after.
     */
    public EntityPlayerMP respawn(EntityPlayerMP old, boolean death) {
        WorldServer oldWorld = old.func_71121_q();
        oldWorld.removeEntity(old);
        old.setDead();
        WorldServer world = getWorld(death ? 0 : old.field_71093_bK);
        EntityPlayerMP player = new EntityPlayerMP(this, world, old.getName(), new PlayerInteractionManager());
        player.setUniqueId(old.func_110124_au());
        player.field_71134_c.setGameType(old.field_71134_c.func_73081_b());
        NBTTagCompound oldData = old.getEntityData();
        if (oldData.func_150297_b(EntityPlayer.PERSISTED_NBT_TAG, 10)) {
            player.getEntityData().func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, oldData.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG).copy());
        }
        if (death) {
            // This stub never looks at a bed spawn point; in Minecraft a player with a valid bed
            // respawns there.
            player.setLocationAndAngles(0.5D, World.GROUND, 0.5D, 0.0F, 0.0F);
        } else {
            player.setLocationAndAngles(old.field_70165_t, old.field_70163_u, old.field_70161_v, old.field_70177_z, old.field_70125_A);
            player.field_71071_by = old.field_71071_by;
            player.setHealth(old.func_110143_aJ());
        }
        player.field_71071_by.field_70461_c = old.field_71071_by.field_70461_c;
        NetHandlerPlayServer connection = old.field_71135_a;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, death));
        players.set(players.indexOf(old), player);
        if (connection != null) {
            connection.field_147369_b = player;
            player.field_71135_a = connection;
        }
        world.spawnEntity(player);
        world.updateChunks();
        System.out.println("[respawn] " + player);
        MinecraftForge.EVENT_BUS.post(new PlayerRespawnEvent(player, false));
        return player;
    }

    /** Moves the player, same entity and coordinates, to another dimension. */
    public void changeDimension(EntityPlayerMP player, int dimension) {
        int from = player.field_71093_bK;
        if (from == dimension) return;
        player.func_71121_q().removeEntity(player);
        WorldServer world = getWorld(dimension);
        // This stub neither scales nor moves the coordinates; Minecraft divides them by eight when
        // entering the Nether and places the player at a portal.
        player.field_70170_p = world;
        player.field_71093_bK = dimension;
        world.spawnEntity(player);
        world.updateChunks();
        System.out.println("[dimension] " + player.describe() + " " + from + " -> " + dimension);
        MinecraftForge.EVENT_BUS.post(new PlayerChangedDimensionEvent(player, from, dimension));
    }

    /** Stop: players are disconnected, the worlds saved, then every world unloads. */
    public void shutdown() {
        for (EntityPlayerMP player : getPlayers()) logout(player);
        for (WorldServer world : getWorlds()) world.saveAllChunks();
        for (WorldServer world : getWorlds()) unloadWorld(world);
    }

    // Commands.
    public void registerCommand(ICommand command) {
        commands.put(command.func_71517_b(), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias, command);
        System.out.println("[command] registered /" + command.func_71517_b());
    }

    /** Runs a chat command; errors are printed as the red text the sender would see. */
    public void executeCommand(ICommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).trim().split(" +");
        ICommand command = commands.get(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            System.out.println("[error] no command is called /" + words[0]);
        } else if (!command.checkPermission(this, sender)) {
            System.out.println("[error] " + sender.getName() + " may not run /" + words[0]);
        } else {
            try {
                command.func_184881_a(this, sender, args);
            } catch (CommandException e) {
                System.out.println("[error] " + e.getMessage());
            } catch (Throwable t) {
                System.out.println("[error] /" + words[0] + " failed: " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    /** Completions of a chat line: command names for the first word, else the command's own. */
    public List<String> tabComplete(ICommandSender sender, String line, BlockPos target) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        String[] words = input.split(" ", -1);
        List<String> out = new ArrayList<>();
        if (words.length == 1) {
            for (Map.Entry<String, ICommand> entry : commands.entrySet()) {
                // The prefix match is case-sensitive in this stub; Minecraft ignores case when
                // matching command names.
                if (entry.getKey().startsWith(words[0]) && entry.getValue().checkPermission(this, sender)) out.add("/" + entry.getKey());
            }
            return out;
        }
        ICommand command = commands.get(words[0]);
        if (command == null || !command.checkPermission(this, sender)) return Collections.emptyList();
        return command.func_184883_a(this, sender, Arrays.copyOfRange(words, 1, words.length), target);
    }

    // The console as a command sender.
    @Override public String getName() { return "Server"; }
    @Override public void func_145747_a(ITextComponent message) { System.out.println("[console] " + message.func_150260_c()); }
    @Override public boolean func_70003_b(int permissionLevel, String commandName) { return true; }
    @Override public World func_130014_f_() { return getWorld(0); }
}
