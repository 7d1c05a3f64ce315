// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
