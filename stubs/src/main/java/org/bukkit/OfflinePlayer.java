// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player the server knows, online or not. */
public interface OfflinePlayer {
    UUID getUniqueId();

    /** Null for a UUID the server has never seen with a name. */
    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** Epoch milliseconds; now while online, 0 when never seen. */
    long getLastSeen();

    /** The online player, or null when offline. */
    Player getPlayer();
}
