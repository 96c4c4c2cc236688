/* Stand-in for the Bukkit/Paper API type org.bukkit.inventory.InventoryView (no registry serves it). */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    Component title();
    /** The inventory a raw slot belongs to: top for 0..top size - 1, then the bottom; null outside. */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        int top = getTopInventory().getSize();
        if (rawSlot < top) return getTopInventory();
        return rawSlot < top + 36 ? getBottomInventory() : null;
    }
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int slot = rawSlot - top;
        return slot >= 27 ? slot - 27 : slot + 9; // bottom: main rows (9..35) then the hotbar (0..8)
    }
    default void close() { getPlayer().closeInventory(); }
}
