/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Projectile (no registry serves it). */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
    void setShooter(ProjectileSource source);
}
