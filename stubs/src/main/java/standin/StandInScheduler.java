// Stand-in for the Paper server API (not a rebuilt server): the host's scheduler.
// Async tasks run on the same tick loop as the others, on the thread that calls tick, so nothing
// here runs concurrently.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks when the host advances ticks; due tasks run in order of due tick, then of id. */
final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int lastId;

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable body;
        /** Ticks between runs; 0 for a task that runs once. */
        private final long period;
        private long nextRun;
        private boolean done;

        private Task(int id, Plugin plugin, Runnable body, long period, long nextRun) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.nextRun = nextRun;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    /** A period below 1 repeats every tick. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        for (Task task : tasks) {
            if (task.id == taskId) {
                task.done = true;
            }
        }
        tasks.removeIf(task -> task.done);
    }

    /** A delay of 0 or 1 both mean the next tick, as on a server. */
    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        Task task = new Task(++lastId, plugin, body, period, currentTick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    /** Advances one tick; tasks scheduled while it runs wait for a later tick. */
    void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.done) {
                continue;
            }
            try {
                task.body.run();
            } catch (Throwable ex) {
                server.log(Level.WARNING, "Plugin " + task.plugin.getName() + " generated an exception while executing task " + task.id, ex);
            }
            if (task.period > 0 && !task.done) {
                task.nextRun = currentTick + task.period;
            } else {
                task.done = true;
            }
        }
        tasks.removeIf(task -> task.done);
    }

    void cancelAll() {
        tasks.forEach(task -> task.done = true);
        tasks.clear();
    }
}
