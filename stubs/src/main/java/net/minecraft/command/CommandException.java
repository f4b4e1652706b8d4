// Stand-in of the host (Minecraft 1.12.2): a command failed; the message is shown to the sender as an error.
package net.minecraft.command;

public class CommandException extends Exception {
    public CommandException(String message, Object... objects) {
        super(message);
    }
}
