/*
 * Registers the /bts command at permission level 2 with three single-word subcommands: give hands
 * the sender a remote, cancel stops launches in the sender's dimension, and status echoes
 * `LaunchController`'s status text. Any other arguments, including extra words, throw a usage
 * error.
 */
package fr.brasabex.beyondthespace.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;

public final class SpaceCommand extends CommandBase {
    @Override public String func_71517_b() { return "bts"; }
    @Override public String func_71518_a(ICommandSender sender) { return "/bts <give|status|cancel>"; }
    @Override public int func_82362_a() { return 2; }

    @Override public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        if (args.length == 1 && "give".equals(args[0])) {
            // Throws a command exception when the sender is not a player.
            EntityPlayerMP player = func_71521_c(sender);
            ItemStack stack = new ItemStack(SpaceRegistry.REMOTE);
            // When the inventory is full, the remote is dropped at the player instead.
            if (!player.field_71071_by.func_70441_a(stack)) player.func_71019_a(stack, false);
        } else if (args.length == 1 && "cancel".equals(args[0])) {
            LaunchController.INSTANCE.cancel(sender.func_130014_f_());
            sender.func_145747_a(new TextComponentString("Beyond The Space launches canceled in this dimension."));
        } else if (args.length == 1 && "status".equals(args[0])) {
            sender.func_145747_a(new TextComponentString(LaunchController.INSTANCE.status()));
        } else {
            throw new CommandException(func_71518_a(sender));
        }
    }

    @Override public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                                BlockPos pos) {
        // Completes only the first argument by prefix; later positions get no suggestions.
        return args.length == 1 ? func_175762_a(args, Arrays.asList("give", "status", "cancel")) : Collections.emptyList();
    }
}
