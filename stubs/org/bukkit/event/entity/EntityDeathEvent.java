/* Stand-in for the Bukkit/Paper API type org.bukkit.event.entity.EntityDeathEvent (no registry serves it). */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityDeathEvent extends EntityEvent {
    public EntityDeathEvent(LivingEntity what) { super(what); }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
}
