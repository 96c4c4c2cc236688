/* Stand-in for the Bukkit/Paper API type org.bukkit.inventory.InventoryHolder (no registry serves it). */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
