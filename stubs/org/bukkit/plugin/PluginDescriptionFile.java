/* Stand-in for the Bukkit/Paper API type org.bukkit.plugin.PluginDescriptionFile (no registry serves it). */
package org.bukkit.plugin;

import java.util.List;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private final List<String> depend, softDepend;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) { this(pluginName, pluginVersion, mainClass, List.of(), List.of()); }
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass, List<String> depend, List<String> softDepend) {
        this.name = pluginName; this.version = pluginVersion; this.main = mainClass; this.depend = depend; this.softDepend = softDepend;
    }
    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
}
