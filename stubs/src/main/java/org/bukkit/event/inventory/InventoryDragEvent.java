// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** An item spread over raw slots of an open view; cancelling places nothing. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        this.view = view;
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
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
