/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.EntityType (no registry serves it). */
package org.bukkit.entity;

public enum EntityType {
    /**
     * Fixed sizes; Bukkit's EntityType exposes no width or height.
     */
    HORSE(1.3965, 1.6), DONKEY(1.3965, 1.5), MULE(1.3965, 1.6), LLAMA(0.9, 1.87), TRADER_LLAMA(0.9, 1.87),
    CAMEL(1.7, 2.375), SKELETON_HORSE(1.3965, 1.6), ZOMBIE_HORSE(1.3965, 1.6), ZOMBIE(0.6, 1.95),
    ARROW(0.5, 0.5), PLAYER(0.6, 1.8);

    private final double width, height;
    EntityType(double width, double height) { this.width = width; this.height = height; }
    public double width() { return width; }
    public double height() { return height; }
}
