// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.inventory;

/** Owner of an inventory; menus use it as a tag. */
public interface InventoryHolder {
    Inventory getInventory();
}
