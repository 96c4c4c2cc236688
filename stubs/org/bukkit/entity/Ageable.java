/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Ageable (no registry serves it). */
package org.bukkit.entity;

public interface Ageable extends Creature {
    boolean isAdult();
    void setBaby();
}
