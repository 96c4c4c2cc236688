/* Stand-in for the server's living entity behind org.bukkit.entity.LivingEntity. */
package standin.server;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;

public class StandInLiving extends StandInEntity implements LivingEntity {
    double health;
    final Map<Attribute, StandInAttribute> attributes = new EnumMap<>(Attribute.class);
    Entity leashHolder, target;
    Player killer;

    StandInLiving(StandInServer server, EntityType type, UUID id, Location location) {
        super(server, type, id, location);
        attributes.put(Attribute.MAX_HEALTH, new StandInAttribute(Attribute.MAX_HEALTH, 20));
        switch (type) {
            case PLAYER -> attributes.put(Attribute.MOVEMENT_SPEED, new StandInAttribute(Attribute.MOVEMENT_SPEED, 0.1));
            case ZOMBIE -> attributes.put(Attribute.MOVEMENT_SPEED, new StandInAttribute(Attribute.MOVEMENT_SPEED, 0.23));
            default -> {
                attributes.put(Attribute.MOVEMENT_SPEED, new StandInAttribute(Attribute.MOVEMENT_SPEED, 0.225));
                attributes.put(Attribute.JUMP_STRENGTH, new StandInAttribute(Attribute.JUMP_STRENGTH, 0.7));
            }
        }
        health = 20;
    }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    double maxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }

    @Override public double getHealth() { return health; }
    /** Bukkit: 0 up to the max health; setting 0 kills the entity (death event). */
    @Override public void setHealth(double value) {
        if (value < 0 || value > maxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + "(" + value + ")");
        health = value;
        if (value == 0 && !dead) die();
    }

    /** Fires the damage event; unless cancelled records it as the last cause and takes the damage. Returns whether it hit. */
    public boolean hurt(EntityDamageEvent event) {
        if (dead || removed) return false;
        server.plugins().callEvent(event);
        if (event.isCancelled()) return false;
        lastDamage = event;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Entity source = byEntity.getDamager();
            if (source instanceof Projectile p && p.getShooter() instanceof Player shooter) source = shooter;
            // The killer stays set with no time limit, where the server forgets the last attacking
            // player once a few seconds pass without another hit.
            if (source instanceof Player p) killer = p;
        }
        health = Math.max(0, health - event.getFinalDamage());
        if (health == 0) die();
        return true;
    }

    /** Death: health 0, the death event, riders and leash dropped, then the body leaves the world. */
    public void die() {
        health = 0;
        dead = true;
        server.plugins().callEvent(new EntityDeathEvent(this));
        for (Entity p : passengers.toArray(new Entity[0])) removePassenger(p);
        if (vehicle != null) vehicle.removePassenger(this);
        leashHolder = null;
        if (!(this instanceof Player)) server.removeFromWorld(this);
    }

    @Override public Player getKiller() { return killer; }
    public void killedBy(Player player) { killer = player; }
    @Override public boolean isLeashed() { return leashHolder != null; }
    @Override public Entity getLeashHolder() {
        if (leashHolder == null) throw new IllegalStateException("Entity not leashed");
        return leashHolder;
    }
    @Override public boolean setLeashHolder(Entity holder) {
        // Any living entity can be leashed here, players included, while the server returns false
        // for entities that are not mobs.
        if (dead || removed || holder != null && holder.isDead()) return false;
        leashHolder = holder;
        return true;
    }
    @Override public Entity getTargetEntity(int maxDistance) {
        // The target is whatever look() last set, within the distance; the server instead traces a
        // ray from the eyes along the look direction and needs a clear line of sight.
        if (target == null || !target.isValid() || target.getWorld() != getWorld()) return null;
        return target.getLocation().distanceSquared(location) <= (double) maxDistance * maxDistance ? target : null;
    }
}
