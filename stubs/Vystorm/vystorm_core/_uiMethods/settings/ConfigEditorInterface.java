/* Stand-in for the Vystorm core library: ConfigEditorInterface (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.plugin.Plugin;

public interface ConfigEditorInterface {
    void register(Plugin plugin, String fileName, Runnable onChange);
    void label(Plugin plugin, String key, String labelRef, String descRef);
    void feature(Plugin plugin, String configPath, String labelRef, String descRef);
}
