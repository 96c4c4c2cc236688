/* Stand-in for the Vystorm core library: the settings() service and its config editor (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._uiMethods.settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Declared settings per plug-in: world lists (label) and master switches (feature), edited in the plug-in's config file. */
public final class Settings {
    public enum Type { WORLD_LIST, SWITCH }

    public record Entry(String path, Type type, String labelRef, String descRef) {}

    private static final class Registration {
        String fileName = "config.yml";
        Runnable onChange = () -> {};
        final Map<String, Entry> entries = new LinkedHashMap<>();
    }

    private final Map<String, Registration> byPlugin = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final ConfigEditorInterface config = new ConfigEditorInterface() {
        @Override public void register(Plugin plugin, String fileName, Runnable onChange) {
            Registration r = of(plugin);
            r.fileName = fileName;
            r.onChange = onChange;
        }

        @Override public void label(Plugin plugin, String key, String labelRef, String descRef) {
            of(plugin).entries.put(key, new Entry(key, Type.WORLD_LIST, labelRef, descRef));
        }

        @Override public void feature(Plugin plugin, String configPath, String labelRef, String descRef) {
            of(plugin).entries.put(configPath, new Entry(configPath, Type.SWITCH, labelRef, descRef));
        }
    };

    public ConfigEditorInterface config() { return config; }

    private synchronized Registration of(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        return byPlugin.computeIfAbsent(plugin.getName(), n -> new Registration());
    }

    public Plugin plugin(String name) { return plugins.get(name); }

    public List<Entry> entries(String pluginName) {
        Registration r = byPlugin.get(pluginName);
        return r == null ? List.of() : new ArrayList<>(r.entries.values());
    }

    /** The value in the plug-in's file, or null when the file does not set it. */
    public Object value(String pluginName, String path) {
        Registration r = byPlugin.get(pluginName);
        if (r == null) return null;
        return YamlConfiguration.loadConfiguration(file(pluginName, r)).get(path);
    }

    /** Writes a declared setting into the plug-in's file and runs its change callback. */
    public void edit(String pluginName, String path, Object value) throws IOException {
        Registration r = byPlugin.get(pluginName);
        if (r == null || !r.entries.containsKey(path)) throw new IllegalArgumentException("unknown setting " + path);
        File file = file(pluginName, r);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
        r.onChange.run();
    }

    private File file(String pluginName, Registration r) { return new File(plugins.get(pluginName).getDataFolder(), r.fileName); }
}
