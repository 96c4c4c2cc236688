/* Stand-in for the Bukkit/Paper API type org.bukkit.scheduler.BukkitTask (no registry serves it). */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    Plugin getOwner();
    boolean isCancelled();
    void cancel();
}
