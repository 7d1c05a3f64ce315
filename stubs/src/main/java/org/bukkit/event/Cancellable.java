// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.event;

/** An event whose outcome a listener can stop. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
