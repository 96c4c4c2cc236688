/* Stand-in for the Bukkit/Paper API type org.bukkit.UnsafeValues (no registry serves it). */
package org.bukkit;

import org.bukkit.entity.Entity;

public interface UnsafeValues {
    byte[] serializeEntity(Entity entity);
    Entity deserializeEntity(byte[] data, World world);
}
