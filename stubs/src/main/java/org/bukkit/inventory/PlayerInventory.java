// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

/**
 * A player's 36 storage slots (0 to 8 are the hotbar, one of them held, 0 at first), four armor
 * slots and the off hand. getContents and setContents cover the storage slots only.
 */
public class PlayerInventory extends Inventory {
    /** Boots, leggings, chestplate, helmet. */
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;
    private int heldSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, "Inventory");
    }

    /** Boots, leggings, chestplate, helmet; null where empty. */
    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    /** Null clears all four. */
    public void setArmorContents(ItemStack[] items) {
        if (items != null && items.length > 4) {
            throw new IllegalArgumentException("Too many armor items: " + items.length);
        }
        for (int i = 0; i < 4; i++) {
            armor[i] = items == null || i >= items.length ? null : copy(items[i]);
        }
    }

    public void setBoots(ItemStack item) {
        armor[0] = copy(item);
    }

    public void setLeggings(ItemStack item) {
        armor[1] = copy(item);
    }

    public void setChestplate(ItemStack item) {
        armor[2] = copy(item);
    }

    public void setHelmet(ItemStack item) {
        armor[3] = copy(item);
    }

    /** Air when empty, as on a server. */
    public ItemStack getItemInOffHand() {
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    /** Null or air clears it. */
    public void setItemInOffHand(ItemStack item) {
        offHand = copy(item);
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    /** Holds hotbar slot 0 to 8 in the main hand. */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    /** The item in the held slot; air when empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    /** Empties storage, armor and off hand. */
    @Override
    public void clear() {
        super.clear();
        Arrays.fill(armor, null);
        offHand = null;
    }
}
