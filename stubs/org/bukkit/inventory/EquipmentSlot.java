/* Stand-in for the Bukkit/Paper API type org.bukkit.inventory.EquipmentSlot (no registry serves it). */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY }
