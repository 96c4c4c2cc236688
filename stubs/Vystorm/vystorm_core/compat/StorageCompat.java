/* Stand-in for the Vystorm core library: the compat().storage() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.compat;

import java.io.IOException;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public interface StorageCompat {
    byte[] serializeEntity(Entity entity) throws IOException;
    Entity deserializeEntity(byte[] data, World world) throws IOException;
    boolean spawnAt(Entity entity, Location location);
}
