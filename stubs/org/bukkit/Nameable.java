/* Stand-in for the Bukkit/Paper API type org.bukkit.Nameable (no registry serves it). */
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {
    Component customName();
    void customName(Component name);
    String getCustomName();
    void setCustomName(String name);
}
