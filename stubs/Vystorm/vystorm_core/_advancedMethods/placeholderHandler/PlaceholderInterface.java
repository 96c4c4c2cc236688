/* Stand-in for the Vystorm core library: PlaceholderInterface (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Optional;
import org.bukkit.plugin.Plugin;

public interface PlaceholderInterface {
    PlaceholderNamespace register(Plugin plugin, String namespace);
    Optional<PlaceholderNamespace> namespace(String namespace);
}
