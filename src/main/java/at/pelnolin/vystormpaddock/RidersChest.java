/*
 * Builds the paged chest menu listing a horse's trusted riders and handles its clicks. open checks
 * permission, reads a fresh Riders.View, starts from the page saved in plugin.riderPages and saves
 * the built page's number back, then fills the head slots and the control row; the holder
 * remembers the horse, the riders shown, the page and the armed rider. Clicks cancels every click
 * and drag while this menu is on top and acts one tick later, reopening the menu to change page or
 * arm state and calling Riders.remove on a second right click on the armed rider.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.format.TextDecoration;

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

/**
 * The trusted riders of a horse as a chest menu.
 *
 * <p>Layout:
 * <pre>
 *   0..44     heads, in sort order (max 45 per page)
 *   45 back   46 previous   49 add rider   52 next   53 close
 * </pre>
 */
final class RidersChest implements InventoryHolder {

    /**
     * 45 head slots plus one control row of 9 make the 54-slot chest created in open.
     */
    static final int HEAD_SLOTS = 45;
    static final int BACK = 45;
    static final int ADD = 49;
    static final int CLOSE = 53;

    private Inventory inventory;
    private String horseId;

    private List<Riders.Rider> riders = List.of();

    /**
     * The rider shown as TNT and waiting for a confirming right click; null when none is armed.
     */
    private UUID armed;

    /** The shown page of the sorted riders. */
    private ChestPage<Riders.Rider> page;

    public Inventory getInventory() {
        return inventory;
    }

    /** Opens the riders chest of a horse for a player. */
    static void open(PaddockPlugin plugin, Player player, String horseId) {
        open(plugin, player, horseId, null);
    }

    /**
     * The same, but with one rider armed for removal: one right click arms, a second right click
     * on the same rider removes, a left click disarms.
     *
     * <p>The roster is read fresh on every open.
     *
     * @param armed the rider shown as TNT, or null for none
     */
    static void open(PaddockPlugin plugin, Player player, String horseId, UUID armed) {
        Lang lang = plugin.lang();
        if (!plugin.ridersAllowed(player)) {
            lang.send(player, "denied");
            return;
        }
        Riders.View view = Riders.view(plugin, player, horseId);
        if (!view.loaded()) {
            lang.send(player, "riders-not-loaded");
            return;
        }
        PlatformCompatInterface compat = plugin.core().compat().platform();
        RidersChest holder = new RidersChest();
        holder.horseId = horseId;
        holder.page = ChestPage.of(view.riders(),
                plugin.riderPages.getOrDefault(player.getUniqueId(), 0));
        // The number the page was actually built with is saved back, so the next previous or next
        // click counts from the page shown.
        plugin.riderPages.put(player.getUniqueId(), holder.page.number());
        holder.riders = holder.page.entries();
        holder.armed = armed;
        Inventory inventory = compat.createInventory(holder, HEAD_SLOTS + 9,
                lang.component(player, "riders-chest-title", "name", view.horseName()));
        holder.inventory = inventory;

        // Slot i holds holder.riders entry i; onClick relies on that to map a slot to a rider.
        for (int i = 0; i < holder.riders.size(); i++) {
            Riders.Rider rider = holder.riders.get(i);
            // equals(null) is false, so with nothing armed every rider shows as a head.
            boolean isArmed = rider.id().equals(armed);
            inventory.setItem(i, item(compat, lang, player,
                    isArmed ? Material.TNT : Material.PLAYER_HEAD,
                    "riders-item", isArmed ? "riders-armed-lore" : "riders-item-lore",
                    "player", rider.name(), "name", view.horseName()));
        }

        // Checks the whole roster, not the page, and marks slot 22 in the middle of the head area.
        if (view.riders().isEmpty()) {
            inventory.setItem(22, item(compat, lang, player,
                    Material.GRAY_STAINED_GLASS_PANE, "riders-none", null,
                    "name", view.horseName()));
        }

        // Page buttons in the last row.
        if (holder.page.number() > 0) {
            // Slot 46 is previous and slot 52 is next; the click handler uses the same BACK + 1
            // and CLOSE − 1 sums.
            inventory.setItem(BACK + 1, StableMenu.button(compat, lang, player, Material.ARROW, "menu-previous"));
        }
        if (holder.page.hasNext()) {
            inventory.setItem(CLOSE - 1, StableMenu.button(compat, lang, player, Material.ARROW, "menu-next"));
        }

        inventory.setItem(BACK, item(compat, lang, player,
                Material.LEAD, "riders-back-item", null));
        inventory.setItem(ADD, item(compat, lang, player,
                Material.NAME_TAG, "riders-add-item", "riders-add-lore", "name", view.horseName()));
        inventory.setItem(CLOSE, item(compat, lang, player,
                Material.BARRIER, "riders-close-item", null));

        player.openInventory(inventory);
    }

