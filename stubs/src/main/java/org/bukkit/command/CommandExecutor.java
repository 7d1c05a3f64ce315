// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.command;

/** Runs a command; returning false makes the server send the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
