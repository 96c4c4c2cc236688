/*
 * Builds the 54-slot chest menu for the stable and is itself the inventory holder, carrying the
 * page state and the target horse that the click listener reads back. build() places the page's
 * animals in the top 45 slots and the paging, summary, clear-search and sort buttons in the bottom
 * row. controls() must then run on that inventory to add the hub, store and training buttons and
 * to record the target. Clicks cancels every click and drag while the menu is on top, maps the
 * clicked slot to an animal id or a button, and acts one scheduled task later, often by reopening
 * the stable with a new search, page or sort.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The {@code /stable} menu: stored animals, order, paging, and the top buttons. */
final class StableMenu implements InventoryHolder {

    /**
     * inventory and page are set by build() and target by controls(); Clicks reads all three when
     * a slot is clicked.
     */
    private Inventory inventory;
    private StablePage page;
    private UUID target;        // target horse at open time, for the store-target button

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * A type with no matching spawn egg shows a saddle.
     */
    static Material icon(String type) {
        Material egg = Material.matchMaterial(type + "_SPAWN_EGG");
        return egg == null ? Material.SADDLE : egg;
    }

    static String label(Lang lang, Player player, String type) {
        // When the translation is missing (null or returned as the key itself), the label falls
        // back to the type in lower case with spaces, so "SKELETON_HORSE" becomes "skeleton
        // horse".
        String key = "panel.types." + type.toLowerCase(Locale.ROOT);
        String label = lang.plain(player, key);
        return label != null && !label.equals(key) ? label
                : type.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** The display name of a stored animal: its name, or its type label when unnamed. */
    static String name(Lang lang, Player viewer, Stable.Stored animal) {
        return animal.unnamed() ? label(lang, viewer, animal.type()) : animal.name();
    }

    static Inventory build(PlatformCompatInterface platform, Lang lang, Player player,
                           List<Stable.Stored> animals, int slots) {
        // The defaults are no search and page 0; the overload below adds OLDEST order.
        return build(platform, lang, player, animals, slots, "", 0);
    }

    static Inventory build(PlatformCompatInterface platform, Lang lang, Player player,
                           List<Stable.Stored> animals, int slots, String search, int requested) {
        return build(platform, lang, player, animals, slots, search, requested,
                StablePage.Sort.OLDEST);
    }

    static Inventory build(PlatformCompatInterface platform, Lang lang, Player player,
                           List<Stable.Stored> animals, int slots, String search,
                           int requested, StablePage.Sort sort) {
        StableMenu holder = new StableMenu();
        // 45 entries per page fill exactly the top five rows. StablePage also receives the
        // viewer's type-label function.
        holder.page = StablePage.of(animals, search, requested, sort, StablePage.SIZE,
                type -> label(lang, player, type));
        StablePage page = holder.page;
        // Page numbers are zero-based inside the menu and shown one-based in the title.
        Inventory inventory = platform.createInventory(holder, 54, lang.component(player,
                "menu-page-title", "page", Integer.toString(page.number() + 1),
                "pages", Integer.toString(page.pages())));
        holder.inventory = inventory;

        // Stored times are shown in the server's default time zone, without a year.
        DateTimeFormatter date = DateTimeFormatter.ofPattern("dd.MM. HH:mm")
                .withZone(ZoneId.systemDefault());
        // Entries fill slots 0 to 44 in page order; Clicks maps a slot back to its animal through
        // page.animalId.
        for (int i = 0; i < page.animals().size(); i++) {
            Stable.Stored animal = page.animals().get(i);
            ItemStack item = new ItemStack(icon(animal.type()));
            String type = label(lang, player, animal.type());
            platform.editMeta(item, meta -> {
                // Setting italic to false only where it is absent removes the default italic of
                // item names unless the language text sets its own.
                platform.displayName(meta, lang.component(player, "menu-name",
                        "name", name(lang, player, animal))
                        .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
                platform.lore(meta, lang.lines(player, "menu-lore",
                        "type", type, "date", date.format(Instant.ofEpochMilli(animal.storedAt())))
                        .stream()
                        .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC,
                                TextDecoration.State.FALSE))
                        .toList());
            });
            inventory.setItem(i, item);
        }
        // Paging, summary, clear-search and sort buttons occupy the last row.
        if (page.number() > 0) {
            inventory.setItem(45, button(platform, lang, player, Material.ARROW, "menu-previous"));
        }
        if (page.number() + 1 < page.pages()) {
            inventory.setItem(53, button(platform, lang, player, Material.ARROW, "menu-next"));
        }
        // The summary gives the total stored across all pages, the slot allowance and how many
        // animals match the current search.
        inventory.setItem(49, button(platform, lang, player, Material.BOOK, "menu-summary",
                "count", Integer.toString(animals.size()), "max", Integer.toString(slots),
                "matches", Integer.toString(page.matches())));
        if (!page.search().isEmpty()) {
            inventory.setItem(48, button(platform, lang, player, Material.MILK_BUCKET,
                    "menu-clear", "search", page.search()));
        }
        // The sort button is labelled with the current sort's key; clicking it moves to
        // sort().next().
        inventory.setItem(50, button(platform, lang, player, Material.HOPPER, page.sort().key()));
        if (page.animals().isEmpty()) {
            // Slot 22, the centre of the grid, shows the no-matches notice only when this page has
            // no entries.
            inventory.setItem(22, button(platform, lang, player, Material.BARRIER, "menu-no-matches"));
        }
        return inventory;
    }

