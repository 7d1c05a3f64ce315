// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

/** Suggests the last argument; null lets the server suggest online player names. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
