/* Stand-in for the Vystorm core library: PlatformCompatInterface (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Declares platform calls that take Adventure components for inventories, item meta, messages,
 * action bars and entity names, plus horse-owner and cached offline-player lookups.
 */
public interface PlatformCompatInterface {
    Inventory createInventory(InventoryHolder holder, int size, Component title);
    void editMeta(ItemStack item, Consumer<ItemMeta> edit);
    void displayName(ItemMeta meta, Component name);
    void lore(ItemMeta meta, List<Component> lore);
    void sendMessage(Player player, Component message);
    void sendActionBar(Player player, Component message);
    void customName(Entity entity, Component name);
    UUID getOwnerUniqueId(AbstractHorse horse);
    OfflinePlayer getOfflinePlayerIfCached(String name);
}
