/* Stand-in for the Bukkit/Paper API type org.bukkit.event.inventory.InventoryDragEvent (no registry serves it). */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(InventoryView view) { super(view); }
}
