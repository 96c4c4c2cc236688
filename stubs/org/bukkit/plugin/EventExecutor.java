/* Stand-in for the Bukkit/Paper API type org.bukkit.plugin.EventExecutor (no registry serves it). */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
