/* Stand-in for the Bukkit/Paper API type org.bukkit.inventory.PlayerInventory (no registry serves it). */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    void setItemInMainHand(ItemStack item);
}
