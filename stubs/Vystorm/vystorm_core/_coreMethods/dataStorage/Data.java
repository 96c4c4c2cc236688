/* Stand-in for the Vystorm core library: the data() service with atomic file writes (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class Data {
    private final AtomicFilesInterface files = (file, yaml) -> writeString(file, yaml.saveToString());

    public AtomicFilesInterface files() { return files; }

    /** Writes a temp file beside the target, then moves it over the target, so readers never see a torn file. */
    public static void writeString(Path file, String text) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** The core's own data files: a YAML map, empty when the file is missing or unreadable. */
    public static Map<String, Object> readYaml(Path file) {
        if (!Files.isRegularFile(file)) return new LinkedHashMap<>();
        try {
            Object root = new Yaml().load(Files.readString(file, StandardCharsets.UTF_8));
            Map<String, Object> out = new LinkedHashMap<>();
            if (root instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        } catch (IOException | RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    public static void writeYaml(Path file, Map<String, Object> map) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        writeString(file, new Yaml(options).dump(map));
    }
}
