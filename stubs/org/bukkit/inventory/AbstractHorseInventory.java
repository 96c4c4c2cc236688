/* Stand-in for the Bukkit/Paper API type org.bukkit.inventory.AbstractHorseInventory (no registry serves it). */
package org.bukkit.inventory;

public interface AbstractHorseInventory extends Inventory {
    ItemStack getSaddle();
    void setSaddle(ItemStack stack);
}
