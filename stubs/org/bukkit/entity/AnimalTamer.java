/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.AnimalTamer (no registry serves it). */
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
