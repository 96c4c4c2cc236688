/*
 * Enforces horse ownership without any menus: when a player with the use permission tames an
 * unclaimed horse it is claimed for them, and later mounts, interactions, inventory opens,
 * leashing and damage by players are checked against the shared Claims store. Every guarded event
 * goes through protect, which cancels the event and messages the player when the claim forbids it.
 * Pet-type animals are left unclaimed here while pet support is switched on.
 */
package at.pelnolin.vystormpaddock;

import java.util.function.BooleanSupplier;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Standalone behavior used when Vystorm Core is absent. No menu - just the
 * gameplay that has to work: players claim their own horses and can't ride,
 * hurt, leash or open another player's horse.
 */
final class LiteMode implements Listener {

    static final String NOTICE = "Running in Lite mode. Install Vystorm Core for menus, settings and more: https://www.spigotmc.org/resources/vystorm-core.139848/";

    private final Claims claims;
    /**
     * Read on every tame event, so a change to pet support applies to the next tame without
     * rebuilding the listener.
     */
    private final BooleanSupplier petsEnabled;

    LiteMode(Claims claims, BooleanSupplier petsEnabled) {
        this.claims = claims;
        this.petsEnabled = petsEnabled;
    }

    /** Ops get a hint that Vystorm Core adds more features. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (event.getPlayer().isOp()) {
            event.getPlayer().sendMessage(NOTICE);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        // Only horses tamed by a player are claimed; any other tamer is ignored.
        if (!(event.getEntity() instanceof AbstractHorse horse) || !(event.getOwner() instanceof Player p)) return;
        // An existing claim is never overwritten, so taming a claimed horse again keeps its first
        // owner.
        if (!p.hasPermission("vystormpaddock.use") || claims.claimed(horse)) return;
        if (petsEnabled.getAsBoolean() && Claims.petsType(horse)) {
            // Pet-type animals are not claimed here while pet support is enabled.
            return;
        }
        claims.claim(horse, p);
        p.sendMessage("You claimed this animal.");
    }

    /**
     * Acts only when a player touches an AbstractHorse; a null or non-horse target passes. A
     * ride-only player may mount but nothing more: with allowed true and ridingOnly true, a mount
     * passes while a leash, inventory open, interaction or hit is cancelled.
     */
    private void protect(Cancellable event, Entity rideable, Entity actor) {
        if (!(rideable instanceof AbstractHorse) || !(actor instanceof Player p)) return;
        boolean blocked = !claims.allowed(rideable, p)
                || (claims.ridingOnly(rideable, p) && !(event instanceof EntityMountEvent));
        if (blocked) {
            event.setCancelled(true);
            p.sendMessage("This animal belongs to another player.");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMount(EntityMountEvent event) { protect(event, event.getMount(), event.getEntity()); }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        // Ride-only animals can still be mounted with empty hands; everything else
        // goes through the usual protection.
        if (event.getRightClicked() instanceof AbstractHorse h
                && claims.ridingOnly(h, event.getPlayer()) && claims.allowed(h, event.getPlayer())
                && !event.getPlayer().isSneaking()
                && event.getPlayer().getInventory().getItem(event.getHand()).getType().isAir()) {
            return;
        }
        protect(event, event.getRightClicked(), event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventory(InventoryOpenEvent event) {
        // Inventories not held by a horse map to null, which protect lets through.
        Entity holder = event.getInventory().getHolder() instanceof AbstractHorse h ? h : null;
        protect(event, holder, event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onLeash(PlayerLeashEntityEvent event) { protect(event, event.getEntity(), event.getPlayer()); }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // Projectile hits are credited to the shooting player, so arrows face the same check as
        // melee.
        if (damager instanceof Projectile pr && pr.getShooter() instanceof Player shooter) {
            damager = shooter;
        }
        protect(event, event.getEntity(), damager);
    }
}
