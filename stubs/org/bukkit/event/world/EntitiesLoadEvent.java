/* Stand-in for the Bukkit/Paper API type org.bukkit.event.world.EntitiesLoadEvent (no registry serves it). */
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntitiesLoadEvent extends Event {
    private final List<Entity> entities;
    public EntitiesLoadEvent(List<Entity> entities) { this.entities = entities; }
    public List<Entity> getEntities() { return entities; }
}
