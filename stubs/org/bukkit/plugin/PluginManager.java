/* Stand-in for the Bukkit/Paper API type org.bukkit.plugin.PluginManager (no registry serves it). */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Omits Bukkit's getPlugins, loadPlugin and permission methods such as addPermission.
 */
public interface PluginManager {
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    boolean isPluginEnabled(Plugin plugin);
    void callEvent(Event event);
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
}
