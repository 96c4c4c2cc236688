/* Stand-in for the Bukkit/Paper API type org.bukkit.inventory.meta.ItemMeta (no registry serves it). */
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component displayName);
    boolean hasLore();
    List<Component> lore();
    void lore(List<? extends Component> lore);
    ItemMeta clone();
}
