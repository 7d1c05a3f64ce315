// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.OfflinePlayer;

/** Meta of a player head, which shows its owner's skin. */
public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    /** Also the same owner. */
    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(owner, ((SkullMeta) other).owner);
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }
}
