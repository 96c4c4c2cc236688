/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Entity (no registry serves it). */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Unlike Bukkit's Entity, this one does not extend Metadatable, so setMetadata and getMetadata are
 * unavailable.
 */
public interface Entity extends CommandSender, Nameable, PersistentDataHolder {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    EntityType getType();
    boolean isValid();
    boolean isDead();
    boolean isInWorld();
    boolean spawnAt(Location location);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean flag);
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    boolean eject();
    Entity getVehicle();
    boolean teleport(Location location);
    void remove();
    boolean isOnGround();
    double getWidth();
    double getHeight();
    EntityDamageEvent getLastDamageCause();
    void setLastDamageCause(EntityDamageEvent event);
}
