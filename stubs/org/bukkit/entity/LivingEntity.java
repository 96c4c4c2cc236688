/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.LivingEntity (no registry serves it). */
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;

public interface LivingEntity extends Attributable, Damageable {
    Player getKiller();
    boolean isLeashed();
    Entity getLeashHolder();
    boolean setLeashHolder(Entity holder);
    Entity getTargetEntity(int maxDistance);
}
