/* Stand-in for the Vystorm core library: InventoryCompatInterface (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.compat;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface InventoryCompatInterface {
    Inventory top(InventoryView view);
}
