/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.AbstractHorse (no registry serves it). */
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.InventoryHolder;

public interface AbstractHorse extends Vehicle, InventoryHolder, Tameable {
    @Override AbstractHorseInventory getInventory();
}
