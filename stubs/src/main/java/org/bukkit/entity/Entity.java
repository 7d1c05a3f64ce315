// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.entity;

/** Anything in the world; the plug-in only tells players apart from other entities. */
public interface Entity {
}
