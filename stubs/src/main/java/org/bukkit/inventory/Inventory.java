// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

/**
 * Numbered slots of items. Like a server, setItem stores a copy, while getItem and getContents
 * give the stored stacks themselves; empty slots read as null.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    /** Read by InventoryView.getTitle. */
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    /** Null or air empties the slot. */
    public void setItem(int index, ItemStack item) {
        items[index] = copy(item);
    }

    /** A new array over the slots. */
    public ItemStack[] getContents() {
        return items.clone();
    }

    /** Fills from the start; slots past the array's end are emptied. */
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Too many items (" + contents.length + ") for " + items.length + " slots");
        }
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    /** A stored copy, or null for nothing. */
    static ItemStack copy(ItemStack item) {
        return item == null || item.getType() == Material.AIR ? null : item.clone();
    }
}
