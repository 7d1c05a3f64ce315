// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/** A player clicks air or a block; cancelling stops the item's normal use. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, ItemStack item) {
        super(player);
        this.action = action;
        this.item = item;
    }

    public Action getAction() {
        return action;
    }

    /** The item in the hand used, or null. */
    public ItemStack getItem() {
        return item;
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
