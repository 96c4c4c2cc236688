/*
 * Checks a YAML file by loading it with Bukkit's YamlConfiguration and turns a parse failure into
 * a one-line message. problem does the load and passes the exception message to describe, which
 * reduces it to the last position mark and one problem line. backup works on its own: it copies a
 * broken file to a timestamped sibling before the file is overwritten and logs where the copy
 * went.
 */
package at.pelnolin.vystormpaddock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reports YAML syntax errors in short form and preserves the invalid document for inspection.
 */
final class YamlCheck {
    /**
     * Matches the position marks in SnakeYAML messages and captures the line and column numbers.
     */
    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");
    private YamlCheck() {}

    /**
     * A short YAML cause without Bukkit's repeated source excerpt, or {@code null} for a loadable or missing file.
     * Read failures are reported with an "unreadable" prefix.
     */
    static String problem(File file) {
        if (file == null || !file.isFile()) return null;
        try {
            // The loaded configuration is discarded; only whether loading throws matters.
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException invalid) {
            return describe(invalid.getMessage());
        } catch (IOException | RuntimeException unreadable) {
            return "unreadable: " + unreadable.getMessage();
        }
    }

    /** Extracts the last position mark and the last unindented problem line before it from a SnakeYAML message. */
    static String describe(String message) {
        if (message == null || message.isBlank()) return "invalid YAML";
        Matcher mark = MARK.matcher(message);
        String where = null;
        int at = -1;
        // Keeps only the last mark when several appear.
        while (mark.find()) {
            where = "line " + mark.group(1) + ", column " + mark.group(2);
            at = mark.start();
        }
        String problem = null;
        // Only the text before the last mark is scanned for the problem line.
        String[] lines = (at < 0 ? message : message.substring(0, at)).split("\\R");
        for (String line : lines) {
            String text = line.strip();
            if (!text.isEmpty() && !line.startsWith(" ") && !text.equals("^") && !text.startsWith("in '")) problem = text;
        }
        // If every line was skipped, this falls back to the first line when it is not blank, and
        // otherwise to invalid YAML.
        if (problem == null) problem = lines.length > 0 && !lines[0].isBlank() ? lines[0].strip() : "invalid YAML";
        return where == null ? problem : where + ": " + problem;
    }

    /** Copies the invalid document aside before it is written again. */
    static File backup(File file, Logger logger) throws IOException {
        // The stamp has one-second resolution, so a second backup within the same second replaces
        // the first because of REPLACE_EXISTING.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File copy = new File(file.getParentFile(), file.getName() + ".broken-" + stamp);
        // COPY_ATTRIBUTES carries the file's attributes, such as its modification time, over to
        // the copy.
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        if (logger != null) logger.warning(file.getName() + " had a YAML error; the old file was copied to "
                + copy.getName() + " before it was written again.");
        return copy;
    }
}
