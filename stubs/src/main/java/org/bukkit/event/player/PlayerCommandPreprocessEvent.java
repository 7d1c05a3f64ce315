// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player typed a command; cancelling runs nothing. */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The whole line, starting with a slash. */
    public String getMessage() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
