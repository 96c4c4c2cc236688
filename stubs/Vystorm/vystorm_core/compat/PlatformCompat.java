/* Stand-in for the Vystorm core library: PlatformCompat, the Paper implementation of every compat interface (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.compat;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class PlatformCompat implements CompatInterface, PlatformCompatInterface, InventoryCompatInterface,
        ServerCompatInterface, GameplayCompat, StorageCompat {

    public static Component customName(Entity entity) { return entity.customName(); }

    @Override public PlatformCompatInterface platform() { return this; }
    @Override public InventoryCompatInterface inventory() { return this; }
    @Override public ServerCompatInterface server() { return this; }
    @Override public GameplayCompat gameplay() { return this; }
    @Override public StorageCompat storage() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return Bukkit.createInventory(holder, size, title);
    }

    @Override
    public void editMeta(ItemStack item, Consumer<ItemMeta> edit) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        edit.accept(meta);
        item.setItemMeta(meta);
    }

    @Override public void displayName(ItemMeta meta, Component name) { meta.displayName(name); }
    @Override public void lore(ItemMeta meta, List<Component> lore) { meta.lore(lore); }
    @Override public void sendMessage(Player player, Component message) { player.sendMessage(message); }
    @Override public void sendActionBar(Player player, Component message) { player.sendActionBar(message); }
    @Override public void customName(Entity entity, Component name) { entity.customName(name); }
    @Override public UUID getOwnerUniqueId(AbstractHorse horse) { return horse.getOwnerUniqueId(); }
    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) { return Bukkit.getOfflinePlayerIfCached(name); }

    @Override public Inventory top(InventoryView view) { return view.getTopInventory(); }

    @Override
    public Attribute attribute(String... names) {
        for (String name : names) {
            try {
                return Attribute.valueOf(name);
            } catch (IllegalArgumentException absent) {
                // try the next name
            }
        }
        return null;
    }

    @Override public Entity getTargetEntity(Player player, int maxDistance) { return player.getTargetEntity(maxDistance); }

    @Override
    public AttributeModifier getModifier(AttributeInstance attribute, UUID id) {
        for (AttributeModifier modifier : attribute.getModifiers())
            if (modifier.getUniqueId().equals(id)) return modifier;
        return null;
    }

    @Override
    public void removeModifier(AttributeInstance attribute, UUID id) {
        AttributeModifier modifier = getModifier(attribute, id);
        if (modifier != null) attribute.removeModifier(modifier);
    }

    @Override public byte[] serializeEntity(Entity entity) throws IOException { return Bukkit.getUnsafe().serializeEntity(entity); }

    @Override
    public Entity deserializeEntity(byte[] data, World world) throws IOException {
        return Bukkit.getUnsafe().deserializeEntity(data, world);
    }

    @Override public boolean spawnAt(Entity entity, Location location) { return entity.spawnAt(location); }
}
