/* Stand-in for the Bukkit/Paper API type org.bukkit.event.Cancellable (no registry serves it). */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
