// Stand-in of the host (Minecraft 1.12.2): base of commands with permission checks and completion helpers.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public abstract class CommandBase implements ICommand {
    /** Operator level needed; 4 unless the command says otherwise. */
    public int func_82362_a() { return 4; }

    @Override public List<String> getAliases() { return Collections.emptyList(); }

    @Override public boolean checkPermission(MinecraftServer server, ICommandSender sender) {
        return sender.func_70003_b(func_82362_a(), func_71517_b());
    }

    @Override public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos targetPos) {
        return Collections.emptyList();
    }

    public static EntityPlayerMP func_71521_c(ICommandSender sender) throws CommandException {
        if (sender instanceof EntityPlayerMP) return (EntityPlayerMP) sender;
        // Minecraft throws PlayerNotFoundException with a translation key here; this stub throws a
        // plain CommandException with English text.
        throw new CommandException("You must specify which player you wish to perform this action on.");
    }

    /** The candidates that start with the last argument, ignoring case. */
    public static List<String> func_175762_a(String[] args, Collection<?> candidates) {
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (Object candidate : candidates) {
            String text = String.valueOf(candidate);
            if (text.toLowerCase(Locale.ROOT).startsWith(last)) matches.add(text);
        }
        return matches;
    }

    @Override public int compareTo(ICommand other) { return func_71517_b().compareTo(other.func_71517_b()); }
}
