/* Stand-in for the server's inventories behind org.bukkit.inventory.Inventory (chest, horse and player kinds). */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {
    final ItemStack[] items;
    final InventoryHolder holder;
    final Component title;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        // Any size from 0 to 54 is accepted here, whereas Bukkit requires a custom chest
        // inventory's size to be a multiple of 9 from 9 to 54.
        if (size < 0 || size > 54) throw new IllegalArgumentException("Size for custom inventory must be between 0 and 54, was " + size);
        this.holder = holder; this.items = new ItemStack[size]; this.title = title;
    }

    public Component title() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType().isAir() ? null : item.clone(); }
    @Override public void clear() { java.util.Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    /** Slot 0 saddle, slot 1 armour. */
    public static class HorseInventory extends StandInInventory implements AbstractHorseInventory {
        HorseInventory(StandInHorse horse) { super(horse, 2, null); }
        @Override public Component title() { return Component.text(((StandInHorse) holder).getName()); }
        @Override public ItemStack getSaddle() { return getItem(0); }
        @Override public void setSaddle(ItemStack stack) { setItem(0, stack); }
    }

    /** 0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand; the held slot is 0. */
    public static class Player extends StandInInventory implements PlayerInventory {
        Player(StandInPlayer player) { super(player, 41, null); }
        @Override public ItemStack getItem(EquipmentSlot slot) {
            ItemStack s = switch (slot) {
                // The main hand is fixed to slot 0 here, whereas in CraftBukkit it follows the
                // player's selected hotbar slot.
                case HAND -> items[0];
                case OFF_HAND -> items[40];
                case FEET -> items[36];
                case LEGS -> items[37];
                case CHEST -> items[38];
                case HEAD -> items[39];
                case BODY -> null;
            };
            return s == null ? new ItemStack(Material.AIR) : s.clone();
        }
        @Override public void setItem(EquipmentSlot slot, ItemStack item) {
            switch (slot) {
                case HAND -> setItem(0, item);
                case OFF_HAND -> setItem(40, item);
                case FEET -> setItem(36, item);
                case LEGS -> setItem(37, item);
                case CHEST -> setItem(38, item);
                case HEAD -> setItem(39, item);
                case BODY -> { }
            }
        }
        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    }
}
