// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods are registered with the plug-in manager. */
public interface Listener {
}
