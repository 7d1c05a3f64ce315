// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** A stack of one material with optional meta (name and lore). */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** A copy of the meta to edit and set back; SkullMeta for heads, null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        if (meta != null) {
            return meta.clone();
        }
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** Stores a copy; null removes the meta. Air takes no meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type == Material.AIR) {
            return false;
        }
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** A deep copy, meta included. */
    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Same material, amount and meta. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && type == stack.type && amount == stack.amount && Objects.equals(meta, stack.meta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return type + " x" + amount + (meta != null && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "");
    }
}
