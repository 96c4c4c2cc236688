/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Tameable (no registry serves it). */
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable extends Animals {
    boolean isTamed();
    AnimalTamer getOwner();
    void setOwner(AnimalTamer tamer);
    UUID getOwnerUniqueId();
}
