/* Stand-in for the Bukkit configuration API (org.bukkit.configuration.file.YamlConfiguration), on snakeyaml. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        load.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        // SafeConstructor and the plain Representer handle only maps, lists and scalars; Bukkit's
        // own constructor turns maps keyed with == into ConfigurationSerializable objects, which
        // stay plain maps here.
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    /** Replaces the content with the parsed text; a YAML error carries snakeyaml's message with line and column. */
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            top = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (top != null) ((Map<?, ?>) top).forEach((k, v) -> set(String.valueOf(k), v));
    }

    @Override public String saveToString() {
        String text = yaml().dump(plain(this));
        return text.equals("{}\n") ? "" : text;
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? plain(s) : v));
        return out;
    }

    /** The file's configuration; a missing or unreadable file gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
            // an empty configuration, as Bukkit returns (without its log line)
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ignored) {
            // an empty configuration
        }
        return config;
    }
}
