/* Stand-in for the Bukkit/Paper API type org.bukkit.attribute.Attributable (no registry serves it). */
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