    /** Places the hub, store and training controls, and stores the player's current target horse. */
    static void controls(PaddockPlugin plugin, Player player, Inventory inventory) {
        // The cast works only for inventories made by build(), so this must be called on one of
        // those.
        StableMenu menu = (StableMenu) inventory.getHolder();
        AbstractHorse horse = plugin.target(player);
        PlatformCompatInterface platform = plugin.core().compat().platform();
        // The target is fixed when the menu opens, so the store button acts on that horse even if
        // the player targets another one later.
        menu.target = horse == null ? null : horse.getUniqueId();
        inventory.setItem(46, button(platform, plugin.lang(), player, Material.COMPASS, "hub-menu"));
        inventory.setItem(47, horse == null
                ? button(platform, plugin.lang(), player, Material.SADDLE, "store-target")
                : button(platform, plugin.lang(), player, Material.SADDLE, "store-animal",
                        "name", PaddockPlugin.name(horse)));
        // Without the training permission slot 51 stays empty, and clicks on empty slots are
        // ignored, so training cannot open from this menu.
        if (plugin.canTrain(player)) {
            inventory.setItem(51, button(platform, plugin.lang(), player,
                    Material.HAY_BLOCK, Feature.TRAINING.label()));
        }
    }

    static ItemStack button(PlatformCompatInterface platform, Lang lang, Player player,
                            Material material, String key, Object... values) {
        ItemStack item = new ItemStack(material);
        platform.editMeta(item, meta -> platform.displayName(meta, lang.component(player, key, values)
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
        return item;
    }

    /** Routes clicks in a stable menu: summon entries and the menu buttons. */
    static final class Clicks implements Listener {

        private final PaddockPlugin plugin;
        private final InventoryCompatInterface inventories;

        Clicks(PaddockPlugin plugin, InventoryCompatInterface inventories) {
            this.plugin = plugin;
            this.inventories = inventories;
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // Checking the top inventory's holder catches clicks in the player's own inventory
            // too, and all of them are cancelled while the menu is open.
            if (!(inventories.top(event.getView()).getHolder() instanceof StableMenu menu)) return;
            event.setCancelled(true);
            // After cancelling, only clicks on filled slots of the menu itself go on to trigger an
            // action.
            if (event.getClickedInventory() != inventories.top(event.getView())
                    || event.getCurrentItem() == null) return;
            if (!(event.getWhoClicked() instanceof Player player)) return;
            if (!event.isLeftClick() && !event.isRightClick()) return;
            int slot = event.getSlot();
            // The animal id is resolved at click time from the page the menu was built with.
            String id = menu.page.animalId(slot);
            // The action is deferred to a scheduler task so that opening or closing menus happens
            // outside the click event. The task does nothing if the player has left or this menu
            // is no longer open.
            Bukkit.getScheduler().runTask(plugin.host, () -> {
                if (!player.isOnline() || inventories.top(player.getOpenInventory()) != menu.inventory) return;
                // Animal entries summon; the other slots are menu buttons.
                if (id != null) {
                    plugin.summonId(player, id);
                } else if (slot == 46) {
                    plugin.openHub(player);
                } else if (slot == 47 && menu.target == null) {
                    plugin.lang().send(player, "no-target");
                } else if (slot == 47 && plugin.store(player, menu.target)) {
                    plugin.openStable(player, menu.page.search(), menu.page.number(), menu.page.sort());
                } else if (slot == 51) {
                    plugin.training().open(player);
                } else if (slot == 45 && menu.page.number() > 0) {
                    plugin.openStable(player, menu.page.search(), menu.page.number() - 1,
                            menu.page.sort());
                } else if (slot == 53 && menu.page.number() + 1 < menu.page.pages()) {
                    plugin.openStable(player, menu.page.search(), menu.page.number() + 1,
                            menu.page.sort());
                } else if (slot == 48 && !menu.page.search().isEmpty()) {
                    // Clearing the search returns to page 0 and keeps the sort.
                    plugin.openStable(player, "", 0, menu.page.sort());
                } else if (slot == 50) {
                    // Changing the sort keeps the search but restarts at page 0.
                    plugin.openStable(player, menu.page.search(), 0, menu.page.sort().next());
                }
            });
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            // Every drag is cancelled while this menu is on top, whatever slots it covers.
            if (inventories.top(event.getView()).getHolder() instanceof StableMenu) event.setCancelled(true);
        }
    }
}
