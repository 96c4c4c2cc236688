/* Stand-in for the Bukkit/Paper API type org.bukkit.inventory.Inventory (no registry serves it). */
package org.bukkit.inventory;


public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    void clear();
    InventoryHolder getHolder();
}
