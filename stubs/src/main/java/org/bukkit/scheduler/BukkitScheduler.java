// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on server ticks; delays and periods are in ticks. */
public interface BukkitScheduler {
    /** Runs on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    void cancelTask(int taskId);
}
