/* Stand-in for the Vystorm core library: AreaFlag (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.lang.Lang;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A named permission for an area; the stand-in's areas are whole worlds, set by the console's flag line. */
public final class AreaFlag {
    public enum Kind { WORLD, PLAYER }

    final Plugin plugin;
    final String id;
    final Kind kind;
    final String labelRef, descRef;
    private final AreaFlags registry;

    AreaFlag(AreaFlags registry, Plugin plugin, String id, Kind kind, String labelRef, String descRef) {
        this.registry = registry;
        this.plugin = plugin;
        this.id = id;
        this.kind = kind;
        this.labelRef = labelRef;
        this.descRef = descRef;
    }

    public String label() { return labelRef; }

    public boolean allowed(Location location) {
        return location == null || location.getWorld() == null || registry.allowed(location.getWorld().getName(), id);
    }

    /** Player flags are decided by the area too; the stand-in has no per-player area membership. */
    public boolean allowed(Player player, Location location) { return allowed(location); }

    public boolean allowedOrTell(Player player, Location location) {
        if (allowed(player, location)) return true;
        player.sendMessage(Component.text("[core] " + Lang.text(player, labelRef) + ": not allowed here."));
        return false;
    }
}
