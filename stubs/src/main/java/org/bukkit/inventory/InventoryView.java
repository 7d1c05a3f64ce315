// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * What a player sees: a top inventory over their own (the bottom). Raw slots below the top's size
 * are top slots; the next 27 raw slots are storage slots 9 to 35, and the 9 after them the
 * hotbar, slots 0 to 8, as on a server.
 */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public String getTitle() {
        return top.title;
    }

    /** The inventory a raw slot belongs to, or null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) {
            return null;
        }
        if (rawSlot < top.getSize()) {
            return top;
        }
        return rawSlot < top.getSize() + 36 ? getBottomInventory() : null;
    }

    /** The slot index inside the inventory a raw slot belongs to. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }
}
