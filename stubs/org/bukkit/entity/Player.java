/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Player (no registry serves it). */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Unlike Bukkit's Player, this does not extend Conversable or PluginMessageRecipient.
 */
public interface Player extends HumanEntity, OfflinePlayer, ProjectileSource {
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean canSee(Player player);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
    @Override void sendActionBar(Component message);
}