    private static ItemStack item(PlatformCompatInterface compat, Lang lang, Player viewer, Material type,
                                  String nameKey, String loreKey, Object... values) {
        ItemStack stack = new ItemStack(type);
        // Item names and lore show italic by default; decorationIfAbsent turns that off unless the
        // message sets italic itself.
        compat.editMeta(stack, meta -> {
            compat.displayName(meta, lang.component(viewer, nameKey, values)
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            if (loreKey != null) {
                compat.lore(meta, lang.lines(viewer, loreKey, values).stream()
                        .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                        .toList());
            }
        });
        return stack;
    }

    /**
     * Add a rider: through the core's {@code player-picker} when available, otherwise by a
     * typed name prompt.
     */
    static void add(PaddockPlugin plugin, Player player, String horseId) {
        boolean picker;
        try {
            // A core without the check may throw on this call; any RuntimeException or
            // LinkageError counts as no picker.
            picker = CoreApi.has("player-picker");
        } catch (RuntimeException | LinkageError old) {
            picker = false;
        }
        if (picker) {
            try {
                // The chest is closed before the picker opens; if the picker classes then fail to
                // link, the code falls back to the typed prompt below.
                player.closeInventory();
                PaddockPicks.pickRider(plugin, player, horseId);
                return;
            } catch (LinkageError olderCore) {
                plugin.getLogger().fine("Player picker not available: " + olderCore);
            }
        }
        plugin.promptRider(player, horseId);
    }

    /** Clicks, if and only if the top inventory is ours. */
    static final class Clicks implements Listener {

        private final PaddockPlugin plugin;
        private final InventoryCompatInterface inventories;

        Clicks(PaddockPlugin plugin, InventoryCompatInterface inventories) {
            this.plugin = plugin;
            this.inventories = inventories;
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // The holder identifies the menu, whichever slot or inventory was clicked.
            if (!(inventories.top(event.getView()).getHolder() instanceof RidersChest menu)) {
                return;
            }
            // Cancelled before any other check, so while this menu is on top the player's own
            // inventory is locked too and shift clicks cannot move items into it.
            event.setCancelled(true);
            // Clicks in the player's own inventory are cancelled but otherwise ignored.
            if (event.getClickedInventory() != inventories.top(event.getView())
                    || !(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            // Slot and click type are copied now because the task below runs after the event has
            // finished.
            int slot = event.getSlot();
            boolean right = event.isRightClick();

            // Handled one tick later, outside the click event.
            Bukkit.getScheduler().runTask(plugin.host, () -> {
                // The task runs a tick later; it checks that this exact inventory object is still
                // the one open before acting.
                if (!player.isOnline() || inventories.top(player.getOpenInventory()) != menu.inventory) {
                    return; // logged off or another inventory opened meanwhile
                }
                // Slots below the page's rider count are heads; anything else is a control or
                // empty slot.
                if (slot < menu.riders.size()) {
                    Riders.Rider rider = menu.riders.get(slot);
                    if (!right) {
                        // A left click only disarms.
                        if (menu.armed != null) {
                            // Reopening without an armed rider redraws the TNT as a head.
                            open(plugin, player, menu.horseId);
                        }
                        return;
                    }
                    if (!rider.id().equals(menu.armed)) {
                        // First right click arms this rider.
                        open(plugin, player, menu.horseId, rider.id());
                        return;
                    }
                    // Second right click on the same rider removes them.
                    PaddockPlugin.Msg out = Riders.remove(plugin, player, menu.horseId, rider);
                    plugin.lang().send(player, out.key(), out.args());
                    open(plugin, player, menu.horseId, null);
                    return;
                }
                // && binds before ||: slot 46 counts only when there is a previous page and slot
                // 52 only when there is a next page; otherwise they fall through to the switch and
                // do nothing.
                if (slot == BACK + 1 && menu.page.number() > 0 || slot == CLOSE - 1 && menu.page.hasNext()) {
                    plugin.riderPages.put(player.getUniqueId(),
                            menu.page.number() + (slot == BACK + 1 ? -1 : 1));
                    open(plugin, player, menu.horseId);
                    return;
                }
                switch (slot) {
                    case ADD -> add(plugin, player, menu.horseId);
                    case BACK -> {
                        player.closeInventory();
                        // Back leads to the herd book's menu.
                        plugin.herdBook().open(player);
                    }
                    case CLOSE -> player.closeInventory();
                    default -> { /* empty slot */
                    }
                }
            });
        }

        /** Drags into the menu are cancelled. */
        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            if (inventories.top(event.getView()).getHolder() instanceof RidersChest) {
                // Any drag is cancelled while this menu is on top, even one only over the player's
                // own slots.
                event.setCancelled(true);
            }
        }
    }
}
