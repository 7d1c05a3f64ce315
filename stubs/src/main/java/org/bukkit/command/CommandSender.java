// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/** Who runs a command: a player or the console. */
public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    /** Paper's Audience style. */
    void sendMessage(Component message);
}
