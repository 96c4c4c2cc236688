/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Breedable (no registry serves it). */
package org.bukkit.entity;

public interface Breedable extends Ageable {
}
