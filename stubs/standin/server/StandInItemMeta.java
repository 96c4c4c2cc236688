/* Stand-in for the server's item meta behind org.bukkit.inventory.meta.ItemMeta. */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public StandInItemMeta clone() {
        StandInItemMeta c = new StandInItemMeta();
        c.displayName = displayName;
        c.lore = lore == null ? null : new ArrayList<>(lore);
        return c;
    }
    /**
     * Equality looks only at the display name and lore, where the server's item meta compares
     * every stored property, such as enchantments, flags and persistent data.
     */
    @Override public boolean equals(Object o) { return o instanceof StandInItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore); }
    @Override public int hashCode() { return Objects.hash(displayName, lore); }
    @Override public String toString() { return "ItemMeta{name=" + Out.plain(displayName) + ", lore=" + (lore == null ? 0 : lore.size()) + "}"; }
}
