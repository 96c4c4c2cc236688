/* Stand-in for the Vystorm core library: the admin() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core;

import org.bukkit.plugin.Plugin;

public final class Admin {
    private final Updates updates;

    Admin(VystormCore core) { updates = new Updates(core); }

    public Updates updates() { return updates; }

    public static final class Updates {
        private final VystormCore core;

        Updates(VystormCore core) { this.core = core; }

        /** The stand-in has no network, so the check against the Spigot resource is skipped and logged. */
        public void spigot(Plugin plugin, int resourceId) {
            core.getLogger().info("Update check for " + plugin.getName() + " skipped: no network");
        }
    }
}
