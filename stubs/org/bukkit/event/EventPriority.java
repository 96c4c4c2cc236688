/* Stand-in for the Bukkit/Paper API type org.bukkit.event.EventPriority (no registry serves it). */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
