// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    int getTaskId();
}
