/*
 * Keeps a per-owner book of claimed horses and lets owners browse it in a paged chest menu, where
 * they can remove, call or track an entry. Dismount, load and unload events pass horses to seen(),
 * which writes each horse's latest position into Herd. Any entry that Herd archives is reported to
 * the owner, in chat if online or through the Core inbox if not. Menu clicks are cancelled and
 * handled on a later scheduler task through act(), which finds the entry by id and runs the
 * action. Track targets live in a per-player map that the repeating task from start() polls,
 * updating an action bar until the target is reached, the deadline passes or the player leaves the
 * world.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Remembers owner-associated horses and provides remembered-horse tracking. */
final class HerdBook implements Listener {
    /** Tracking considers a target reached when within six blocks. */
    private static final double FOUND = 6;

    /**
     * Snapshot of a track target: the animal's id and display name, the world name, the last known
     * coordinates used while the horse is not loaded, and the epoch-millisecond deadline after
     * which tick() ends tracking.
     */
    private record Tracking(UUID animal, String name, String world,
                            double x, double y, double z, long until) {
    }

    private final PaddockPlugin plugin;
    private final API core;
    private final Herd herd;
    /**
     * Keyed by the tracking player's UUID, so each player has at most one target and a new track
     * replaces the old one.
     */
    private final Map<UUID, Tracking> tracking = new HashMap<>();
    private TaskGroup tasks;
    /**
     * When false, seen() ignores every horse and the menu, open() and act() refuse to run.
     */
    private boolean enabled = true;
    /**
     * Default of 120 seconds until configure() replaces it.
     */
    private long trackMillis = 120_000;

    HerdBook(PaddockPlugin plugin, API core, Herd herd) {
        this.plugin = plugin;
        this.core = core;
        this.herd = herd;
    }

    /**
     * Same as the two-argument overload, but also sets the cap on the herd before applying the
     * rest.
     */
    void configure(boolean enabled, int trackSeconds, int maxAnimals) {
        this.herd.max(maxAnimals);
        configure(enabled, trackSeconds);
    }

    void configure(boolean enabled, int trackSeconds) {
        this.enabled = enabled;
        // Floors the duration at 10 seconds: trackSeconds 0 or -5 gives 10_000 ms, and 30 gives
        // 30_000. Multiplying by the long 1_000L keeps large second counts from overflowing int.
        this.trackMillis = Math.max(10, trackSeconds) * 1_000L;
        // tick() never checks enabled, so disabling must drop current targets here or their
        // action-bar updates would continue.
        if (!enabled) tracking.clear();
    }

    boolean enabled() {
        return enabled;
    }

    /** Starts the repeating tracking task. */
    void start() {
        // tick runs with an initial delay and a period of 10 each. stop() closes this group, which
        // is why it must exist before tracking can progress.
        tasks = core.tasks().of(plugin.host, "herd");
        tasks.timer(10, 10, this::tick);
    }

    void stop() {
        // The null check lets stop() run even if start() never did. A save failure is only logged,
        // so shutdown always completes.
        if (tasks != null) tasks.close();
        tracking.clear();
        try {
            herd.flushAll();
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not save herd book", failure);
        }
    }

    void seen(AbstractHorse horse) {
        // Pets, invalid entities and horses with no owner in claims are never recorded.
        if (!enabled || Claims.pet(horse) || !horse.isValid()) return;
        UUID owner = plugin.claims().owner(horse);
        if (owner == null) return;
        Location location = horse.getLocation();
        try {
            // The unnamed flag is true when the horse has no custom name, which makes name() show
            // the type label instead of the stored name. The callback receives each entry that
            // putAndArchive removed while storing this one.
            herd.putAndArchive(owner, new Herd.Entry(horse.getUniqueId(), PaddockPlugin.name(horse),
                            horse.getType().name(), location.getWorld().getName(), location.getX(),
                            location.getY(), location.getZ(), System.currentTimeMillis(),
                            horse.getCustomName() == null),
                    removed -> {
                        // An online owner is told in chat; an offline owner gets the same lang key
                        // in the Core inbox for later.
                        Player online = Bukkit.getPlayer(owner);
                        if (online != null) {
                            plugin.lang().send(online, "herd-archived",
                                    "name", removed.name(), "id", removed.id().toString());
                        } else {
                            core.message().inbox().send(plugin.host, owner, "herd-archived",
                                    "name", removed.name(), "id", removed.id().toString());
                        }
                    });
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not update herd book of " + owner, failure);
        }
    }

