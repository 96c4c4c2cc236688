/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Damageable (no registry serves it). */
package org.bukkit.entity;

public interface Damageable extends Entity {
    double getHealth();
    void setHealth(double health);
}
