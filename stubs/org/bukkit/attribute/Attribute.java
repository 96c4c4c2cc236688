/* Stand-in for the Bukkit/Paper API type org.bukkit.attribute.Attribute (no registry serves it). */
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH, MOVEMENT_SPEED, JUMP_STRENGTH }