    /**
     * A null owner is ignored, and write failures are logged rather than thrown, so callers such
     * as live() carry on.
     */
    void forget(UUID owner, UUID animal) {
        if (owner == null) return;
        try {
            herd.remove(owner, animal);
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not update herd book of " + owner, failure);
        }
    }

    /**
     * MONITOR with ignoreCancelled records only dismounts that actually went through after every
     * other listener had its say.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(org.bukkit.event.entity.EntityDismountEvent event) {
        if (event.getDismounted() instanceof AbstractHorse horse) seen(horse);
    }

    @EventHandler
    public void onUnload(EntitiesUnloadEvent event) {
        // Recording on unload keeps the last position a horse had before its chunk left memory.
        for (Entity entity : event.getEntities()) {
            if (entity instanceof AbstractHorse horse) seen(horse);
        }
    }

    @EventHandler
    public void onLoad(EntitiesLoadEvent event) {
        // Loading refreshes entries whose horses may have been moved or renamed while they were
        // unloaded.
        for (Entity entity : event.getEntities()) {
            if (entity instanceof AbstractHorse horse) seen(horse);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the remembered menu page and any track target, then writes that player's book to
        // storage.
        pages.remove(event.getPlayer().getUniqueId());
        tracking.remove(event.getPlayer().getUniqueId());
        try {
            herd.flush(event.getPlayer().getUniqueId());
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not save herd book of " + event.getPlayer().getName(), failure);
        }
    }

    /**
     * The Core panel is tried first; the chest menu opens only when openPanel reports it could not
     * show one.
     */
    void open(Player player) {
        if (!player.hasPermission("vystormpaddock.use"))
            plugin.lang().send(player, "denied");
        else if (!enabled)
            plugin.lang().send(player, "feature-off");
        else if (!plugin.openPanel(player, "herd"))
            openChest(player);
    }

    /** Lists the player's herd entries. */
    List<Herd.Entry> entries(Player player) throws IOException {
        return herd.list(player.getUniqueId());
    }

    /** Runs an action on a herd entry. @return lang key of the error, or null on success. */
    String act(Player player, String id, String action) {
        // act also runs later from scheduled tasks and confirmation callbacks, so it rechecks
        // plugin state, presence and permission each time.
        if (!plugin.isEnabled() || !player.isOnline() || !player.hasPermission("vystormpaddock.use"))
            return "denied";
        if (!enabled) return "herd-disabled";
        try {
            // Entries are matched on the UUID's string form. An id not in this player's own book
            // yields "herd-empty", so no one can act on another owner's entry.
            Herd.Entry entry = entries(player).stream()
                    .filter(e -> e.id().toString().equals(id)).findFirst().orElse(null);
            if (entry == null) return "herd-empty";
            switch (action) {
                case "remove" -> remove(player, entry);
                case "track" -> track(player, entry);
                case "call" -> call(player, entry);
                // An unknown action returns "failed" without touching the book.
                default -> {
                    return "failed";
                }
            }
            // Null means success; each action sends its own message.
            return null;
        } catch (IOException failure) {
            // Errors from listing or removing entries are reported to the caller as "failed".
            plugin.getLogger().log(Level.WARNING, "Could not update herd book", failure);
            return "failed";
        }
    }

    /**
     * Last page shown to each player, so a reopened menu returns to it. It is cleared on quit.
     */
    private final Map<UUID, Integer> pages = new HashMap<>();

    void openChest(Player player) {
        openChest(player, pages.getOrDefault(player.getUniqueId(), 0));
    }

    private void openChest(Player player, int requested) {
        Lang lang = plugin.lang();
        if (!player.hasPermission("vystormpaddock.use")) {
            lang.send(player, "denied");
            return;
        }
        if (!enabled) {
            lang.send(player, "feature-off");
            return;
        }
        try {
            // An empty book gets a message instead of an empty chest.
            List<Herd.Entry> entries = herd.list(player.getUniqueId());
            if (entries.isEmpty()) {
                lang.send(player, "herd-empty");
                return;
            }
            player.openInventory(build(lang, player, entries, requested));
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not read herd book of " + player.getName(), failure);
            lang.send(player, "failed");
        }
    }

