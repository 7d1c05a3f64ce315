// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

/** A player right-clicks an entity; fired once for each hand. */
public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity clicked;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerInteractEntityEvent(Player player, Entity clicked, EquipmentSlot hand) {
        super(player);
        this.clicked = clicked;
        this.hand = hand;
    }

    public Entity getRightClicked() {
        return clicked;
    }

    public EquipmentSlot getHand() {
        return hand;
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
