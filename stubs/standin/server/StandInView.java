/* Stand-in for the server's open-inventory view behind org.bukkit.inventory.InventoryView. */
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandInView implements InventoryView {
    final StandInInventory top;
    final StandInPlayer player;

    StandInView(StandInPlayer player, StandInInventory top) { this.player = player; this.top = top; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public Component title() { return top.title() == null ? Component.text("Chest") : top.title(); }
}
