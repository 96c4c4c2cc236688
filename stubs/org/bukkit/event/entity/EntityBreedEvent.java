/* Stand-in for the Bukkit/Paper API type org.bukkit.event.entity.EntityBreedEvent (no registry serves it). */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    private final LivingEntity mother, father, breeder;
    /**
     * Bukkit's also takes the breeding item and experience, with getters; this stub has neither.
     */
    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father, LivingEntity breeder) {
        super(child); this.mother = mother; this.father = father; this.breeder = breeder;
    }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public LivingEntity getMother() { return mother; }
    public LivingEntity getFather() { return father; }
    public LivingEntity getBreeder() { return breeder; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
