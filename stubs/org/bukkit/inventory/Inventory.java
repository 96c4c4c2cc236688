/* Stand-in for the Bukkit/Paper API type org.bukkit.inventory.Inventory (no registry serves it). */
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void clear();
    InventoryHolder getHolder();
    List<HumanEntity> getViewers();
}
