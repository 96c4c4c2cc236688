/* Stand-in for the Bukkit/Paper API type org.bukkit.event.entity.EntityEvent (no registry serves it). */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    protected Entity entity;
    protected EntityEvent(Entity what) { entity = what; }
    public Entity getEntity() { return entity; }
}
