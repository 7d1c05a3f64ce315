// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity picks up a dropped item; cancelling leaves the item on the ground. */
public class EntityPickupItemEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Item item;
    private boolean cancelled;

    public EntityPickupItemEvent(Entity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public Entity getEntity() {
        return entity;
    }

    public Item getItem() {
        return item;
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
