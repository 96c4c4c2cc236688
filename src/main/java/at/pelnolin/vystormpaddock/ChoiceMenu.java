/*
 * Shows labelled choices in a chest inventory whose holder maps slot numbers to actions, 45 per
 * page, with arrow buttons in slots 45 and 53 that reopen the same list on the adjacent page. The
 * Clicks listener cancels every click and drag in such an inventory, and on the next tick closes
 * the menu and runs the clicked slot's action, provided the player still has that same menu open.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class ChoiceMenu implements InventoryHolder {
    /**
     * A null select marks a display-only entry that gets no action.
     */
    record Choice(Material icon, String label, Runnable select) {}

    /**
     * The holder and its inventory refer to each other; the field is set in open right after
     * construction, before the menu is shown and any click can reach it.
     */
    private Inventory inventory;
    private final Map<Integer, Runnable> actions = new HashMap<>();

    public Inventory getInventory() { return inventory; }

    static void open(PaddockPlugin plugin, Player player, String title,
                     List<Choice> choices, int requested) {
        ChestPage<Choice> page = ChestPage.of(choices, requested);
        ChoiceMenu holder = new ChoiceMenu();
        PlatformCompatInterface compat = plugin.core().compat().platform();
        // A single page fits its rows; paged menus need the full chest for the arrow slots.
        int size = page.hasNext() || page.number() > 0
                ? 54 : Math.max(9, (choices.size() + 8) / 9 * 9);
        holder.inventory = compat.createInventory(
                holder, size, Component.text(title));
        for (int i = 0; i < page.entries().size(); i++) {
            Choice choice = page.entries().get(i);
            ItemStack item = new ItemStack(choice.icon());
            compat.editMeta(item, meta -> compat.displayName(
                    meta, Component.text(choice.label())));
            holder.inventory.setItem(i, item);
            if (choice.select() != null) {
                // Keys are slot indexes within this page, which are the raw slot numbers the click
                // handler looks up.
                holder.actions.put(i, choice.select());
            }
        }
        if (page.number() > 0) {
            holder.inventory.setItem(45, StableMenu.button(
                    compat, plugin.lang(), player, Material.ARROW, "menu-previous"));
            holder.actions.put(45, () -> open(
                    plugin, player, title, choices, page.number() - 1));
        }
        if (page.hasNext()) {
            holder.inventory.setItem(53, StableMenu.button(
                    compat, plugin.lang(), player, Material.ARROW, "menu-next"));
            holder.actions.put(53, () -> open(plugin, player, title,
                    choices, page.number() + 1));
        }
        player.openInventory(holder.inventory);
    }

    static final class Clicks implements Listener {
        private final PaddockPlugin plugin;

        Clicks(PaddockPlugin plugin) {
            this.plugin = plugin;
        }

        @EventHandler
        public void click(InventoryClickEvent event) {
            Inventory top = plugin.core().compat().inventory().top(event.getView());
            if (!(top.getHolder() instanceof ChoiceMenu holder)) {
                return;
            }
            // Cancels before any other check, so no item can move in or out, even through clicks
            // in the player's own inventory below the menu.
            event.setCancelled(true);
            if (event.getClickedInventory() != top
                    || !(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            Runnable action = holder.actions.get(event.getSlot());
            if (action == null) {
                return;
            }
            // Runs after the click event has finished, so the menu is closed and any new menu
            // opened outside the event; the check skips the action if the player logged off or
            // switched to another inventory in between.
            Bukkit.getScheduler().runTask(plugin.host, () -> {
                if (player.isOnline()
                        && plugin.core().compat().inventory().top(
                        player.getOpenInventory()) == top) {
                    player.closeInventory();
                    action.run();
                }
            });
        }

        @EventHandler
        public void drag(InventoryDragEvent event) {
            // Drags are cancelled whenever this menu is on top, regardless of which slots they
            // touch.
            if (plugin.core().compat().inventory().top(event.getView())
                    .getHolder() instanceof ChoiceMenu) {
                event.setCancelled(true);
            }
        }
    }
}
