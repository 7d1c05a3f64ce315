// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** An entity with an inventory that can look into other inventories. */
public interface HumanEntity extends Entity {
    String getName();

    PlayerInventory getInventory();

    Inventory getEnderChest();

    /** Closes the open view first (firing its close event), then opens this one. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view, or the entity's own default view; never null. */
    InventoryView getOpenInventory();
}
