/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Creature (no registry serves it). */
package org.bukkit.entity;

public interface Creature extends Mob {
}
