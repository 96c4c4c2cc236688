/* Stand-in for the Vystorm core library: AtomicFilesInterface (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.Path;
import org.bukkit.configuration.file.YamlConfiguration;

public interface AtomicFilesInterface {
    void write(Path file, YamlConfiguration yaml) throws IOException;
}
