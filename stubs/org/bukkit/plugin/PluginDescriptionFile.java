/* Stand-in for the Bukkit/Paper API type org.bukkit.plugin.PluginDescriptionFile (no registry serves it). */
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name, version;

    public PluginDescriptionFile(String pluginName, String pluginVersion) { this.name = pluginName; this.version = pluginVersion; }
    public String getName() { return name; }
    public String getFullName() { return name + " v" + version; }
}
