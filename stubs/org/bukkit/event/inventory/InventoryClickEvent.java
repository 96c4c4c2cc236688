/* Stand-in for the Bukkit/Paper API type org.bukkit.event.inventory.InventoryClickEvent (no registry serves it). */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    /**
     * Bukkit's also has slot type, action, cursor and hotbar button, and setCurrentItem; this stub
     * has none.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { super(view); this.rawSlot = rawSlot; this.click = click; }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }
    public int getSlot() { return transaction.convertSlot(rawSlot); }
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }
}
