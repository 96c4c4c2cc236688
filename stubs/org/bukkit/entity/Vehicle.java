/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Vehicle (no registry serves it). */
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
