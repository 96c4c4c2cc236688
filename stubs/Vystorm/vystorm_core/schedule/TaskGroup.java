/* Stand-in for the Vystorm core library: TaskGroup (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.schedule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Named set of a plug-in's repeating tasks that are cancelled together. */
public final class TaskGroup {
    final Plugin plugin;
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();

    TaskGroup(Plugin plugin, String name) {
        this.plugin = plugin;
    }

    public void timer(long delayTicks, long periodTicks, Runnable task) {
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    public void close() {
        for (BukkitTask task : tasks) task.cancel();
        tasks.clear();
    }
}
