/* Stand-in for the Bukkit/Paper API type org.bukkit.event.inventory.InventoryInteractEvent (no registry serves it). */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;
    protected InventoryInteractEvent(InventoryView transaction) { super(transaction); }
    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }
    /**
     * Plain flag; Bukkit reads it from getResult() being DENY.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
