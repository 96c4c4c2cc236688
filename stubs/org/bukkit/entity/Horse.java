/* Stand-in for the Bukkit/Paper API type org.bukkit.entity.Horse (no registry serves it). */
package org.bukkit.entity;

public interface Horse extends AbstractHorse {
}
