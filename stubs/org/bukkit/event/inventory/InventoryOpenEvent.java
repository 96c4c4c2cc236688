/* Stand-in for the Bukkit/Paper API type org.bukkit.event.inventory.InventoryOpenEvent (no registry serves it). */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/**
 * Missing the getHandlers and getHandlerList methods of Bukkit's event.
 */
public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;
    public InventoryOpenEvent(InventoryView transaction) { super(transaction); }
    public final HumanEntity getPlayer() { return transaction.getPlayer(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
