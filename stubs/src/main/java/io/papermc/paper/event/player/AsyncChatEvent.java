// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A player chats; unless cancelled, everyone receives the message. */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Component originalMessage;
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.originalMessage = message;
        this.message = message;
    }

    public Component originalMessage() {
        return originalMessage;
    }

    public Component message() {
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
