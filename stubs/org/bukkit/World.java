/* Stand-in for the Bukkit/Paper API type org.bukkit.World (no registry serves it). */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public interface World {
    String getName();
    List<Player> getPlayers();
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    int getMinHeight();
    int getMaxHeight();
    boolean isChunkLoaded(int x, int z);
    Block getBlockAt(int x, int y, int z);
    Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter);
    WorldBorder getWorldBorder();
}
