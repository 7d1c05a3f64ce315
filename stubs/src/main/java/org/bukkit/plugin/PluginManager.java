// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Registers listeners and hands events to them. */
public interface PluginManager {
    /** Registers every @EventHandler method of the listener that takes one event. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the matching handlers from LOWEST to MONITOR priority. */
    void callEvent(Event event);
}
