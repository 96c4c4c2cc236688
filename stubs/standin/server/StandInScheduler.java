/* Stand-in for the server's scheduler behind org.bukkit.scheduler.BukkitScheduler: tasks run only on server ticks. */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    StandInScheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id; final Plugin owner; final Runnable body; final long period; long due; boolean cancelled;
        Task(Plugin owner, Runnable body, long delay, long period) {
            this.id = nextId++; this.owner = owner; this.body = body; this.period = period; this.due = server.getCurrentTick() + Math.max(1, delay);
        }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; tasks.remove(this); }
    }

    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null || task == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        // The server throws IllegalPluginAccessException for a disabled plugin, so code that
        // catches that type will not catch this IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }
    @Override public void cancelTasks(Plugin plugin) { for (Task t : List.copyOf(tasks)) if (t.owner == plugin) t.cancel(); }

    /** Runs every task due at this tick, in the order they were scheduled. */
    void run(long tick) {
        for (Task t : List.copyOf(tasks)) {
            if (t.cancelled || t.due > tick) continue;
            if (t.period > 0) t.due = tick + t.period; else tasks.remove(t);
            try { t.body.run(); }
            catch (Throwable e) { server.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getDescription().getFullName() + " generated an exception", e); }
        }
    }
}
