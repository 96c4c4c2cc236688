/* Stand-in for the Bukkit/Paper API type org.bukkit.WorldBorder (no registry serves it). */
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);
}
