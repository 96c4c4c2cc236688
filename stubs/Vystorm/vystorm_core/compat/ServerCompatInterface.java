/* Stand-in for the Vystorm core library: ServerCompatInterface (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.compat;

import org.bukkit.attribute.Attribute;

public interface ServerCompatInterface {
    Attribute attribute(String... names);
}
