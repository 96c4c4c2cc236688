/* Stand-in for the Bukkit/Paper API type org.bukkit.plugin.java.JavaPlugin (no registry serves it). */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private Logger logger;
    private FileConfiguration newConfig;

    /**
     * Unlike Bukkit's, which throws unless the plug-in class loader loaded the class, this
     * constructor does nothing, so init must run before any getter, getConfig or saveResource is
     * used.
     */
    public JavaPlugin() {}

    /** Called by the (stand-in) server's plugin loader before onLoad, as Bukkit's class loader does. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.logger = logger;
        this.configFile = new File(dataFolder, "config.yml");
        this.newConfig = null;
    }

    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }

    @Override public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    @Override public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }


    @Override public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + description.getName());
        File out = new File(dataFolder, resourcePath);
        try (in) {
            Files.createDirectories(out.getParentFile().toPath());
            if (!out.exists() || replace) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else logger.log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** From the class path the plug-in's classes came from (its jar in Bukkit). */
    @Override public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /** Bukkit's JavaPlugin.setEnabled: flips the state and runs onEnable / onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override public String toString() { return description == null ? getClass().getName() : description.getFullName(); }
}
