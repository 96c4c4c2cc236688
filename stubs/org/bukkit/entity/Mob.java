/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Mob (no registry serves it). */
package org.bukkit.entity;

public interface Mob extends LivingEntity {
}
