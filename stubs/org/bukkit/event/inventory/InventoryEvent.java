/* Stand-in for the Bukkit/Paper API type org.bukkit.event.inventory.InventoryEvent (no registry serves it). */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;
    protected InventoryEvent(InventoryView transaction) { this.transaction = transaction; }
    public Inventory getInventory() { return transaction.getTopInventory(); }
    public InventoryView getView() { return transaction; }
}
