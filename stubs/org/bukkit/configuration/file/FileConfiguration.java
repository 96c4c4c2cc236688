/* Stand-in for the Bukkit configuration API (org.bukkit.configuration.file.FileConfiguration): a root section loaded from and saved to text. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private FileConfiguration defaults;

    /** Values returned by get and the typed getters when this configuration has none at a path. */
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }
    public FileConfiguration getDefaults() { return defaults; }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (reader) { reader.transferTo(text); }
        loadFromString(text.toString());
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
    public abstract String saveToString();
}
