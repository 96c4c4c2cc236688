/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Animals (no registry serves it). */
package org.bukkit.entity;

public interface Animals extends Breedable {
}
