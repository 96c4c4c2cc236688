/* Stand-in for the server's entity behind org.bukkit.entity.Entity (and the Mob / Projectile kinds). */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;

public class StandInEntity implements Entity {
    final StandInServer server;
    final EntityType type;
    UUID id;
    Location location;
    int handle;
    boolean inWorld, removed, dead, onGround = true, nameVisible;
    Component customName;
    final List<Entity> passengers = new ArrayList<>();
    StandInEntity vehicle;
    EntityDamageEvent lastDamage;
    final StandInPdc pdc = new StandInPdc();
    /**
     * Each entity keeps its own grants here, whereas CraftBukkit shares one permissible base among
     * all non-player entities.
     */
    final Perms perms = new Perms();

    StandInEntity(StandInServer server, EntityType type, UUID id, Location location) {
        this.server = server; this.type = type; this.id = id; this.location = location.clone();
    }

    public int handle() { return handle; }

    @Override public UUID getUniqueId() { return id; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public EntityType getType() { return type; }
    @Override public boolean isValid() { return inWorld && !dead && !removed; }
    @Override public boolean isDead() { return dead || removed; }
    @Override public boolean isInWorld() { return inWorld; }
    @Override public boolean spawnAt(Location at) {
        if (inWorld || removed || dead) return false;
        location = at.clone();
        server.addToWorld(this);
        return true;
    }
    @Override public boolean isOnGround() { return onGround; }
    @Override public double getWidth() { return type.width(); }
    @Override public double getHeight() { return type.height(); }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    @Override public void setLastDamageCause(EntityDamageEvent event) { lastDamage = event; }

    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    @Override public String getCustomName() { return customName == null ? null : Out.plain(customName); }
    @Override public void setCustomName(String name) { customName = name == null || name.isEmpty() ? null : Component.text(name); }
    @Override public boolean isCustomNameVisible() { return nameVisible; }
    @Override public void setCustomNameVisible(boolean flag) { nameVisible = flag; }

    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    /** Spigot fires the mount event from here; a cancelled mount seats no one. */
    @Override public boolean addPassenger(Entity passenger) {
        if (!(passenger instanceof StandInEntity p) || p == this || passengers.contains(p) || !p.isValid() || !isValid()) return false;
        if (p.vehicle != null && !p.vehicle.removePassenger(p)) return false;
        EntityMountEvent event = new EntityMountEvent(p, this);
        server.plugins().callEvent(event);
        if (event.isCancelled()) return false;
        passengers.add(p);
        p.vehicle = this;
        p.location = location.clone();
        return true;
    }
    @Override public boolean removePassenger(Entity passenger) {
        if (!(passenger instanceof StandInEntity p) || !passengers.contains(p)) return false;
        EntityDismountEvent event = new EntityDismountEvent(p, this);
        server.plugins().callEvent(event);
        if (event.isCancelled() && p.isValid() && isValid()) return false;
        passengers.remove(p);
        p.vehicle = null;
        return true;
    }
    @Override public boolean eject() {
        // True only when at least one removePassenger succeeds, so cancelled dismounts can give
        // false. CraftBukkit returns true whenever there were passengers to eject.
        boolean any = false;
        for (Entity p : List.copyOf(passengers)) any |= removePassenger(p);
        return any;
    }
    @Override public Entity getVehicle() { return vehicle; }

    /** CraftBukkit: an entity carrying passengers is not teleported; a riding one leaves its vehicle first. */
    @Override public boolean teleport(Location to) {
        if (removed || dead || !passengers.isEmpty()) return false;
        if (vehicle != null) vehicle.removePassenger(this);
        moveTo(to);
        return true;
    }

    /** Moves this entity and whatever rides it, without events; on the ground when y is the ground level. */
    public void moveTo(Location to) {
        World before = location.getWorld();
        location = to.clone();
        onGround = Math.abs(to.getY() - StandInWorld.GROUND) < 1e-6;
        if (before != to.getWorld() && inWorld) server.changeWorld(this, (StandInWorld) before);
        for (Entity p : passengers) ((StandInEntity) p).moveTo(to);
    }

    @Override public void remove() {
        if (removed) return;
        for (Entity p : List.copyOf(passengers)) removePassenger(p);
        if (vehicle != null) vehicle.removePassenger(this);
        removed = true;
        server.removeFromWorld(this);
    }

    // CommandSender / Permissible: entities other than players drop messages and hold no op.
    @Override public void sendMessage(String message) {}
    @Override public void sendMessage(Component message) {}
    @Override public String getName() {
        if (customName != null) return Out.plain(customName);
        StringBuilder b = new StringBuilder();
        for (String w : type.name().toLowerCase(Locale.ROOT).split("_")) b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }
    @Override public Server getServer() { return server; }
    @Override public boolean isOp() { return false; }
    @Override public boolean hasPermission(String name) { return perms.has(name, isOp()); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return perms.infos(this, isOp()); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /**
     * Equality goes by UUID against any Entity implementation here, whereas CraftBukkit compares
     * the runtime class and the integer entity id.
     */
    @Override public boolean equals(Object o) { return o instanceof Entity e && e.getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "StandIn" + type + "{#" + handle + ", " + getName() + ", " + id + "}"; }

    /** An arrow: a projectile with its shooter. */
    public static class Arrow extends StandInEntity implements Projectile {
        private ProjectileSource shooter;
        Arrow(StandInServer server, UUID id, Location location) { super(server, EntityType.ARROW, id, location); }
        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource source) { shooter = source; }
    }

    /** A hostile or other non-animal mob (zombie). */
    public static class Monster extends StandInLiving implements Mob {
        Monster(StandInServer server, EntityType type, UUID id, Location location) { super(server, type, id, location); }
    }
}
