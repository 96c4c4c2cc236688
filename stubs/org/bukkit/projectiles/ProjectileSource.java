/* Stand-in for the Bukkit/Paper API type org.bukkit.projectiles.ProjectileSource (no registry serves it). */
package org.bukkit.projectiles;

public interface ProjectileSource {
}
