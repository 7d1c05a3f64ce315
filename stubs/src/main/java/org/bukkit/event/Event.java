// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.event;

/** Base of every event; the plug-in manager hands it to the listeners whose handler accepts it. */
public abstract class Event {
}