    /**
     * Marks an inventory as a herd menu so onClick and onDrag can recognise it. It also carries
     * that inventory's state: the page's entries in slot order and the slot of the stable button.
     */
    private static final class Menu implements InventoryHolder {
        private Inventory inventory;
        private List<Herd.Entry> entries;
        private int stableSlot;
        private ChestPage<Herd.Entry> page;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private Inventory build(Lang lang, Player player, List<Herd.Entry> all, int requested) {
        PlatformCompatInterface platform = core.compat().platform();
        Menu holder = new Menu();
        // The stored page is the number ChestPage chose, not the raw request.
        holder.page = ChestPage.of(all, requested);
        holder.entries = holder.page.entries();
        pages.put(player.getUniqueId(), holder.page.number());
        // Rounds the entries up to whole rows and adds one control row, capped at 54. For example,
        // 10 entries give (10+8)/9*9 = 18 and then 27 slots; 9 entries give 9 + 9 = 18.
        int size = Math.min(54, (holder.entries.size() + 8) / 9 * 9 + 9);
        Inventory inventory = platform.createInventory(holder, size,
                lang.component(player, "herd-title", "count", Integer.toString(all.size())));
        holder.inventory = inventory;
        // Last-seen times use the server's default time zone.
        var date = java.time.format.DateTimeFormatter.ofPattern("dd.MM. HH:mm")
                .withZone(java.time.ZoneId.systemDefault());
        Location here = player.getLocation();
        for (int i = 0; i < holder.entries.size(); i++) {
            Herd.Entry entry = holder.entries.get(i);
            boolean sameWorld = here.getWorld().getName().equals(entry.world());
            // Distance is horizontal only, from hypot of the x and z differences, and is shown
            // only when the player is in the entry's world.
            String where = sameWorld
                    ? lang.plain(player, "herd-away",
                            "distance", Herd.distance(Math.hypot(entry.x() - here.getX(), entry.z() - here.getZ())))
                    : lang.plain(player, "herd-elsewhere");
            Entity live = Bukkit.getEntity(entry.id());
            // Loaded means the entity currently exists and is valid, whatever position the book
            // holds.
            String status = lang.plain(player, live != null && live.isValid() ? "herd-loaded" : "herd-unloaded");
            ItemStack item = new ItemStack(StableMenu.icon(entry.type()));
            platform.editMeta(item, meta -> {
                // decorationIfAbsent keeps any italics set in the lang text but otherwise forces
                // them off, overriding Minecraft's default italic item names.
                platform.displayName(meta, lang.component(player, "menu-name", "name", name(player, entry))
                        .decorationIfAbsent(net.kyori.adventure.text.format.TextDecoration.ITALIC,
                                net.kyori.adventure.text.format.TextDecoration.State.FALSE));
                // Coordinates in the lore are rounded to whole blocks.
                platform.lore(meta, lang.lines(player, "herd-lore",
                                "type", StableMenu.label(lang, player, entry.type()),
                                "world", entry.world(),
                                "place", Math.round(entry.x()) + " " + Math.round(entry.y()) + " " + Math.round(entry.z()),
                                "where", where, "status", status,
                                "date", date.format(java.time.Instant.ofEpochMilli(entry.seen())))
                        .stream()
                        .map(line -> line.decorationIfAbsent(net.kyori.adventure.text.format.TextDecoration.ITALIC,
                                net.kyori.adventure.text.format.TextDecoration.State.FALSE))
                        .toList());
            });
            // Entry i goes into slot i, which onClick relies on when it indexes menu.entries by
            // slot.
            inventory.setItem(i, item);
        }
        // The control row holds previous at size-9, next at size-2 and the stable at size-1. With
        // 27 slots that is 18, 25 and 26, which onClick finds again as stableSlot-8 and
        // stableSlot-1.
        if (holder.page.number() > 0)
            inventory.setItem(size - 9, StableMenu.button(platform, lang, player,
                    org.bukkit.Material.ARROW, "menu-previous"));
        if (holder.page.hasNext())
            inventory.setItem(size - 2, StableMenu.button(platform, lang, player,
                    org.bukkit.Material.ARROW, "menu-next"));
        holder.stableSlot = size - 1;
        ItemStack stable = new ItemStack(org.bukkit.Material.CHEST);
        platform.editMeta(stable, meta -> {
            platform.displayName(meta, lang.component(player, "herd-stable")
                    .decorationIfAbsent(net.kyori.adventure.text.format.TextDecoration.ITALIC,
                            net.kyori.adventure.text.format.TextDecoration.State.FALSE));
            platform.lore(meta, lang.lines(player, "herd-stable-lore").stream()
                    .map(line -> line.decorationIfAbsent(net.kyori.adventure.text.format.TextDecoration.ITALIC,
                            net.kyori.adventure.text.format.TextDecoration.State.FALSE))
                    .toList());
        });
        inventory.setItem(holder.stableSlot, stable);
        return inventory;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Menus are recognised by their holder type. Every click in the view is cancelled,
        // including clicks in the player's own inventory, so no item moves in or out.
        if (!(core.compat().inventory().top(event.getView()).getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        // Only clicks inside the menu itself, made by a player, go any further.
        if (event.getClickedInventory() != core.compat().inventory().top(event.getView())
                || !(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getSlot();
        // Arrow slots react only when that arrow was drawn; otherwise the slot falls through to
        // the checks below.
        if (slot == menu.stableSlot - 8 && menu.page.number() > 0
                || slot == menu.stableSlot - 1 && menu.page.hasNext()) {
            int next = menu.page.number() + (slot == menu.stableSlot - 8 ? -1 : 1);
            // The next page is opened from a scheduler task rather than inside the click event.
            Bukkit.getScheduler().runTask(plugin.host, () -> openChest(player, next));
            return;
        }
        if (slot == menu.stableSlot) {
            Bukkit.getScheduler().runTask(plugin.host, () -> plugin.openStable(player));
            return;
        }
        // Empty slots and the unused part of the control row are ignored.
        if (slot >= menu.entries.size()) return;
        Herd.Entry entry = menu.entries.get(slot);
        // Shift plus right click asks to remove, a plain right click calls, and shift plus left
        // click opens riders when allowed. Every other click, including shift plus left click
        // without riders permission, tracks.
        boolean remove = event.getClick().isShiftClick() && event.getClick().isRightClick();
        boolean call = !remove && event.getClick().isRightClick();
        boolean riders = event.getClick().isShiftClick() && event.getClick().isLeftClick()
                && plugin.ridersAllowed(player);
        Bukkit.getScheduler().runTask(plugin.host, () -> {
            // The action is dropped if the player left or has another inventory open by the time
            // the task runs.
            if (!player.isOnline() || core.compat().inventory().top(player.getOpenInventory()) != menu.inventory) return;
            player.closeInventory();
            if (remove) {
                confirmRemoval(player, entry);
                return;
            }
            if (riders) {
                plugin.openRiders(player, entry.id().toString());
                return;
            }
            String error = act(player, entry.id().toString(), call ? "call" : "track");
            if (error != null) plugin.lang().send(player, error);
            // Reopens the menu at the stored page to show the updated state.
            openChest(player);
        });
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags are separate events from clicks, so they are cancelled here as well.
        if (core.compat().inventory().top(event.getView()).getHolder() instanceof Menu) event.setCancelled(true);
    }

    void confirmRemoval(Player player, Herd.Entry entry) {
        // The entry is removed only after the player confirms; act() then rechecks permission and
        // that the entry still exists.
        plugin.confirm(player, plugin.lang().plain(player, "panel.remove-confirm", "name", name(player, entry)),
                () -> {
                    String error = act(player, entry.id().toString(), "remove");
                    if (error != null) plugin.lang().send(player, error);
                    openChest(player);
                });
    }

    String name(Player player, Herd.Entry entry) {
        // Horses without a custom name are shown by their type label.
        return entry.unnamed() ? StableMenu.label(plugin.lang(), player, entry.type()) : entry.name();
    }

    private void remove(Player player, Herd.Entry entry) throws IOException {
        herd.remove(player.getUniqueId(), entry.id());
        plugin.lang().send(player, "herd-removed", "name", name(player, entry));
    }

    /**
     * Returns the loaded horse only if this player still owns it. If someone else now owns it, the
     * entry is dropped from this player's book; otherwise the book is refreshed through seen().
     * Returns null when the horse is not loaded.
     */
    private AbstractHorse live(Player player, Herd.Entry entry) {
        if (Bukkit.getEntity(entry.id()) instanceof AbstractHorse horse && horse.isValid()) {
            if (!player.getUniqueId().equals(plugin.claims().owner(horse))) {
                forget(player.getUniqueId(), entry.id());
                return null;
            }
            seen(horse);
            return horse;
        }
        return null;
    }

    private void call(Player player, Herd.Entry entry) {
        AbstractHorse horse = live(player, entry);
        // When the horse is not loaded or no longer owned, calling falls back to tracking the last
        // known position.
        if (horse == null) {
            plugin.lang().send(player, "herd-not-loaded", "name", name(player, entry));
            track(player, entry);
            return;
        }
        plugin.callAnimal(player, horse);
    }

    private void track(Player player, Herd.Entry entry) {
        AbstractHorse horse = live(player, entry);
        Location location = horse != null ? horse.getLocation() : null;
        // The live position is preferred over the stored one.
        String world = location != null ? location.getWorld().getName() : entry.world();

        // Cross-world targets are refused, since tick() drops any target outside the player's
        // current world.
        if (!player.getWorld().getName().equals(world)) {
            plugin.lang().send(player, "herd-other-world", "name", name(player, entry), "world", world);
            return;
        }
        // Any earlier target is replaced, with a deadline of now + trackMillis.
        tracking.put(player.getUniqueId(), new Tracking(entry.id(), name(player, entry), world,
                location != null ? location.getX() : entry.x(),
                location != null ? location.getY() : entry.y(),
                location != null ? location.getZ() : entry.z(),
                System.currentTimeMillis() + trackMillis));
        plugin.lang().send(player, "herd-tracking", "name", name(player, entry));
    }

    private void tick() {
        long now = System.currentTimeMillis();
        var it = tracking.entrySet().iterator();
        while (it.hasNext()) {
            var next = it.next();
            Player player = Bukkit.getPlayer(next.getKey());

            Tracking target = next.getValue();
            // Leaving or changing world ends tracking without a message.
            if (player == null || !player.getWorld().getName().equals(target.world())) {
                it.remove();
                continue;
            }
            double x = target.x(), y = target.y(), z = target.z();
            boolean live = false;
            // A loaded horse in the same world overrides the stored coordinates, so the arrow
            // follows a moving horse. The live flag picks the "found" message over "arrived".
            if (Bukkit.getEntity(target.animal()) instanceof AbstractHorse horse
                    && horse.isValid() && horse.getWorld().equals(player.getWorld())) {
                x = horse.getLocation().getX();
                y = horse.getLocation().getY();
                z = horse.getLocation().getZ();
                live = true;
            }
            Location here = player.getLocation();
            double dx = x - here.getX(), dz = z - here.getZ(), dy = y - here.getY();

            // 3D distance, taken as the hypot of the horizontal and vertical parts: dx 3, dz 4 and
            // dy 12 give 5 and then 13.
            double distance = Math.hypot(Math.hypot(dx, dz), dy);
            // Being in range is checked before the deadline, so arriving on the last tick still
            // counts as found.
            if (distance <= FOUND) {
                it.remove();
                plugin.lang().actionBar(player, live ? "herd-found" : "herd-arrived",
                        "name", target.name());
            } else if (now > target.until()) {
                it.remove();
                plugin.lang().actionBar(player, "herd-track-end");
            } else {
                // A vertical hint is added when the target is more than 6 blocks above or below
                // the player.
                plugin.lang().actionBar(player, "herd-track",
                        "arrow", Herd.arrow(here.getYaw(), dx, dz)
                                + (dy > 6 ? " ↑" : dy < -6 ? " ↓" : ""),
                        "name", target.name(), "distance", Herd.distance(distance));
            }
        }
    }

    /**
     * Returns whether a target was actually cancelled.
     */
    boolean stopTracking(Player player) {
        return tracking.remove(player.getUniqueId()) != null;
    }
}
