/* Stand-in for the Vystorm core library: the tasks() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.schedule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;

public final class Tasks {
    private final List<TaskGroup> groups = new CopyOnWriteArrayList<>();

    public TaskGroup of(Plugin plugin, String name) {
        TaskGroup group = new TaskGroup(plugin, name);
        groups.add(group);
        return group;
    }

    /** Closes the groups of a disabled plug-in. */
    public void drop(Plugin plugin) {
        for (TaskGroup group : groups) if (group.plugin == plugin) { group.close(); groups.remove(group); }
    }
}
