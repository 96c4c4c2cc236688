/* Stand-in for the Bukkit/Paper API type org.bukkit.Server (no registry serves it). */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Entity getEntity(UUID id);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    OfflinePlayer[] getOfflinePlayers();
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    World getWorld(String name);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    UnsafeValues getUnsafe();
    CommandMap getCommandMap();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    Logger getLogger();
    int getCurrentTick();
}
