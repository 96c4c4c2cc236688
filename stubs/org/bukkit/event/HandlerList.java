/* Stand-in for the Bukkit/Paper API type org.bukkit.event.HandlerList (no registry serves it). */
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** The stand-in keeps every registration in its plugin manager; this removes a plugin's. */
public final class HandlerList {
    private HandlerList() {}
    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() instanceof standin.server.StandInServer server) server.plugins().unregisterAll(plugin);
    }
}
