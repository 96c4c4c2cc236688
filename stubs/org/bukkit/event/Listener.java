/* Stand-in for the Bukkit/Paper API type org.bukkit.event.Listener (no registry serves it). */
package org.bukkit.event;

public interface Listener {
}
