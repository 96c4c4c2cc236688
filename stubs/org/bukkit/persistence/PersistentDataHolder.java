/* Stand-in for the Bukkit/Paper API type org.bukkit.persistence.PersistentDataHolder (no registry serves it). */
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
