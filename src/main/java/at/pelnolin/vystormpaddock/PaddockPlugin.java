/*
 * Runs a Bukkit plugin for horse-like animals on top of the Vystorm core: onEnable builds the
 * subsystems (claims, stable files, herd book, race tracker, training, payment ledger), then
 * load() copies config.yml into plain fields and master switches, and listeners, core event
 * stages, menus, placeholders and the command spec are registered. Protection handlers cancel
 * damage, mounting, interaction, leashing and inventory opening when a player may not use a
 * claimed animal. This happens only while the CLAIMS switch is on and the area flags apply.
 * Command methods check switches, permissions, area flags and cooldowns before they touch entities
 * or files. Bets and paid trades are written to the Payments ledger before any Vault call, so an
 * interrupted payout stays on record to be retried or reviewed.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._integrations.vault.VaultInterface;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiInteface;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.PlatformCompat;
import Vystorm.vystorm_core.compat.ServerCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;

/**
 * Plugin shell: wires claims, stable, herd book, races, trade and betting
 * to the server and the core.
 */
public final class PaddockPlugin implements Listener {

    /** The plugin this shell delegates to. */
    final JavaPlugin host;
    /**
     * Null until onEnable fetches it from CoreApi; applyRankings checks for null because it may
     * run before that.
     */
    private API core;
    private Lang lang;
    /**
     * Stays null until onEnable; callers go through flags(), which substitutes PaddockFlags.NONE.
     */
    private PaddockFlags flags;
    private Claims claims;
    private Stable stable;
    private HerdBook herdBook;
    private RaceTracker raceTracker;
    /**
     * Null when the core offers no panel views or after onDisable; every caller then falls back to
     * chest menus or returns false.
     */
    private PaddockPanels panels;
    private AnimalTraining training;

    /**
     * Only stores the host; all subsystems are built later in onEnable, so no handler or command
     * may run before that.
     */
    PaddockPlugin(JavaPlugin host) { this.host = host; }

    /**
     * These delegates stand in for the JavaPlugin methods this class does not inherit, because it
     * only implements Listener; every call goes to host.
     */
    FileConfiguration getConfig() { return host.getConfig(); }
    File getDataFolder() { return host.getDataFolder(); }
    Logger getLogger() { return host.getLogger(); }
    boolean isEnabled() { return host.isEnabled(); }
    void reloadConfig() { host.reloadConfig(); }

    /** Area protection; NONE before onEnable created it. */
    PaddockFlags flags() { return flags == null ? PaddockFlags.NONE : flags; }

    /**
     * Defaults in force until load() first reads the config; if that first read fails, load() sets
     * autoClaim to false and protectEnvironment to true instead.
     */
    private boolean autoClaim = true;
    private boolean protectEnvironment = false;
    private int defaultSlots = 3;
    /**
     * Shared by summon and call through lastSummon, so one cooldown covers both ways of bringing
     * an animal; load() sets it from seconds times 1000.
     */
    private long summonCooldownMillis = 10000L;
    /**
     * The stored time needed for a full heal in restedHealth; 0 when the REST switch is off, which
     * disables healing entirely.
     */
    private long stableRestMillis = 600000L;
    /**
     * Kept between 2 and 32 by load(); target lookups round it up to whole blocks, so a reach of
     * 6.5 searches 7 blocks.
     */
    private double reach = 6.0;
    /** Lowercased worlds with summoning disabled. */
    private Set<String> disabledWorlds = Set.of();
    /** Worlds where calling is refused. */
    private Set<String> callDisabledWorlds = Set.of();
    /** Worlds where the training loop never starts. */
    private Set<String> trainingDisabledWorlds = Set.of();
    /**
     * One timestamp per player, written only after a successful summon or call, so refused or
     * failed attempts do not start the cooldown.
     */
    private final Map<UUID, Long> lastSummon = new HashMap<>();
    /** Time of the last denial notice per player, to throttle them. */
    private final Map<UUID, Long> lastWarning = new HashMap<>();
    /** The animal a player last rode: the target of /paddock call. */
    private static final org.bukkit.NamespacedKey LAST_RIDDEN =
            new org.bukkit.NamespacedKey("vystormpaddock", "last_ridden");
    /**
     * load() refreshes these three flags from their switches; a first load with a broken config
     * turns claimFoals off.
     */
    private boolean mountOnSummon = true;
    private boolean callAcrossWorlds = false;
    private boolean claimFoals = true;
    static final String MIN_CORE = "0.84.0";

    /** Master switches as last read from the config. */
    private Feature.Switches switches;
    /**
     * Set at the end of onEnable so that load() during startup does not apply rankings before the
     * placeholders are registered; load() applies them on every later reload.
     */
    private boolean rankingsReady;
    /**
     * Makes the rankings refusal warning appear at most once per run, however often applyRankings
     * is called.
     */
    private boolean rankingsRefused;
    /**
     * The YAML error location from the last read, or null when the last read succeeded; reload()
     * reports it to the sender.
     */
    private String configProblem;
    /**
     * Becomes true after the first successful read; while it is false, a broken file makes load()
     * fall back to claim protection only.
     */
    private boolean configLoaded;

    /** Whether a feature is switched on; without read switches the defaults apply. */
    static boolean enabled(PaddockPlugin plugin, Feature feature) {
        // A null plugin or switches not read yet both yield the default switches, so this works
        // before onEnable and from static contexts.
        Feature.Switches current = plugin != null && plugin.switches != null
                ? plugin.switches : Feature.Switches.without();
        return current.on(feature);
    }

    private boolean on(Feature feature) { return enabled(this, feature); }

    /** The shared refusal for a switched-off command path; true = stop here. */
    private boolean off(CommandSender sender, Feature... features) {
        // Stops at the first switched-off feature, so a caller passing several features gets one
        // feature-off message, not one per feature.
        for (Feature feature : features) if (!on(feature)) {
            lang.send(sender, "feature-off");
            return true;
        }
        return false;
    }

    /** True if {@code needed} is off; explains what to enable. */
    private boolean needs(CommandSender sender, Feature needed) {
        // Unlike off(), this names the config path and the label of the missing switch, for
        // actions that depend on another feature.
        if (on(needed)) return false;
        lang.send(sender, "feature-needs", "switch", needed.path,
                "name", lang.plain(sender, needed.label()));
        return true;
    }

    public void onEnable() {
        // The core must be present: without it orElseThrow throws and enabling fails before
        // anything else is set up.
        this.core = (API) CoreApi.api().orElseThrow();
        this.core.admin().updates().spigot(host, 140050);
        // The default config is written before the language and load() run, so readConfig finds a
        // file on the first start.
        host.saveDefaultConfig();
        this.lang = core.lang().register(host);

        // The core capability decides which area flag backend is created; the plugin, core and
        // language are passed along for its messages.
        flags   = PaddockFlags.create(CoreApi.has("area-flags"), host, core, lang);
        claims  = new Claims(host);
        claims.loadRevocations(host);
        // Each subsystem gets its own file or folder under the data folder, all written through
        // the core's file service.
        stable  = new Stable(getDataFolder().toPath().resolve("stables"), getLogger(), core.data().files());
        herdBook = new HerdBook(
                this, core, new Herd(getDataFolder().toPath().resolve("herd"), core.data().files()));
        training = new AnimalTraining(this, core.compat());
        raceTracker = new RaceTracker(
                this, core, new Races(getDataFolder().toPath().resolve("races.yml"), core.data().files()));
        // A ledger that cannot be opened or recovered does not stop the plugin; paymentError sets
        // payments to null, and bets and paid trades then answer with failed.
        try {
            payments = new Payments(getDataFolder().toPath().resolve("payments.yml"), core.data().files());
            payments.recover();
        } catch (IOException e) { paymentError(e); }
        // Runs after every subsystem exists, because load() configures claims, training, the herd
        // book and the race tracker.
        load();

        // The Bukkit registration covers the methods annotated with EventHandler; the protection
        // handlers without that annotation are wired through the core's stages below.
        host.getServer().getPluginManager().registerEvents(this, host);
        host.getServer().getPluginManager()
                .registerEvents(new StableMenu.Clicks(this, core.compat().inventory()), host);
        host.getServer().getPluginManager()
                .registerEvents(new RidersChest.Clicks(this, core.compat().inventory()), host);
        host.getServer().getPluginManager().registerEvents(new ChoiceMenu.Clicks(this), host);
        host.getServer().getPluginManager().registerEvents(herdBook, host);
        host.getServer().getPluginManager().registerEvents(raceTracker, host);
        host.getServer().getPluginManager().registerEvents(training, host);
        handleSharedEvents(core.priority().stages());
        // The herd book and race tracker start only after load() has configured them from the
        // config.
        herdBook.start();
        raceTracker.start();

        registerMenus();
        // The settings editor calls load() whenever config.yml is changed through it, giving the
        // same path as /paddock reload.
        core.settings().config().register(host, "config.yml", this::load);
        declareSwitches(core.settings().config(), host, lang);

        // a failing optional integration must not stop the plugin
        try {
            // Placeholder registration is the only optional step shielded here; a RuntimeException
            // is logged and startup continues.
            registerPlaceholders(core.placeholders());
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING, "Placeholders not registered", e);
        }
        // Only from here on may load() apply rankings, because the placeholder registry has just
        // been set up.
        rankingsReady = true;
        applyRankings();

        // Commands are registered last, so no command can reach a subsystem that is still null.
        registerCommands();
    }

    /**
     * Offers the rider rankings when the core supports them; they are active
     * while both the rankings and the races switch are on. A refusal is logged once.
     */
    void applyRankings() {
        // Guards calls that happen before onEnable has fetched the core.
        if (core == null) return;
        // The rankings are offered in an active state only while both the RANKINGS and RACES
        // switches are on; the suppliers read the races and language lazily, so they may still be
        // null here.
        Throwable refused = rankings(CoreApi.has("placeholder-rankings"), host, core::placeholders,
                on(Feature.RANKINGS) && on(Feature.RACES),
                () -> raceTracker == null ? null : raceTracker.races(),
                key -> lang == null ? key : lang.ref(key));
        // A refusal is logged only the first time; later refusals on reload stay silent.
        if (refused != null && !rankingsRefused) {
            rankingsRefused = true;
            Logger log = getLogger();
            if (log != null) log.warning("Rankings not offered: " + refused);
        }
    }

    /** Applies the rankings; returns the failure instead of throwing it, else null. */
    static Throwable rankings(boolean coreHasRankings, Plugin plugin, Supplier<PlaceholderInterface> registry,
            boolean on, Supplier<Races> races, UnaryOperator<String> ref) {
        // A core without the rankings capability is not treated as a failure, so nothing is
        // logged.
        if (!coreHasRankings) return null;
        try {
            PaddockRankings.apply(plugin, registry.get(), on, races, ref);
            return null;
        } catch (RuntimeException | LinkageError refused) {
            return refused;
        }
    }

    /** Registers the tutorial unless it is switched off in the config. */
    void registerTutorial() {
        // Reads the tutorial switch straight from the config with true as the default, independent
        // of the switches field.
        if (!getConfig().getBoolean(Feature.TUTORIAL.path, true)) return;
        try {
            core.registerTutorial(host);
        } catch (RuntimeException noTutorial) {
            // A missing tutorial is logged only at fine level because the tutorial is optional.
            getLogger().fine("Tutorial not registered: " + noTutorial);
        }
    }

    /**
     * Declares the world rules and every master switch with label and
     * description for the settings editor.
     */
    static void declareSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
        // The two per-feature world lists get their label from the language key of the same name
        // and their description from that key plus -desc.
        for (String key : List.of("call-disabled-worlds", "training-disabled-worlds"))
            config.label(plugin, key, lang.ref(key), lang.ref(key + "-desc"));
        // Every feature appears in the settings editor under its config path, with its label and
        // description taken from the language.
        for (Feature feature : Feature.values())
            config.feature(plugin, feature.path,
                    lang.ref(feature.label()), lang.ref(feature.description()));
    }

    private void registerCommands() {
        core.command().register(host, lang, commandSpec(this));
    }

    /** Registers the plugin's placeholders. */
    void registerPlaceholders(PlaceholderInterface registry) {
        // The Source adapter reads the current fields on every call, so placeholders follow later
        // reloads and a stable or race tracker created later.
        PaddockPlaceholders.register(registry, host, new PaddockPlaceholders.Source() {
            @Override public boolean on(Feature feature) { return PaddockPlugin.this.on(feature); }
            @Override public int slots(Player player) { return PaddockPlugin.this.slots(player); }
            @Override public int stored(UUID player) {
                // Reports 0 before the stable exists and -1 when the stable file cannot be read,
                // so a placeholder can tell an unreadable stable from an empty one.
                try { return stable == null ? 0 : stable.list(player).size(); }
                catch (IOException unreadable) { return -1; }
            }
            @Override public Claims claims() { return claims; }
            @Override public Races races() {
                return raceTracker == null ? null : raceTracker.races();
            }
        }, key -> lang == null ? key : lang.ref(key));
    }

    /**
     * Checks config.yml before use. A broken file stays untouched for the
     * server owner to repair; the last good settings stay in memory. Only
     * before the first successful load do features stop.
     */
    boolean readConfig() {
        // YamlCheck returns null for a file that parses; otherwise the location of the error,
        // which is kept for reload() to show.
        configProblem = YamlCheck.problem(new File(getDataFolder(), "config.yml"));
        if (configProblem != null) {
            getLogger().severe("config.yml has a YAML error at " + configProblem + ". The file was left "
                    + "unchanged; " + (configLoaded
                            ? "the last working settings stay in use." : "features are inactive until repair.")
                    + " Fix it and run /paddock reload.");
            return false;
        }
        // The in-memory config is replaced only after the check has passed, so a broken file never
        // wipes out the last working settings.
        reloadConfig();
        return true;
    }

    private void load() {
        // On failure after a previous success nothing is changed, so the last good values stay in
        // the fields.
        if (!readConfig()) {
            if (!configLoaded) {
                // never loaded: only owner protection stays on until the file is repaired
                switches = Feature.Switches.without(java.util.EnumSet.complementOf(java.util.EnumSet.of(Feature.CLAIMS)).toArray(new Feature[0]));
                // With no settings ever read, no new claims are made (no auto-claim, no foal
                // claims) while existing claims stay protected, including from environment damage.
                autoClaim = false;
                claimFoals = false;
                protectEnvironment = true;
                // Races and the herd book are configured off with values matching the config
                // defaults.
                raceTracker.configure(false, 10, 4.0, false, false);
                herdBook.configure(false, 120);
                claims.switches(false, false);
            }
            return;
        }
        configLoaded = true;
        // The previous switches are kept to spot changes: tutorial registration, the betting
        // refund and the command refresh below react only to a change.
        Feature.Switches before = switches;
        switches = Feature.Switches.read(getConfig());
        if (lang != null) lang.reload();
        // register or hide the tutorial when its switch changes
        if (before == null || before.on(Feature.TUTORIAL) != switches.on(Feature.TUTORIAL)) {
            if (on(Feature.TUTORIAL)) registerTutorial();
            else if (before != null) {
                try {
                    core.gui().unregisterMenu(host, "tutorial");
                } catch (LinkageError olderCore) {
                    getLogger().warning("This Core version needs a restart to hide the tutorial");
                }
            }
        }
        autoClaim = on(Feature.AUTO_CLAIM);
        protectEnvironment = on(Feature.ENVIRONMENT);
        // Negative slot counts become 0; the value is the fallback used by slots() when no slot
        // permission applies.
        defaultSlots = Math.max(0, getConfig().getInt("stable-slots", 3));
        // The seconds are clamped at 0 and widened to long before multiplying, so 10 becomes 10000
        // milliseconds.
        summonCooldownMillis = Math.max(0, getConfig().getInt("summon-cooldown-seconds", 10)) * 1000L;
        // For example 10 minutes with REST on gives 600000 milliseconds; with REST off the result
        // is 0 and summoned animals are not healed.
        stableRestMillis = restMillis(getConfig().getInt("stable-rest-minutes", 10), on(Feature.REST));
        // Out-of-range values are pulled into 2 to 32 blocks, so a configured 50 becomes 32 and 1
        // becomes 2.
        reach  = Math.clamp(getConfig().getDouble("reach", 6.0), 2.0, 32.0);
        mountOnSummon = on(Feature.MOUNT_ON_SUMMON);
        callAcrossWorlds = on(Feature.CALL_ACROSS_WORLDS);
        claimFoals = on(Feature.CLAIM_FOALS);
        claims.switches(on(Feature.TRUST), on(Feature.PETS));
        // World names are lowercased with the root locale and duplicates collapse, so "World" and
        // "world" become one entry; the set is then made immutable.
        Set<String> worlds = new LinkedHashSet<>();
        for (String world : getConfig().getStringList("disabled-worlds"))
            worlds.add(world.toLowerCase(Locale.ROOT));
        disabledWorlds = Set.copyOf(worlds);
        // These two rules run after disabledWorlds has been assigned because worldRule falls back
        // to it.
        callDisabledWorlds = worldRule("call-disabled-worlds");
        trainingDisabledWorlds = worldRule("training-disabled-worlds");
        // Training reads its own settings through this plugin once the new values are in place.
        training.configure();
        herdBook.configure(on(Feature.HERD),
                getConfig().getInt("herd-book.track-seconds", 120),
                getConfig().getInt("herd-book.max-animals", Herd.DEFAULT_MAX));
        raceTracker.configure(on(Feature.RACES),
                getConfig().getInt("races.max-minutes", 10),
                getConfig().getDouble("races.default-radius", 4.0),
                on(Feature.RECORD_ANNOUNCEMENTS), on(Feature.CHECKPOINTS));
        raceTracker.recordsInChat(
                getConfig().getBoolean("races.announce-records-in-chat", false));
        // turning betting off refunds every open book
        if (before != null && before.on(Feature.BETTING) && !on(Feature.BETTING))
            betsRefundAll();
        // Rankings follow the RANKINGS and RACES switches, but only once onEnable has reached the
        // point where placeholders exist.
        if (rankingsReady) applyRankings();
        // a switch change alters the visible commands; send them again
        if (before != null && !before.equals(switches)) {
            try {
                core.command().refresh();
            } catch (RuntimeException failure) {
                getLogger().log(Level.WARNING, "Command list not sent again", failure);
            }
        }
    }

    public void onDisable() {
        // Panels are closed and dropped first, so openPanel and the stable fall back to chest
        // menus during the rest of shutdown.
        if (panels != null) {
            panels.close();
            panels = null;
        }
        // Every open or locked book is refunded through the ledger before the plugin stops, so
        // stakes are not lost with the in-memory books.
        betsRefundAll();
        if (herdBook != null) {
            // record every loaded horse before the herd book stops
            for (World world : Bukkit.getWorlds())
                for (AbstractHorse horse : world.getEntitiesByClass(AbstractHorse.class))
                    herdBook.seen(horse);
            herdBook.stop();
        }
        // Each subsystem is stopped only if onEnable got far enough to create it.
        if (raceTracker != null) raceTracker.stop();
        if (training != null) training.close();
    }

    /**
     * Prefers the panel views; without them, registers chest menu entries in
     * the core's main menu.
     */
    private void registerMenus() {
        try {
            // Panels are preferred; returning here means the chest menu entries are never
            // registered while panels work.
            panels = new PaddockPanels(
                    this, core.gui().panels(), stable, herdBook, raceTracker);
            return;
        } catch (RuntimeException | LinkageError unavailable) {
            getLogger().fine("Panels unavailable, using chest menus: " + unavailable);
        }
        try {
            GuiInteface gui = core.gui();
            // The visibility predicates are evaluated per player each time, so the entries follow
            // later switch changes and permission changes.
            gui.registerMenu(host, "stable", lang.ref("herd-stable"), Material.CHEST,
                    p -> p.hasPermission("vystormpaddock.use")
                            && on(Feature.STABLE) && on(Feature.STABLE_MENU),
                    this::openStable, MenuCategory.CHARACTER.group(), lang.ref("vmenu-stable-desc"));
            // The herd and race entries ask their subsystem whether it is enabled, which reflects
            // the switch passed to configure in load().
            gui.registerMenu(host, "herd", lang.ref("vmenu-herd"), Material.LEAD,
                    p -> p.hasPermission("vystormpaddock.use") && herdBook.enabled(),
                    herdBook::open, MenuCategory.CHARACTER.group(), lang.ref("vmenu-herd-desc"));
            gui.registerMenu(host, "races", lang.ref("vmenu-races"), Material.GOLDEN_HORSE_ARMOR,
                    p -> p.hasPermission("vystormpaddock.race") && raceTracker.enabled(),
                    raceTracker::open, MenuCategory.COMMUNITY.group(), lang.ref("vmenu-races-desc"));
        } catch (RuntimeException missingMenuApi) {
            getLogger().fine("Main menu entries not available: " + missingMenuApi);
        }
    }

    Lang lang() { return lang; }

    /** Opens a named view; false when panels or their view do not exist. */
    boolean openPanel(Player player, String name) {
        // False both when panels are missing and when the panels do not know the named view, so
        // callers can fall back to another menu.
        return panels != null && panels.open(player, name);
    }

    /** Drops a player's panel state. */
    @EventHandler
    public void forgetPanelState(PlayerQuitEvent event) {
        // Panel state is held per player UUID and is dropped when that player leaves the server.
        if (panels != null) panels.forget(event.getPlayer().getUniqueId());
    }

    Claims claims() { return claims; }
    HerdBook herdBook() { return herdBook; }
    AnimalTraining training() { return training; }

    /**
     * Lowercased worlds from a per-feature list; unset means the global
     * disabled-worlds list, an empty value the empty set.
     */
    private Set<String> worldRule(String key) {
        // The second argument of contains ignores default values, so a key missing from the file
        // or not holding a list falls back to the global list; an empty list such as
        // call-disabled-worlds: [] gives the empty set, allowing calls everywhere.
        if (!getConfig().contains(key, true) || !getConfig().isList(key))
            return disabledWorlds;
        return getConfig().getStringList(key).stream()
                .map(s -> s.toLowerCase(Locale.ROOT)).collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    /** False in worlds where training is turned off. */
    boolean trainingWorld(World world) {
        // Names are lowercased before lookup to match the lowercased set, so world names are
        // compared without regard to case.
        return !trainingDisabledWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    /** Registers the protection and observation handlers with the core's event stages. */
    void handleSharedEvents(EventStages stages) {
        // Handlers at the PROTECT stage may cancel the event; those at OBSERVE only react to its
        // outcome.
        stages.handle(host, EntityDamageByEntityEvent.class,
                EventStage.PROTECT, this::onDamage);
        stages.handle(host, EntityDamageEvent.class, EventStage.PROTECT, this::onEnvironment);
        stages.handle(host, EntityMountEvent.class, EventStage.PROTECT, this::onMount);
        stages.handle(host, EntityMountEvent.class, EventStage.OBSERVE, this::onMounted);
        stages.handle(host, PlayerInteractEntityEvent.class, EventStage.PROTECT, this::onInteract);
        stages.handle(host, PlayerLeashEntityEvent.class, EventStage.PROTECT, this::onLeash);
        // Opening a horse's inventory is refused to players who are not allowed at all and to
        // those with only a riding grant, and only where the area flags apply animal protection.
        stages.handle(host, org.bukkit.event.inventory.InventoryOpenEvent.class, EventStage.PROTECT, event -> {
            if (!on(Feature.CLAIMS)) return;
            org.bukkit.inventory.InventoryHolder holder = event.getInventory().getHolder();
            if (holder instanceof AbstractHorse horse
                    && event.getPlayer() instanceof Player player
                    && (!claims.allowed(horse, player) || claims.ridingOnly(horse, player))
                    && flags().allowed(PaddockFlags.Key.ANIMAL_PROTECTION, player, horse.getLocation()))
                event.setCancelled(true);
        });
        // Deaths are observed, never cancelled; onDeath cleans up offers and the herd book and
        // sends the death notice.
        stages.handle(host, EntityDeathEvent.class, EventStage.OBSERVE, true, this::onDeath);
        // Teleports are passed to both training and the race tracker, which handle them on their
        // own.
        stages.handle(host, org.bukkit.event.player.PlayerTeleportEvent.class,
                EventStage.OBSERVE, training::teleported);
        stages.handle(host, org.bukkit.event.player.PlayerTeleportEvent.class,
                EventStage.OBSERVE, raceTracker::onTeleport);
    }

    /** The player behind the hit: melee or projectile. */
    private static Player playerBehind(Entity damager) {
        // Only melee by a player or a projectile shot by a player counts; mob and dispenser damage
        // yields null and is left to onEnvironment.
        if (damager instanceof Player direct) return direct;
        if (damager instanceof Projectile shot && shot.getShooter() instanceof Player player)
            return player;
        return null;
    }

    /** Tells the player whose animal it is, at most once every two seconds. */
    private void deny(Player player, Entity animal) {
        // For example a denial at 1000 ms sends a notice, one at 2500 ms is silent, and one at
        // 3000 ms sends again.
        long now = System.currentTimeMillis();
        Long last = lastWarning.get(player.getUniqueId());
        if (last != null && now - last < 2_000L) return;
        lastWarning.put(player.getUniqueId(), now);
        // The notice goes to the action bar and names the owner as reported by claims.
        core.compat().platform().sendActionBar(player,
                lang.component(player, "not-yours", "owner", claims.ownerName(animal)));
    }

    public void onDamage(EntityDamageByEntityEvent event) {
        // Protection applies only to claimed animals; an unclaimed horse takes damage from anyone.
        if (!on(Feature.CLAIMS)) return;
        if (event.getEntity() instanceof AbstractHorse horse) {
            if (!claims.claimed(horse)) return;
            Player attacker = playerBehind(event.getDamager());
            // Both untrusted players and riders with only a riding grant are blocked from hurting
            // the animal, and only where the area flags apply animal protection.
            if (attacker != null && (!claims.allowed(horse, attacker) || claims.ridingOnly(horse, attacker))
                    && flags().allowed(PaddockFlags.Key.ANIMAL_PROTECTION, attacker, horse.getLocation())) {
                event.setCancelled(true);
                deny(attacker, horse);
            }
        }
    }

    /**
     * Protects claimed animals from environment and mob damage; damage by
     * players is left to onDamage, void and kill damage always pass.
     */
    public void onEnvironment(EntityDamageEvent event) {
        // Environment protection is a separate switch from claims; when it is off no environment
        // or mob damage is cancelled.
        if (!protectEnvironment) return;
        // A hit whose damager is neither a mob nor a projectile from a mob returns here, so player
        // melee and arrows are judged by onDamage alone.
        if (event instanceof EntityDamageByEntityEvent hit
                && !(hit.getDamager() instanceof org.bukkit.entity.Mob)
                && !(hit.getDamager() instanceof Projectile shot
                     && shot.getShooter() instanceof org.bukkit.entity.Mob))
            return;
        if (event.getEntity() instanceof AbstractHorse horse && claims.claimed(horse)) {
            var cause = event.getCause();
            // Void and kill damage always pass, so an animal that falls out of the world or is
            // killed by command can still die.
            if (cause == EntityDamageEvent.DamageCause.VOID
                    || cause == EntityDamageEvent.DamageCause.KILL) return;
            // The area flags decide per location whether environment protection applies there.
            if (!flags().allowed(PaddockFlags.Key.ENVIRONMENT_PROTECTION, horse.getLocation())) return;
            event.setCancelled(true);
        }
    }

    public void onMount(EntityMountEvent event) {
        if (!on(Feature.CLAIMS)) return;
        // Unlike the other checks, a riding grant is enough here, because mounting is exactly what
        // such a grant allows.
        if (event.getMount() instanceof AbstractHorse horse
                && event.getEntity() instanceof Player player
                && !claims.allowed(horse, player)
                && flags().allowed(PaddockFlags.Key.ANIMAL_PROTECTION, player, horse.getLocation())) {
            event.setCancelled(true);
            deny(player, horse);
        }
    }

    /** Remembers the owner's mount for the call command. */
    public void onMounted(EntityMountEvent event) {
        // Only the owner's rides are remembered; trusted riders never change the owner's call
        // target, which is stored as a UUID string on the player.
        if (event.getMount() instanceof AbstractHorse horse
                && event.getEntity() instanceof Player player
                && player.getUniqueId().equals(claims.owner(horse)))
            player.getPersistentDataContainer()
                    .set(LAST_RIDDEN, PersistentDataType.STRING, horse.getUniqueId().toString());
    }

    /**
     * Untrusted players may not interact with the animal; riders only by an
     * empty-handed click without sneaking. Opening its inventory is handled
     * by the inventory-open handler.
     */
    public void onInteract(PlayerInteractEntityEvent event) {
        if (!on(Feature.CLAIMS)) return;
        if (event.getRightClicked() instanceof AbstractHorse horse) {
            Player player = event.getPlayer();
            // A player with full access may always interact; a riding-only player may only click
            // with an empty hand while not sneaking, which lets them mount but not feed, equip or
            // lead the animal.
            if (claims.allowed(horse, player)
                    && (!claims.ridingOnly(horse, player)
                            || !player.isSneaking()
                               && player.getInventory().getItem(event.getHand()).getType().isAir()))
                return;
            // The area flags are checked last, so the flag lookup runs only when the interaction
            // would otherwise be refused.
            if (!flags().allowed(PaddockFlags.Key.ANIMAL_PROTECTION, event.getPlayer(), horse.getLocation()))
                return;
            event.setCancelled(true);
            deny(event.getPlayer(), horse);
        }
    }

    /** Only fully trusted players may leash a claimed animal. */
    public void onLeash(PlayerLeashEntityEvent event) {
        if (!on(Feature.CLAIMS)) return;
        // Leashing needs full trust, so riding-only grants are refused like strangers.
        if (event.getEntity() instanceof AbstractHorse horse
                && (!claims.allowed(horse, event.getPlayer())
                        || claims.ridingOnly(horse, event.getPlayer()))) {
            if (!flags().allowed(PaddockFlags.Key.ANIMAL_PROTECTION, event.getPlayer(), horse.getLocation()))
                return;
            event.setCancelled(true);
            deny(event.getPlayer(), horse);
        }
    }

    /** Claims a tamed horse for the player who tamed it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        // The checks run from cheapest to most specific: the switch, entity types, permission,
        // existing claim, the pets plugin, then the area flag.
        if (!autoClaim) return;
        if (!(event.getEntity() instanceof AbstractHorse horse)
                || !(event.getOwner() instanceof Player owner)) return;
        if (!owner.hasPermission("vystormpaddock.use")) return;
        if (claims.claimed(horse)) return;
        // animals handled by VystormPets are left to it
        if (petsHandle(horse)) return;
        if (!flags().allowed(PaddockFlags.Key.AUTO_CLAIM, owner, horse.getLocation())) return;
        claims.claim(horse, owner);
        core.compat().platform().sendMessage(owner,
                lang.component(owner, "claimed", "name", name(owner, horse)));
        // The new claim is put into the herd book right away, so it shows up there without waiting
        // for tracking.
        herdBook.seen(horse);
    }

    /**
     * Forgets a dead animal and tells its owner where it died and who killed
     * it; an offline owner gets the notice in the inbox.
     */
    public void onDeath(EntityDeathEvent event) {
        // Pets are ignored completely; for any other horse, offers and the herd book entry are
        // cleaned up before the notice switch is checked, so cleanup happens even with notices
        // off.
        if (!(event.getEntity() instanceof AbstractHorse horse) || Claims.pet(horse)) return;
        UUID owner = claims.owner(horse);
        invalidateOffers(horse.getUniqueId());
        herdBook.forget(owner, horse.getUniqueId());
        if (!on(Feature.DEATH_NOTICES)) return;
        if (owner == null) return;
        Player player = Bukkit.getPlayer(owner);
        Location spot = horse.getLocation();
        Entity killer = horse.getKiller();
        // When no player killed the animal, the last damage cause is inspected: a projectile's
        // shooter entity or a living attacker becomes the named killer.
        if (killer == null && horse.getLastDamageCause() instanceof EntityDamageByEntityEvent hit) {
            Entity attacker = hit.getDamager();
            if (attacker instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter)
                killer = shooter;
            else if (attacker instanceof LivingEntity) killer = attacker;
        }
        // An offline owner gets the notice in the core inbox with the plain name, since there is
        // no viewer language to choose.
        if (player == null) {
            if (killer != null)
                core.message().inbox().send(host, owner, "died-killed", "name", name(horse),
                        "player", killer.getName(), "place", coords(spot), "world", spot.getWorld().getName());
            else
                core.message().inbox().send(host, owner, "died-at", "name", name(horse),
                        "place", coords(spot), "world", spot.getWorld().getName());
        } else if (killer != null) {
            lang.send(player, "died-killed", "name", name(player, horse), "player", killer.getName(),
                    "place", coords(spot), "world", spot.getWorld().getName());
        } else {
            lang.send(player, "died-at", "name", name(player, horse),
                    "place", coords(spot), "world", spot.getWorld().getName());
        }
    }

    /** Time in the stable that heals fully; 0 when resting is off. */
    static long restMillis(int minutes, boolean on) {
        // For example 10 minutes with on set gives 600000 ms; negative minutes become 0 and off
        // always gives 0.
        return on ? Math.max(0, minutes) * 60_000L : 0L;
    }

    static String coords(Location spot) {
        // Only the block coordinates are shown, separated by spaces, for example "120 64 -35".
        return spot.getBlockX() + " " + spot.getBlockY() + " " + spot.getBlockZ();
    }

    /** The entity type as a capitalised word. */
    static String type(Entity entity) {
        // The enum name is lowercased and underscores become spaces, then the first letter is
        // raised, so SKELETON_HORSE becomes "Skeleton horse".
        String raw = entity.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    /** The custom name as plain text, else the type. */
    static String name(Entity entity) {
        // The custom name is serialised to plain text; a blank custom name falls back to the type
        // word.
        String custom = entity.getCustomName() == null ? null
                : PlainTextComponentSerializer.plainText().serialize(PlatformCompat.customName(entity));
        return custom != null && !custom.isBlank() ? custom : type(entity);
    }

    /** The custom name, else the type in the viewer's language. */
    String name(Player viewer, Entity entity) {
        // Without a custom name the type is labelled in the viewer's language; with one, the plain
        // custom name is shown unchanged.
        return entity.getCustomName() == null
                ? StableMenu.label(lang, viewer, entity.getType().name()) : name(entity);
    }

    /** Jump height in blocks for a jump strength. */
    static double jumpHeight(double strength) {
        // A cubic polynomial in the jump strength gives the height in blocks; stats() passes the
        // current attribute value, including modifiers.
        return -0.1817584952 * Math.pow(strength, 3) + 3.689713992 * strength * strength
                + 2.128599134 * strength - 0.343930367;
    }

    static double blocksPerSecond(double speed) {
        // A linear scale from the movement speed attribute to blocks per second, used only for
        // display in stats().
        return speed * 42.16;
    }

    /** Health after resting in the stable, in proportion to the time stored. */
    static double restedHealth(double health, double max, long storedMillis, long restMillis) {
        // Nothing changes without a rest time, without a positive maximum, with no time stored, or
        // when the animal is already full.
        if (restMillis <= 0 || max <= 0 || storedMillis <= 0 || health >= max) return health;
        // For example health 10, max 30, stored 5 minutes of a 10-minute rest: share is 0.5, so
        // the result is 10 + 20 * 0.5 = 20; storing longer than the rest time caps the share at 1.
        double share = Math.min(1.0, (double) storedMillis / restMillis);
        return Math.min(max, health + (max - health) * share);
    }

    private static double attribute(LivingEntity entity, Attribute attribute) {
        // A missing attribute counts as 0, which makes stats show zero instead of failing.
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0 : instance.getValue();
    }

    /** Rating from the inherited base values, without temporary modifiers. */
    int breedingRating(AbstractHorse animal) {
        // Each attribute is looked up by two candidate names, so the rating works with both
        // attribute naming schemes the server may use.
        ServerCompatInterface server = core.compat().server();
        return rating(baseAttribute(animal, server.attribute("MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED")),
                baseAttribute(animal, server.attribute("JUMP_STRENGTH", "GENERIC_JUMP_STRENGTH")),
                baseAttribute(animal, server.attribute("MAX_HEALTH", "GENERIC_MAX_HEALTH")));
    }

    private static double baseAttribute(LivingEntity entity, Attribute attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // The base value ignores temporary modifiers such as potions or armour, so the rating
        // reflects what the animal was bred with.
        return instance == null ? 0.0 : instance.getBaseValue();
    }

    @EventHandler(priority = EventPriority.MONITOR,
            ignoreCancelled = true)
    public void onBreed(org.bukkit.event.entity.EntityBreedEvent event) {
        // All three animals must be horse-like, otherwise the event is ignored entirely.
        if (!(event.getEntity() instanceof AbstractHorse foal)
                || !(event.getFather() instanceof AbstractHorse sire)
                || !(event.getMother() instanceof AbstractHorse dam)) return;
        // The pedigree records the parents' names and the higher of the two generations, so mixing
        // lines does not lower the count.
        if (on(Feature.BREEDING))
            claims.pedigree(foal, name(sire), name(dam),
                    Math.max(claims.generation(sire), claims.generation(dam)));
        // Foals are claimed only when foal claiming is on and a player bred them, and only if that
        // player owns both parents.
        if (!claimFoals || !(event.getBreeder() instanceof Player breeder)) return;
        if (petsHandle(foal)) return;
        if (!breeder.getUniqueId().equals(claims.owner(sire))
                || !breeder.getUniqueId().equals(claims.owner(dam))) return;
        // The area flag check uses only the foal's location; no player is passed in.
        if (!flags().allowed(PaddockFlags.Key.CLAIM_FOALS, foal.getLocation())) return;
        claims.claim(foal, breeder);
        herdBook.seen(foal);
        // The rating is computed after the claim and sent to the breeder with both parent names.
        lang.send(breeder, "foal", "sire", name(breeder, sire),
                "dam", name(breeder, dam), "rating", Integer.toString(breedingRating(foal)));
    }

    // args[0] is the subcommand itself

    void rename(Player player, String[] args) {
        // The subcommand name is args[0]; everything after it forms the new name.
        if (off(player, Feature.RENAME)) return;
        if (args.length < 2) { lang.send(player, "usage-rename"); return; }
        AbstractHorse horse = ownTarget(player);
        if (horse == null) return;
        // pets are named through VystormPets
        if (Claims.pet(horse)) { lang.send(player, "pet-managed"); return; }
        // Words are joined with single spaces and trimmed, then cut to 32 characters, so a
        // 40-character name keeps its first 32.
        String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        if (name.length() > 32) name = name.substring(0, 32);
        core.compat().platform().customName(horse, Component.text(name));
        // The name is set but kept hidden above the animal.
        horse.setCustomNameVisible(false);
        herdBook.seen(horse);
        lang.send(player, "renamed", "name", name);
    }

    /** Brings the animal the player last rode as its owner. */
    void call(Player player) {
        // Calling checks the switch and the area flag at the player's position before the last
        // ridden animal is looked up.
        if (off(player, Feature.CALL)) return;
        if (!flags().allowedOrTell(PaddockFlags.Key.CALL_ANIMAL, player, player.getLocation())) return;
        String stored = player.getPersistentDataContainer()
                .get(LAST_RIDDEN, PersistentDataType.STRING);
        if (stored == null) { lang.send(player, "call-unknown"); return; }
        UUID id;
        // A stored value that is not a UUID gets the no-target message instead of an exception.
        try {
            id = UUID.fromString(stored);
        } catch (IllegalArgumentException invalid) {
            lang.send(player, "no-target");
            return;
        }
        // Only loaded entities are found, so an animal in an unloaded chunk gets the unloaded
        // message with its id.
        Entity entity = Bukkit.getEntity(id);
        if (entity == null) {
            lang.send(player, "call-unloaded", "id", id.toString());
            return;
        }
        // The entity must still be a valid horse owned by this player; ownership may have changed
        // since the ride was recorded.
        if (!(entity instanceof AbstractHorse horse) || !horse.isValid()
                || !player.getUniqueId().equals(claims.owner(horse))) {
            lang.send(player, "call-not-found");
            return;
        }
        bringAnimal(player, horse);
    }

    /**
     * Brings the given animal to the player.
     */
    void callAnimal(Player player, AbstractHorse horse) {
        // The same switch and area flag as the call command, for callers that already have the
        // animal.
        if (off(player, Feature.CALL)) return;
        if (!flags().allowedOrTell(PaddockFlags.Key.CALL_ANIMAL, player, player.getLocation())) return;
        bringAnimal(player, horse);
    }

    /**
     * Teleports an animal in front of the player. Ridden animals stay where
     * they are; a leash is removed after a successful teleport.
     */
    private void bringAnimal(Player player, AbstractHorse horse) {
        // Pets are refused first, then the world rules, then the cooldown, so a refused call never
        // touches the cooldown.
        if (Claims.pet(horse)) { lang.send(player, "pet-managed"); return; }
        if (!callAcrossWorlds && !horse.getWorld().equals(player.getWorld())) {
            lang.send(player, "call-other-world");
            return;
        }
        // The call-specific world list is checked against the player's world, which falls back to
        // the global disabled worlds when not set.
        if (callDisabledWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT))) {
            lang.send(player, "world-disabled");
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastSummon.get(player.getUniqueId());
        // The remaining seconds are rounded up: with a 10000 ms cooldown and 3500 ms elapsed, 6500
        // ms remain and (6500 + 999) / 1000 gives 7.
        if (last != null && now - last < summonCooldownMillis
                && !player.hasPermission("vystormpaddock.bypass")) {
            lang.send(player, "cooldown",
                    "seconds", Long.toString((summonCooldownMillis - (now - last) + 999) / 1000));
            return;
        }
        // An animal carrying anyone is left where it is, so no rider is teleported along.
        if (!horse.getPassengers().isEmpty()) {
            lang.send(player, "mount-occupied");
            return;
        }
        // The landing spot is searched without rider height, since the animal arrives unridden.
        Location spot = landing(player.getLocation(), horse, false);
        if (spot == null) { lang.send(player, "no-landing"); return; }
        // The leash holder is remembered first, so a teleport that fails and drops the leash can
        // be tied back.
        Entity leash = horse.isLeashed() ? horse.getLeashHolder() : null;
        if (!horse.teleport(spot)) {
            if (leash != null && !horse.isLeashed()) horse.setLeashHolder(leash);
            lang.send(player, "failed");
            return;
        }
        // After a successful teleport the leash is removed, since the holder is usually left
        // behind.
        if (horse.isLeashed()) horse.setLeashHolder(null);
        player.getWorld().playSound(player.getLocation(),
                Sound.ITEM_GOAT_HORN_SOUND_0, 0.8f, 1.4f);
        // The cooldown is stamped only now, after the animal has arrived.
        lastSummon.put(player.getUniqueId(), now);
        herdBook.seen(horse);
        lang.send(player, "called", "name", name(player, horse));
    }

    /**
     * A place that fits the entity, close in front of the player: solid
     * floor, free space for its whole width and height, no other living
     * entity and inside the world border.
     */
    static Location landing(Location origin, Entity mount, boolean ridden) {
        // The search starts from the block two ahead of the player and widens around it; the first
        // spot that passes every check wins, otherwise the result is null.
        World world = origin.getWorld();
        double yaw = Math.toRadians(origin.getYaw());
        // two blocks ahead in the looking direction
        int frontX = (int) Math.round(-2.0 * Math.sin(yaw));
        int frontZ = (int) Math.round(2.0 * Math.cos(yaw));
        // Half the width, at least 0.5, so a narrow entity still checks its whole block.
        double half = Math.max(0.5, mount.getWidth() / 2.0);
        // a ridden mount needs room for its rider
        int height = Math.max(1, (int) Math.ceil(mount.getHeight() + (ridden ? 1.8 : 0.0)));
        // Rings grow outward: ring 0 is the centre cell, ring 1 the 8 cells around it, up to ring
        // 3 on a 7 by 7 square, so nearer spots are tried first.
        for (int ring = 0; ring <= 3; ring++)
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only cells on the ring's edge pass, so inner cells are not checked again on
                    // larger rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    double x = origin.getBlockX() + frontX + dx + 0.5;
                    double z = origin.getBlockZ() + frontZ + dz + 0.5;
                    // Each cell tries the player's height, then one above, then one below.
                    for (int dy : new int[]{0, 1, -1}) {
                        int y = origin.getBlockY() + dy;
                        // The floor block below must lie above the world's minimum height, and the
                        // whole height must fit under the maximum.
                        if (y <= world.getMinHeight() || y + height > world.getMaxHeight()) continue;
                        boolean safe = true;
                        // The footprint covers every block touched by the width: with half 0.5 at
                        // x 10.5 only block 10 is checked, with half 0.7 blocks 9 to 11.
                        for (int bx = (int) Math.floor(x - half); safe && bx < x + half; bx++)
                            for (int bz = (int) Math.floor(z - half); safe && bz < z + half; bz++) {
                                // A block in an unloaded chunk makes the spot unsafe, so the
                                // search skips it rather than using the unloaded block.
                                if (!world.isChunkLoaded(bx >> 4, bz >> 4)) { safe = false; break; }
                                Block floor = world.getBlockAt(bx, y - 1, bz);
                                // Each floor block must have a full sturdy top face and must not
                                // be magma, which would hurt the animal.
                                safe = floor.getType() != Material.MAGMA_BLOCK
                                        && floor.getBlockData().isFaceSturdy(BlockFace.UP, BlockSupport.FULL);
                                // Every block from the floor up to the needed height must be
                                // empty.
                                for (int h = 0; safe && h < height; h++)
                                    safe = world.getBlockAt(bx, y + h, bz).isEmpty();
                            }
                        // The candidate keeps the player's yaw with a level pitch, so the animal
                        // faces the same way as the player.
                        Location candidate = new Location(world, x, y, z, origin.getYaw(), 0f);
                        // No other living entity may be inside the box, the mount itself excluded,
                        // and two opposite corners of the footprint must lie inside the world
                        // border.
                        if (safe && world.getNearbyEntities(
                                        new BoundingBox(x - half, y, z - half, x + half, y + height, z + half),
                                        other -> other instanceof LivingEntity && !other.equals(mount)).isEmpty()
                                && world.getWorldBorder().isInside(candidate.clone().add(-half, 0, -half))
                                && world.getWorldBorder().isInside(candidate.clone().add(half, 0, half)))
                            return candidate;
                    }
                }
        return null;
    }

    void openHub(Player player) {
        // Cores without the hub throw a LinkageError; the older directory view opens at its first
        // page instead.
        try {
            core.gui().hub().open(player, null);
        } catch (LinkageError olderCore) {
            core.gui().openDirectory(player, 0);
        }
    }

    boolean canTrain(Player player) {
        // Training needs its switch, the permission and a horse-like animal as the player's
        // current vehicle.
        return on(Feature.TRAINING) && player.hasPermission("vystormpaddock.train")
                && player.getVehicle() instanceof AbstractHorse;
    }

    /**
     * Without arguments the stable opens unfiltered on the first page with the player's preferred
     * sort.
     */
    void openStable(Player player) { openStable(player, "", 0); }

    void openStable(Player player, String search, int page) {
        // STABLE_MENU is checked with the plain feature-off message, while STABLE is named as the
        // switch to enable.
        if (off(player, Feature.STABLE_MENU) || needs(player, Feature.STABLE)) return;
        openStable(player, search, page, StablePage.preferred(player));
    }

    /** Opens the stable as a panel, or as a chest menu without panels. */
    void openStable(Player player, String search, int page, StablePage.Sort sort) {
        // This overload repeats the checks because menus and panels call it directly with a chosen
        // sort.
        if (off(player, Feature.STABLE_MENU) || needs(player, Feature.STABLE)) return;
        if (!player.hasPermission("vystormpaddock.use")) { lang.send(player, "denied"); return; }
        try {
            // Unreadable stored animals are announced first; a stable that cannot be read at all
            // stops here with failed.
            showUnavailable(player);
        } catch (IOException failure) {
            lang.send(player, "failed");
            return;
        }
        // The sort is remembered before opening, so later opens without a sort use it.
        StablePage.remember(player, sort);
        // A panel that opens ends here; otherwise the chest menu is built instead.
        if (panels != null && panels.openStable(player, search, page, sort)) return;
        openStableChest(player, search, page, sort);
    }

    void openStableChest(Player player, String search, int page, StablePage.Sort sort) {
        if (!player.hasPermission("vystormpaddock.use")) { lang.send(player, "denied"); return; }
        try {
            // The chest menu is built from the current stable list and the owner's slot limit,
            // then controls are added before it opens.
            Inventory inventory = StableMenu.build(core.compat().platform(), lang, player,
                    stable.list(player.getUniqueId()), slots(player), search, page, sort);
            StableMenu.controls(this, player, inventory);
            player.openInventory(inventory);
        } catch (IOException failure) {
            getLogger().log(Level.WARNING, "Could not read stable of " + player.getName(), failure);
            lang.send(player, "failed");
        }
    }

    void summonNumber(Player player, int number) {
        // Menu clicks take the same path as the command, with a number as the choice and fromMenu
        // set so the inventory closes after a summon.
        summon(player, new String[]{"summon", Integer.toString(number)}, null, true);
    }

    void summonId(Player player, String id) {
        summon(player, new String[]{"summon"}, id, true);
    }

    // ---------- herd book ----------

    /** Opens the herd book, or starts or stops tracking an animal. */
    void herd(Player player, String[] args) {
        if (off(player, Feature.HERD)) return;
        // The text after the "track " prefix, six characters, is passed to the herd book as the
        // animal to follow; a non-null result is a message key to send.
        if (args.length >= 2 && args[1].startsWith("track ")) {
            String problem = herdBook.act(player, args[1].substring(6), "track");
            if (problem != null) lang.send(player, problem);
        } else if (args.length >= 2 && args[1].equalsIgnoreCase("stop")) {
            lang.send(player, herdBook.stopTracking(player)
                    ? "herd-track-stopped" : "herd-not-tracking");
        } else herdBook.open(player);
    }

    // ---------- commands and capabilities ----------

    /**
     * The paddock commands as a declarative spec: structure, permissions,
     * completion and usage in one table.
     */
    static CommandSpec commandSpec(PaddockPlugin p) {
        // Each branch below is gated by a feature switch and a permission and, except reload,
        // limited to players; the root command opens the stable for permitted players and prints
        // the help command to anyone else.
        return CommandSpec.command("paddock")
                .aliases("stable")
                .executes(ctx -> {
                    CommandSender sender = ctx.sender();
                    if (sender instanceof Player player
                            && player.hasPermission("vystormpaddock.use")) p.openStable(player);
                    else sender.sendMessage("/paddock help");
                })
                .sub("claim", s -> gate(s, p, Feature.CLAIMS).permission("vystormpaddock.use").playerOnly()
                        .executes(ctx -> p.claim(ctx.player())))
                .sub("release", s -> gate(s, p, Feature.CLAIMS).permission("vystormpaddock.use").playerOnly()
                        .executes(ctx -> p.release(ctx.player())))
                .sub("offer", s -> gate(s, p, Feature.TRADE).permission("vystormpaddock.trade").playerOnly()
                        .arg(Arg.playerName("player"))
                        .arg(Arg.word("price").optional().suggests(List.of("0", "10", "100")))
                        .executes(ctx -> p.offer(ctx.player(),
                                ctx.get("player"), ctx.get("price"))))
                .sub("accept", s -> gate(s, p, Feature.TRADE).permission("vystormpaddock.trade").playerOnly()
                        .arg(offerArg(p)).executes(ctx -> p.accept(ctx.player(), ctx.get("offer"))))
                .sub("decline", s -> gate(s, p, Feature.TRADE).permission("vystormpaddock.trade").playerOnly()
                        .arg(offerArg(p)).executes(ctx -> p.decline(ctx.player(), ctx.get("offer"))))
                .sub("trust", s -> gate(s, p, Feature.TRUST).permission("vystormpaddock.use").playerOnly()
                        .arg(Arg.playerName("player"))
                        .executes(ctx -> p.trust(ctx.player(), new String[]{"trust", ctx.get("player")}, true)))
                .sub("untrust", s -> gate(s, p, Feature.TRUST).permission("vystormpaddock.use").playerOnly()
                        .arg(Arg.playerName("player"))
                        .arg(Arg.word("scope").optional().suggests(List.of("herd")))
                        .executes(ctx -> {
                            // Only the word "herd" as scope revokes access to all of the owner's
                            // animals; any other scope or none removes trust from the targeted
                            // animal only.
                            if ("herd".equalsIgnoreCase(ctx.get("scope")))
                                p.revokeHerd(ctx.player(), ctx.get("player"));
                            else p.trust(ctx.player(), new String[]{"untrust", ctx.get("player")}, false);
                        }))
                .sub("info", s -> gate(s, p, Feature.INFO).permission("vystormpaddock.use").playerOnly()
                        .executes(ctx -> p.info(ctx.player())))
                .sub("train", s -> gate(s, p, Feature.TRAINING).permission("vystormpaddock.train").playerOnly()
                        .arg(Arg.word("exercise").optional().suggests((ctx, prefix) -> List.of(
                                ctx.valueName("ride"), ctx.valueName("jump"), ctx.valueName("status"), ctx.valueName("stop"))))
                        .executes(ctx -> {
                            // The typed exercise is matched against the localised keywords; a
                            // known one is passed as its internal word, anything else unchanged.
                            String value = ctx.get("exercise");
                            String translated = value == null ? null
                                    : ctx.keyword(value, "ride", "jump", "status", "stop");
                            p.training.command(ctx.player(), translated == null ? value : translated);
                        }))
                .sub("compare", s -> gate(s, p, Feature.INFO).permission("vystormpaddock.use").playerOnly()
                        .executes(ctx -> p.compare(ctx.player())))
                .sub("rename", s -> gate(s, p, Feature.RENAME).permission("vystormpaddock.use").playerOnly()
                        .arg(Arg.greedy("name").suggests((ctx, prefix) -> {
                            // Suggests the current name of the animal the player rides or looks
                            // at, so it can be edited.
                            AbstractHorse horse = p.target(ctx.player());
                            return horse == null ? List.of() : List.of(name(horse));
                        }))
                        .executes(ctx -> p.rename(ctx.player(), new String[]{"rename", ctx.get("name")})))
                .sub("store", s -> gate(s, p, Feature.STABLE).permission("vystormpaddock.use").playerOnly()
                        .arg(Arg.word("capacity").optional().suggests(List.of("override")))
                        .executes(ctx -> {
                            // Only the word "override" allows storing for an offline owner;
                            // store() still requires the bypass permission for it.
                            if ("override".equalsIgnoreCase(ctx.get("capacity"))) p.store(ctx.player(), null, true);
                            else p.store(ctx.player());
                        }))
                .sub("list", s -> gate(s, p, Feature.STABLE).permission("vystormpaddock.use").playerOnly()
                        .executes(ctx -> p.list(ctx.player())))
                // without search text the stable opens unfiltered
                .sub("stable", s -> gate(s, p, Feature.STABLE_MENU).permission("vystormpaddock.use").playerOnly()
                        .arg(Arg.greedy("search").optional()
                                .suggests((ctx, prefix) -> p.stableSearch(ctx.player(), prefix)))
                        .executes(ctx -> {
                            // Search text opens the filtered stable at its first page.
                            if (ctx.get("search") == null) p.openStable(ctx.player());
                            else p.openStable(ctx.player(), ctx.get("search"), 0);
                        }))
                .sub("summon", s -> gate(s, p, Feature.STABLE).permission("vystormpaddock.use").playerOnly()
                        .arg(Arg.greedy("animal").optional()
                                .suggests((ctx, prefix) -> p.stableNames(ctx.player(), prefix)))
                        .executes(ctx -> {
                            // Without a choice the summon falls back to the single stored animal
                            // or to the stable view.
                            String animal = ctx.get("animal");
                            p.summon(ctx.player(), animal == null
                                    ? new String[]{"summon"} : new String[]{"summon", animal});
                        }))
                .sub("call", s -> gate(s, p, Feature.CALL).permission("vystormpaddock.use").playerOnly()
                        .executes(ctx -> p.call(ctx.player())))
                .sub("herd", s -> gate(s, p, Feature.HERD).permission("vystormpaddock.use").playerOnly()
                        .arg(Arg.greedy("stop").optional()
                                .suggests((ctx, prefix) -> List.of(ctx.valueName("stop"))))
                        .executes(ctx -> {
                            String value = ctx.get("stop");
                            // A value starting with "track " is passed on whole; any other value
                            // counts as stop only if it matches the localised stop keyword.
                            if (value != null && value.startsWith("track ")) {
                                p.herd(ctx.player(), new String[]{"herd", value});
                            } else {
                                p.herd(ctx.player(), value != null
                                        && ctx.keyword(value, "stop") != null);
                            }
                        }))
                .sub("bet", s -> gate(s, p, Feature.BETTING).permission("vystormpaddock.bet").playerOnly()
                        .arg(Arg.word("rider").optional().suggests((ctx, prefix) -> p.eligibleRiders(ctx.player(), prefix)))
                        .arg(Arg.word("side").optional().suggests((ctx, prefix) -> List.of(
                                p.lang.plain(ctx.player(), "bet.word-beat"),
                                p.lang.plain(ctx.player(), "bet.word-miss"))))
                        .arg(Arg.word("amount").optional().suggests((ctx, prefix) ->
                                betAmounts(p.getConfig().getDouble("betting.min", 10.0),
                                        p.getConfig().getDouble("betting.max", 1000.0), prefix)))
                        .executes(ctx -> p.bet(ctx.player(),
                                ctx.get("rider"), ctx.get("side"), ctx.get("amount"))))
                .sub("race", s -> gate(s, p, Feature.RACES).permission("vystormpaddock.race").playerOnly()
                        .arg(Arg.greedy("course").optional().suggests((ctx, prefix) -> {
                            // Suggests ready course names, join suggestions and the stop keyword:
                            // a prefix "jo" adds "join " because "join " starts with it, and "join
                            // D" adds "join " before each ready course name starting with D.
                            List<String> out = new ArrayList<>(p.courseNames(prefix, true));
                            if (prefix.startsWith("join ")) {
                                p.courseNames(prefix.substring(5), true).forEach(name -> out.add("join " + name));
                            } else if ("join ".startsWith(prefix)) out.add("join ");
                            out.add(ctx.valueName("stop"));
                            return out;
                        }))
                        .executes(ctx -> p.race(ctx.player(), ctx.get("course"),
                                ctx.keyword(ctx.get("course"), "stop") != null)))
                .sub("course", s -> gate(s, p, Feature.COURSES).permission("vystormpaddock.course").playerOnly()
                        .sub("create", c -> c.arg(Arg.word("course").suggests((ctx, prefix) -> {
                                    // suggests the typed name only while it is valid and free
                                    String candidate = prefix.isEmpty() ? "Derby" : prefix;
                                    // An empty prefix suggests "Derby"; a name is suggested only
                                    // when it matches the course name pattern and no course has it
                                    // in any case.
                                    return Races.NAME.matcher(candidate).matches()
                                            && p.courseNames(candidate, false).stream()
                                                    .noneMatch(candidate::equalsIgnoreCase)
                                            ? List.of(candidate) : List.of();
                                }))
                                .arg(Arg.greedy("label").optional())
                                .executes(ctx -> p.course(ctx.player(), "create",
                                        ctx.get("course"), ctx.get("label"))))
                        .sub("label", c -> c.arg(courseArg(p)).arg(Arg.greedy("label"))
                                .executes(ctx -> p.course(ctx.player(), "label",
                                        ctx.get("course"), ctx.get("label"))))
                        .sub("point", c -> c.arg(courseArg(p))
                                .executes(ctx -> p.course(ctx.player(), "point", ctx.get("course"), null)))
                        .sub("undo", c -> c.arg(courseArg(p))
                                .executes(ctx -> p.course(ctx.player(), "undo", ctx.get("course"), null)))
                        .sub("radius", c -> c.arg(courseArg(p))
                                .arg(Arg.word("blocks").optional().suggests(List.of("2", "4", "6", "8")))
                                .executes(ctx -> p.course(ctx.player(), "radius", ctx.get("course"), ctx.get("blocks"))))
                        .sub("reset", c -> c.arg(courseArg(p)).arg(Arg.word("rider").optional())
                                .executes(ctx -> p.course(ctx.player(), "reset", ctx.get("course"), ctx.get("rider"))))
                        .sub("delete", c -> c.arg(courseArg(p))
                                .executes(ctx -> p.course(ctx.player(), "delete", ctx.get("course"), null))))
                .sub("alerts", s -> gate(s, p, Feature.RACES)
                        .playerOnly().arg(Arg.word("kind").suggests(List.of("records", "bets")))
                        .executes(ctx -> {
                            // Only the exact words records and bets are accepted; anything else
                            // shows the usage message.
                            String kind = ctx.get("kind");
                            if (!"records".equals(kind) && !"bets".equals(kind))
                                p.lang.send(ctx.player(), "alerts-usage");
                            else p.toggleAlerts(ctx.player(), kind);
                        }))
                .sub("reload", s -> s.permission("vystormpaddock.admin")
                        .executes(ctx -> p.reload(ctx.sender())))
                .build();
    }

    /**
     * Shows a command branch only while its master switch is on. Without a
     * plugin the branch is always visible.
     */
    static CommandSpec.Builder gate(CommandSpec.Builder sub, PaddockPlugin p, Feature feature) {
        // Visibility is evaluated on each check, so a switch change takes effect once the command
        // list is sent again.
        return p == null ? sub : sub.visibleWhen(() -> enabled(p, feature));
    }

    /**
     * The configured minimum and maximum stake as completions for the prefix,
     * with the minimum raised to the floor the checks use.
     */
    static List<String> betAmounts(double configMin, double configMax, String prefix) {
        // The minimum never falls below 0.01 and the maximum never below the minimum, matching the
        // limits bet() uses.
        double min = Math.max(0.01, configMin);
        double max = Math.max(min, configMax);
        List<String> out = new ArrayList<>();
        for (double value : new double[]{min, max}) {
            // whole numbers complete as whole numbers; fractions keep two decimal places
            String text = value == Math.rint(value) && Math.abs(value) < 1e12
                    ? Long.toString((long) value) : String.format(Locale.ROOT, "%.2f", value);
            // Equal min and max produce one entry; for prefix "1" with min 10 and max 1000 both
            // "10" and "1000" match.
            if (!out.contains(text) && text.startsWith(prefix == null ? "" : prefix)) out.add(text);
        }
        return out;
    }

    /** Completes the id of the player's open offer. */
    private static Arg<String> offerArg(PaddockPlugin p) {
        // Only the player's newest unexpired offer is suggested, since peek yields at most one
        // offer.
        return Arg.word("offer").optional().suggests((ctx, prefix) -> p.offers
                .peek(ctx.player().getUniqueId(), System.currentTimeMillis())
                .map(offer -> offer.id().toString())
                .filter(id -> id.startsWith(prefix)).stream().toList());
    }

    private static Arg<String> courseArg(PaddockPlugin p) {
        // Every course is suggested here, ready or not, because editing commands work on
        // unfinished courses.
        return Arg.word("course").suggests((ctx, prefix) -> p.courseNames(prefix, false));
    }

    /** Re-reads the config and reports a broken config or course file. */
    void reload(CommandSender sender) {
        // A broken config.yml is reported first; a broken races.yml is reported only when the
        // config read succeeded.
        load();
        if (configProblem != null) {
            lang.send(sender, "config-broken", "file", "config.yml", "problem", configProblem);
            return;
        }
        if (raceTracker.races().broken()) {
            lang.send(sender, "config-broken",
                    "file", "races.yml", "problem", raceTracker.races().problem());
            return;
        }
        lang.send(sender, "reloaded");
    }

    /** Animal names for tab completion. */
    List<String> stableNames(Player player, String prefix) {
        try {
            // An unreadable stable gives no suggestions instead of an error during typing.
            return Stable.completions(stable.list(player.getUniqueId()), prefix);
        } catch (IOException unreadable) {
            return List.of();
        }
    }

    /** Names and types the stable can be searched for. */
    List<String> stableSearch(Player player, String prefix) {
        try {
            // Each stored animal offers its name, its localised type label and its plain
            // lowercased type; duplicates collapse and matching ignores case.
            return stable.list(player.getUniqueId()).stream()
                    .flatMap(a -> java.util.stream.Stream.of(a.name(),
                            StableMenu.label(lang, player, a.type()),
                            a.type().toLowerCase(Locale.ROOT).replace('_', ' ')))
                    .distinct().filter(value -> value.regionMatches(true, 0, prefix, 0, prefix.length()))
                    .toList();
        } catch (IOException unreadable) { return List.of(); }
    }

    /** Course names for tab completion; {@code onlyReady} limits them to enterable courses. */
    List<String> courseNames(String prefix, boolean onlyReady) {
        return raceTracker.courseNames(prefix, onlyReady);
    }

    /** Boolean form of the stop keyword for callers that already read it. */
    void herd(Player player, boolean stop) {
        // The boolean is turned back into the argument array the string-based herd() expects.
        herd(player, stop ? new String[]{"herd", "stop"} : new String[]{"herd"});
    }

    /** A course of that name wins over the stop keyword. */
    void race(Player player, String course, boolean stopKeyword) {
        if (course == null) {
            raceTracker.race(player, new String[]{"race"});
            return;
        }
        // A course name that equals the localised stop keyword is raced rather than stopped, while
        // the literal word stop always stops.
        boolean stop = stopKeyword && (course.equalsIgnoreCase("stop")
                || raceTracker.courseNames(course, false).stream().noneMatch(course::equalsIgnoreCase));
        raceTracker.race(player, new String[]{"race", stop ? "stop" : course});
    }

    void course(Player player, String action, String course, String blocks) {
        // Course editing additionally needs the general use permission on top of the course
        // permission checked by the spec.
        if (!player.hasPermission("vystormpaddock.use")) { lang.send(player, "denied"); return; }
        raceTracker.course(player, blocks == null
                ? new String[]{"course", action, course} : new String[]{"course", action, course, blocks});
    }

    /**
     * Books exist only in memory; money is tracked separately in the Payments ledger.
     */
    private final RaceBets bets = new RaceBets();
    private Payments payments;
    /**
     * Guards retryPayments against running again while it is already working through entries.
     */
    private boolean paying;

    /**
     * Betting needs its switch and an available economy; placing a bet also checks the ledger
     * later.
     */
    boolean betsEnabled() { return on(Feature.BETTING) && getConfig().getBoolean(Feature.BETTING.path, true) && economy() != null; }

    /**
     * The house cut is kept between 0 and 0.5, so a configured 0.8 takes half of the pool at most.
     */
    private double houseCut() { return Math.clamp(getConfig().getDouble("betting.house-cut", 0.05), 0.0, 0.5); }

    /** The rider's best time on the course, -1 without one. */
    private static long best(Races.Course course, UUID rider) {
        // -1 marks a rider without a recorded time, which target() turns into the finish-only
        // text.
        Races.Time time = course.times().get(rider);
        return time == null ? -1L : time.millis();
    }

    private String target(Player viewer, long best) {
        // Without a best time the bet is on finishing; otherwise the formatted best time is the
        // target to beat.
        return best < 0 ? lang.plain(viewer, "bet.target-finish") : Races.time(best);
    }

    boolean canBet(Player player) {
        return player.hasPermission("vystormpaddock.bet") && on(Feature.RACES) && betsEnabled();
    }

    /** Riders with a book the player may currently bet on. */
    List<String> eligibleRiders(Player player, String prefix) {
        return eligibleBooks(player).stream().map(book -> book.riderName)
                .filter(name -> name.regionMatches(true, 0, prefix, 0, prefix.length())).toList();
    }

    private List<RaceBets.Book> eligibleBooks(Player player) {
        if (!canBet(player)) return List.of();
        // The per-book bet limit is kept between 1 and 200 and passed to availability, which must
        // answer "ok".
        int limit = Math.clamp(getConfig().getInt("betting.max-bets", 20), 1, 200);
        return bets.books().stream()
                .filter(book -> bets.availability(book.rider, player.getUniqueId(), limit).equals("ok"))
                // only riders the player can see
                .filter(book -> {
                    Player rider = Bukkit.getPlayer(book.rider);
                    return rider != null && player.canSee(rider);
                }).sorted(java.util.Comparator.comparing(book -> book.riderName, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /** The rider first, then the side, then the amount. */
    void openBets(Player player) {
        List<ChoiceMenu.Choice> choices = new ArrayList<>();
        // The rider list, side menu and stake menu open in turn, each choice opening the next
        // step.
        for (RaceBets.Book book : eligibleBooks(player))
            choices.add(new ChoiceMenu.Choice(Material.PLAYER_HEAD,
                    book.riderName + " (" + book.course + ")", () -> chooseSide(player, book)));
        if (choices.isEmpty()) {
            lang.send(player, "bet.none-open");
            return;
        }
        ChoiceMenu.open(this, player, lang.plain(player, "bet-menu"), choices, 0);
    }

    private void chooseSide(Player player, RaceBets.Book book) {
        List<ChoiceMenu.Choice> sides = new ArrayList<>();
        // The internal words beat and miss are passed on, which bet() accepts whatever the
        // player's language.
        for (String side : List.of("beat", "miss")) {
            String label = lang.plain(player, "bet.side-" + side);
            sides.add(new ChoiceMenu.Choice(Material.GOLD_INGOT, label,
                    () -> chooseStake(player, book, side, label)));
        }
        ChoiceMenu.open(this, player, book.riderName, sides, 0);
    }

    private void chooseStake(Player player, RaceBets.Book book, String side, String label) {
        List<String> amounts = betAmounts(getConfig().getDouble("betting.min", 10.0),
                getConfig().getDouble("betting.max", 1000.0), "");
        // Every stake goes through a confirmation; after confirming, the book must still be the
        // same object, so a reopened book for the same rider is refused.
        java.util.function.Consumer<String> confirmStake = amountValue -> confirm(player,
                // the confirmation repeats the choice; the book is checked again afterwards
                lang.plain(player, "bet-check",
                        "amount", amountValue, "rider", book.riderName, "side", label),
                () -> {
                    if (canBet(player) && bets.book(book.rider) == book) {
                        bet(player, book.riderName, side, amountValue);
                    } else lang.send(player, "selection-changed");
                });
        List<ChoiceMenu.Choice> choices = new ArrayList<>();
        for (String amount : amounts)
            choices.add(new ChoiceMenu.Choice(Material.GOLD_NUGGET, amount,
                    () -> confirmStake.accept(amount)));
        // A custom amount is offered only when minimum and maximum differ, so there is a range to
        // type into.
        if (amounts.size() > 1)
            choices.add(new ChoiceMenu.Choice(Material.NAME_TAG, lang.plain(player, "stake-menu"), () -> {
                try {
                    // The dialog starts with the minimum stake; without dialogs the usage hint is
                    // shown and the stake menu opens again.
                    core.dialogs().prompt(host, player,
                            lang.ref("stake-menu"), lang.ref("stake-menu"),
                            amounts.getFirst(), confirmStake, () -> {},
                            OfflinePlayer::isOnline);
                } catch (RuntimeException | LinkageError unavailable) {
                    lang.send(player, "bet.usage");
                    chooseStake(player, book, side, label);
                }
            }));
        ChoiceMenu.open(this, player, lang.plain(player, "stake-menu"), choices, 0);
    }

    /** Opens betting on a rider and announces it to players nearby. */
    void betsOpened(Player rider, Races.Course course) {
        if (!betsEnabled()) return;
        RaceBets.Book previous = bets.book(rider.getUniqueId());
        // A waiting book for a different course is refunded before the new book opens, so stakes
        // never move to another course.
        if (previous != null && !previous.course.equals(course.name())) refundRace(rider.getUniqueId());
        bets.open(rider.getUniqueId(), rider.getName(), course.name());
        // The radius is kept between 4 and 512 blocks and compared squared, avoiding a square root
        // per player.
        double radius = Math.clamp(getConfig().getDouble("betting.announce-radius", 48.0), 4.0, 512.0);
        long best = best(course, rider.getUniqueId());
        // Only players in the rider's world with the bet permission, not muting bet alerts, and
        // within the radius are told.
        for (Player other : rider.getWorld().getPlayers())
            if (!other.equals(rider) && !muted(other, "bets")
                    && other.hasPermission("vystormpaddock.bet")
                    && other.getLocation().distanceSquared(rider.getLocation()) <= radius * radius)
                core.compat().platform().sendMessage(other, lang.component(other, "bet.open",
                        "rider", rider.getName(), "course", course.name(), "target",
                        target(other, best)));
    }

    /** Whether a player turned a chat category off for themselves. */
    static boolean muted(Player player, String kind) {
        // The mute flag is the presence of a byte under a per-kind key on the player, so it
        // persists with the player's data.
        return player.getPersistentDataContainer().has(
                new org.bukkit.NamespacedKey("vystormpaddock", "mute_" + kind),
                PersistentDataType.BYTE);
    }

    /** Toggles a chat category, with a confirmation either way. */
    private void toggleAlerts(Player player, String kind) {
        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey("vystormpaddock", "mute_" + kind);
        if (muted(player, kind))
            player.getPersistentDataContainer().remove(key);
        else player.getPersistentDataContainer().set(
                key, PersistentDataType.BYTE, (byte) 1);
        // The state is read after the change: a check mark means alerts are now on, a cross means
        // muted.
        lang.send(player, "alerts-setting",
                "state", muted(player, kind) ? "✗" : "✓");
    }

    /** The race started: no more bets on this book. */
    void betsLocked(Player rider, Races.Course course) {
        RaceBets.Book waiting = bets.book(rider.getUniqueId());
        // A waiting book for a different course is refunded instead of locked, since its bets were
        // made on another race.
        if (waiting != null && !waiting.course.equals(course.name())) { refundRace(rider.getUniqueId()); return; }
        // Locking stores the rider's current best time as the target; null means no open book to
        // lock.
        RaceBets.Book book = bets.lock(rider.getUniqueId(), best(course, rider.getUniqueId()));
        if (book == null) return;

        VaultInterface economy = economy();
        // The pool is formatted by the economy when one exists, otherwise printed as a plain
        // number.
        String pool = economy == null ? String.valueOf(book.pool()) : economy.format(book.pool());
        lang.send(rider, "bet.closed-rider", "count", book.bets.size(), "pool", pool);
        for (RaceBets.Bet bet : book.bets) {
            Player p = Bukkit.getPlayer(bet.bettor());
            if (p != null) lang.send(p, "bet.closed", "rider", book.riderName, "pool", pool);
        }
    }

    /** Pays out a finished race. */
    void betsSettled(UUID rider, long millis) {
        // The book is removed before payout, so a second result for the same rider finds nothing.
        RaceBets.Book book = bets.remove(rider);
        if (book == null) return;
        // a book that was never locked is refunded
        if (!book.locked) { refund(book, "bet.refund"); return; }
        RaceBets.Side winner = RaceBets.outcome(book.target, millis);
        // The outcome compares the run time with the locked target, and the payouts split the pool
        // after the house cut.
        Map<UUID, Double> pay = RaceBets.payouts(book.bets, winner, houseCut());
        logBets(book, millis, winner, pay);
        // A one-sided book uses the returned receipt instead of the won receipt.
        settle(book, pay, book.oneSided() ? "bet.returned" : "bet.won");
    }

    /**
     * Appends the settled bets to bet-log.csv and reports winning bets that
     * look suspicious to the console and online admins.
     */
    private void logBets(RaceBets.Book book, long millis, RaceBets.Side winner,
            Map<UUID, Double> pay) {
        // The log follows the BET_LOG setting with true as the default.
        if (!getConfig().getBoolean(Feature.BET_LOG.path, true)) return;
        long now = System.currentTimeMillis();
        StringBuilder lines = new StringBuilder();
        List<String> alerts = new ArrayList<>();
        for (RaceBets.Bet bet : book.bets) {
            boolean party;
            try {
                // Whether bettor and rider share a party feeds the suspicion check; a core without
                // parties counts as no party.
                party = core.parties().sameParty(book.rider, bet.bettor());
            } catch (RuntimeException none) { party = false; }
            double payout = pay.getOrDefault(bet.bettor(), 0.0);
            // Only bets paying more than their stake are checked for suspicion; others get an
            // empty flag.
            String flag = payout > bet.amount()
                    ? RaceBets.suspicion(bet, winner, millis, party) : "";
            lines.append(RaceBets.logLine(now, book, millis, winner, bet, payout, flag))
                    .append(System.lineSeparator());
            // For example a flagged bet of 10.00 paying 25.00 reads "name (flag): 10.00 → 25.00
            // (+15.00)".
            if (!flag.isEmpty()) alerts.add(String.format(Locale.ROOT,
                    "%s (%s): %.2f → %.2f (+%.2f)", bet.name(), flag,
                    bet.amount(), payout, payout - bet.amount()));
        }
        if (!alerts.isEmpty()) {
            String details = String.join(", ", alerts);
            getLogger().warning("Race bet review " + book.course + " / " + book.riderName + ": " + details);
            for (Player admin : Bukkit.getOnlinePlayers())
                if (admin.hasPermission("vystormpaddock.admin"))
                    lang.send(admin, "bet-review",
                            "course", book.course, "rider", book.riderName,
                            "details", details);
        }
        try {
            java.nio.file.Path file = getDataFolder().toPath().resolve("data").resolve("bet-log.csv");
            java.nio.file.Files.createDirectories(file.getParent());
            // The CSV header is written only when the file does not exist yet.
            if (!java.nio.file.Files.exists(file)) lines.insert(0,
                    "time,course,rider,target_ms,run_ms,winner,bettor,side,amount,payout,flag"
                            + System.lineSeparator());
            // The lines are appended, so earlier logs stay; a write failure is logged and
            // settlement goes on.
            java.nio.file.Files.writeString(file, lines, java.nio.charset.StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException failure) {
            getLogger().warning("bet-log.csv not written: " + failure.getMessage());
        }
    }

    /** The race ended without a result; a book still open gets its money back. */
    void betsCancelled(UUID rider) {
        RaceBets.Book book = bets.book(rider);
        // Only an unlocked book is refunded here; a locked book keeps its stakes.
        if (book != null && !book.locked) refund(bets.remove(rider), "bet.refund");
    }

    /** Tells the rider the race was cancelled. */
    void notifyRaceEnd(UUID id, String course) {
        Player rider = Bukkit.getPlayer(id);
        if (rider != null) lang.send(rider, "race-cancelled", "course", course);
    }

    void refundRace(UUID rider) { refund(bets.remove(rider), "bet.returned"); }

    void refundBoundary(UUID rider) { refund(bets.remove(rider), "boundary-refund"); }

    void betsRefundAll() {
        for (RaceBets.Book book : bets.books()) refund(bets.remove(book.rider), "bet.returned");
    }

    /**
     * A null book, for example a rider with no bets, is ignored.
     */
    private void refund(RaceBets.Book book, String key) {
        if (book != null) settle(book, RaceBets.refunds(book.bets), key);
    }

    /** Stops payments after a ledger failure. */
    private void paymentError(IOException failure) {
        // Dropping the ledger pauses every bet and paid trade, which then answer with failed until
        // a restart.
        payments = null;
        getLogger().log(Level.SEVERE,
                "Payments paused. Check payments.yml and Vault history before restarting.", failure);
    }

    /** Persists payouts in the ledger before touching the economy. */
    private void settle(RaceBets.Book book, Map<UUID, Double> amounts, String receipt) {
        // Without a ledger or without bets nothing is settled.
        if (payments == null || book.bets.isEmpty()) return;
        try {
            // The amounts go into the ledger first; retryPayments then deposits them, so a crash
            // before the deposit leaves them recorded.
            payments.settle(book.rider, book.course, amounts, receipt);
            retryPayments(false);
        } catch (IOException failure) { paymentError(failure); }
    }

    /** Finishes queued payouts and refunds after errors or restarts. */
    void retryPayments(boolean remind) {
        // Returns at once when already running, when there is no ledger, or when nothing is
        // queued.
        if (paying || payments == null || payments.entries().isEmpty()) return;
        paying = true;
        try {
            // The snapshot binds one economy provider, so entries are paid only through the
            // provider they were recorded with.
            VaultInterface vault = economy(), bound = vault == null ? null : vault.economySnapshot();
            for (Map.Entry<UUID, Payments.Entry> item : payments.entries().entrySet()) {
                UUID ref = item.getKey();
                Payments.Entry row = item.getValue();
                // HELD entries are stakes withdrawn for open bets; they wait for settlement and
                // are not paid out here.
                if (row.state() == Payments.State.HELD) continue;
                // Entries under review, with no economy or recorded for another provider are
                // skipped, with a warning only when remind is set.
                if (row.state() == Payments.State.REVIEW || bound == null || !row.provider().equals(bound.economyName())) {
                    if (remind) getLogger().warning("Unresolved payment " + ref + " for "
                            + row.player() + " (" + row.amount() + ", " + row.provider()
                            + ", " + row.operation() + ")");
                    continue;
                }
                if(row.state() != Payments.State.CREDITED){
                    // the review mark is written before the deposit, so a crash in
                    // between leaves the entry for review instead of paying twice
                    payments.review(ref, "credit " + row.receipt());
                    // A zero amount skips the deposit but is still marked credited, so its receipt
                    // is still sent.
                    if (row.amount() > 0 && !bound.deposit(Bukkit.getOfflinePlayer(row.player()), row.amount()).successful()) {
                        // A refused deposit sets the entry back to DUE, so a later run tries
                        // again.
                        payments.state(ref, Payments.State.DUE);
                        if (remind) getLogger().warning("Vault refused payment " + ref + " for " + row.player());
                        continue;
                    }
                    payments.state(ref, Payments.State.CREDITED);
                }
                // The receipt goes to the chat of an online player or to the inbox of an offline
                // one; the course stands in for the rider name when it is unknown.
                Player player = Bukkit.getPlayer(row.player());
                String rider = Bukkit.getOfflinePlayer(row.rider()).getName();
                Object[] values = {"rider", rider == null ? row.course() : rider,
                        "amount", bound.format(row.amount()), "stake", bound.format(row.stake()),
                        "course", row.course()};
                if (player == null) core.message().inbox().send(host, row.player(), row.receipt(), values);
                else lang.send(player, row.receipt(), values);
                // The entry leaves the ledger only after crediting and the receipt.
                payments.remove(ref);
            }
        } catch (IOException failure) { paymentError(failure); }
        catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "Payment processing interrupted. Check the retained references.", failure);
        } finally { paying = false; }
    }

    /**
     * Places a parimutuel bet; without a rider, lists the open books.
     */
    void bet(Player player, String riderName, String sideText, String amountText) {
        // The feature-off message covers both the switch and the config setting.
        if (!on(Feature.BETTING) || !getConfig().getBoolean(Feature.BETTING.path, true)) {
            lang.send(player, "feature-off");
            return;
        }
        if (needs(player, Feature.RACES)) return;
        // The area flag is checked only when placing a bet; listing books works anywhere.
        if (riderName != null && !flags().allowedOrTell(PaddockFlags.Key.RACE_BETTING, player, player.getLocation()))
            return;
        VaultInterface economy = economy();
        if (economy == null) { lang.send(player, "bet.no-economy"); return; }
        double cut = houseCut();

        if (riderName == null) {
            // only books not yet locked take bets
            List<RaceBets.Book> open = bets.books().stream().filter(candidate -> !candidate.locked).toList();
            // Rows show the pool and the odds for both sides after the house cut, each to two
            // decimals; one-sided books first get the refundable hint.
            if (open.isEmpty()) { lang.send(player, "bet.none-open"); return; }
            for (RaceBets.Book b : open) {
                if (b.oneSided()) lang.send(player, "pool-refundable");
                lang.send(player, "bet.row", "rider", b.riderName,
                        "course", b.course, "pool", economy.format(b.pool()),
                        "beat", String.format(Locale.ROOT, "%.2f", b.odds(RaceBets.Side.BEAT, cut)),
                        "miss", String.format(Locale.ROOT, "%.2f", b.odds(RaceBets.Side.MISS, cut)));
            }
            return;
        }
        // The rider must be online under exactly this name.
        Player rider = Bukkit.getPlayerExact(riderName);
        RaceBets.Side side;
        if (sideText == null) side = null;
        else switch (sideText.toLowerCase(Locale.ROOT)) {
            case "beat", "win", "schlagen", "sieg" -> side = RaceBets.Side.BEAT;
            case "miss", "lose", "verfehlen", "niederlage" -> side = RaceBets.Side.MISS;
            // the words in the player's language are accepted too
            default -> side = sideText.equalsIgnoreCase(lang.plain(player, "bet.word-beat"))
                    ? RaceBets.Side.BEAT : sideText.equalsIgnoreCase(lang.plain(player, "bet.word-miss"))
                    ? RaceBets.Side.MISS : null;
        }
        double amount;
        // A comma is read as a decimal point, so "2,5" bets 2.5; any unreadable amount becomes NaN
        // and shows the usage.
        try { amount = amountText == null ? Double.NaN
                : Double.parseDouble(amountText.replace(',', '.')); }
        catch (NumberFormatException bad) { amount = Double.NaN; }
        if (rider == null || side == null || Double.isNaN(amount)) {
            lang.send(player, "bet.usage");
            return;
        }
        // The same floor and limits as betAmounts; the book check returns "ok" or an error code.
        double min = Math.max(0.01, getConfig().getDouble("betting.min", 10.0));
        double max = Math.max(min, getConfig().getDouble("betting.max", 1000.0));
        String code = bets.check(rider.getUniqueId(), player.getUniqueId(), amount, min, max,
                Math.clamp(getConfig().getInt("betting.max-bets", 20), 1, 200));
        if (!code.equals("ok")) {
            // The error code picks the message key, for example "bet.error-" plus the code.
            lang.send(player, "bet.error-" + code,
                    "rider", rider.getName(), "min", economy.format(min), "max", economy.format(max));
            return;
        }

        // the payment is recorded before touching Vault and marked held after
        // the withdrawal, so a restart does not refund money that never left
        if (payments == null) { lang.send(player, "failed"); return; }
        // The snapshot binds the provider for this bet, and its name is stored in the ledger
        // entry.
        VaultInterface bound = economy.economySnapshot();
        if (!bound.has(player, amount)) {
            lang.send(player, "bet.error-money");
            return;
        }
        try {
            // The entry is prepared before the withdrawal; a refused withdrawal removes it again
            // and reports lack of money.
            UUID ref = payments.prepare(player.getUniqueId(), rider.getUniqueId(),
                    bets.book(rider.getUniqueId()).course, amount, bound.economyName());
            if (!bound.withdraw(player, amount).successful()) {
                payments.remove(ref);
                lang.send(player, "bet.error-money");
                return;
            }
            // Marked held only after the money left, matching the state retryPayments skips.
            payments.held(ref);
        } catch (IOException failure) { paymentError(failure); lang.send(player, "failed"); return; }
        // The bet enters the in-memory book only after the stake is held in the ledger.
        bets.place(rider.getUniqueId(), new RaceBets.Bet(
                player.getUniqueId(), player.getName(), side, amount));
        RaceBets.Book book = bets.book(rider.getUniqueId());
        // A one-sided book triggers the refundable hint, since such a pool is returned if nobody
        // bets on the other side.
        if (book.oneSided()) lang.send(player, "pool-refundable");
        lang.send(player, "bet.placed", "amount", economy.format(amount),
                "rider", rider.getName(),
                "side", lang.plain(player, side == RaceBets.Side.BEAT ? "bet.side-beat" : "bet.side-miss"),
                "odds", String.format(Locale.ROOT, "%.2f", book.odds(side, cut)));
    }

    // ============================================================ trade

    private final TradeOffers offers = new TradeOffers();

    /**
     * Trade needs both its switch and the config setting, which defaults to true.
     */
    boolean tradeEnabled() { return on(Feature.TRADE) && getConfig().getBoolean(Feature.TRADE.path, true); }

    /** Whether an economy is available. */
    boolean hasEconomy() { return economy() != null; }

    /** The Vault economy, or null when none is available. */
    private VaultInterface economy() {
        // Any failure to reach Vault through the core counts as no economy.
        try {
            VaultInterface vault = core.vault();
            return vault != null && vault.isEconomyAvailable() ? vault : null;
        } catch (RuntimeException | LinkageError none) { return null; }
    }

    /**
     * Offers the targeted animal to an online player, for free or for a price.
     */
    void offer(Player seller, String buyerName, String priceText) {
        if (!tradeEnabled()) { lang.send(seller, "feature-off"); return; }
        // ownTarget lets bypass holders through, so the next check insists on the real owner.
        AbstractHorse horse = ownTarget(seller);
        if (horse == null) return;
        // only the owner sells, not an admin with bypass
        if (!seller.getUniqueId().equals(claims.owner(horse))) {
            lang.send(seller, "trade.not-owner");
            return;
        }
        Player buyer = buyerName == null ? null : Bukkit.getPlayerExact(buyerName);
        // hidden players count as offline
        if (buyer == null || !seller.canSee(buyer)) {
            lang.send(seller, "trade.buyer-offline", "player", buyerName == null ? "?" : buyerName);
            return;
        }
        if (Claims.pet(horse)) { lang.send(seller, "pet-managed"); return; }
        if (!buyer.hasPermission("vystormpaddock.trade")) {
            lang.send(seller, "trade-permission", "player", buyer.getName());
            return;
        }
        if (buyer.equals(seller)) { lang.send(seller, "trade.self"); return; }
        if (!buyer.hasPermission("vystormpaddock.use")) {
            lang.send(seller, "trade.buyer-no-permission", "player", buyer.getName());
            return;
        }
        // A price that cannot be read is refused; a price above zero additionally needs an
        // economy.
        Double price = TradeOffers.price(priceText);
        if (price == null) { lang.send(seller, "trade.bad-price"); return; }
        VaultInterface economy = economy();
        if (price > 0 && economy == null) { lang.send(seller, "trade.no-economy"); return; }

        // The offer lifetime is kept between 15 and 3600 seconds: 120 gives an expiry 120000 ms
        // from now.
        int seconds = Math.clamp(getConfig().getInt("trade.offer-seconds", 120), 15, 3600);
        TradeOffers.Offer offer = new TradeOffers.Offer(seller.getUniqueId(), seller.getName(),
                buyer.getUniqueId(), horse.getUniqueId(), name(horse), price,
                System.currentTimeMillis() + seconds * 1000L);
        offers.put(offer);

        // The price shown to the buyer is formatted with the economy, or free in the buyer's
        // language.
        String shown = price > 0 ? economy.format(price) : lang.plain(buyer, "trade.free");
        lang.send(seller, "trade.offered", "name", name(seller, horse), "player", buyer.getName(),
                "price", price > 0 ? economy.format(price) : lang.plain(seller, "trade.free"));
        // The buyer's message carries accept and decline buttons that run the commands with this
        // offer's id.
        core.compat().platform().sendMessage(buyer, lang.component(buyer, "trade.incoming",
                "player", seller.getName(), "name", name(buyer, horse),
                "type", StableMenu.label(lang, buyer, horse.getType().name()), "price", shown,
                "seconds", seconds)
                .append(Component.space())
                .append(lang.component(buyer, "trade.accept-button")
                        .clickEvent(ClickEvent
                                .runCommand("/paddock accept " + offer.id())))
                .append(Component.space())
                .append(lang.component(buyer, "trade.decline-button")
                        .clickEvent(ClickEvent
                                .runCommand("/paddock decline " + offer.id()))));
    }

    /** Takes the newest open offer; the animal changes owner only after payment. */
    void accept(Player buyer) { accept(buyer, null); }

    /** Accepts exactly the offer with this id, or the newest one without an id. */
    void accept(Player buyer, String id) {
        if (!tradeEnabled()) { lang.send(buyer, "feature-off"); return; }
        if (!buyer.hasPermission("vystormpaddock.use") || !buyer.hasPermission("vystormpaddock.trade")) {
            lang.send(buyer, "denied");
            return;
        }
        long now = System.currentTimeMillis();
        // Only the newest open offer is looked at; a given id must match it, otherwise the offer
        // is stale.
        java.util.Optional<TradeOffers.Offer> open = offers.peek(buyer.getUniqueId(), now)
                .filter(o -> id == null || o.id().toString().equals(id));
        if (open.isEmpty()) { lang.send(buyer, id == null ? "trade.none" : "offer-stale"); return; }
        TradeOffers.Offer offer = open.get();

        // The offer is dropped when the animal is gone, no longer valid, or no longer owned by the
        // seller.
        Entity entity = Bukkit.getEntity(offer.animal());
        if (!(entity instanceof AbstractHorse horse) || !horse.isValid()
                || !offer.seller().equals(claims.owner(horse))) {
            offers.take(buyer.getUniqueId(), now, id);
            lang.send(buyer, "trade.gone", "name", offer.animalName());
            return;
        }
        if (Claims.pet(horse)) {
            offers.take(buyer.getUniqueId(), now, id);
            lang.send(buyer, "pet-managed");
            return;
        }
        // Set only for a paid sale, so the ledger entry can be removed after the owner change.
        UUID paidSale = null;
        if (offer.price() > 0) {
            VaultInterface economy = economy();
            if (economy == null) { lang.send(buyer, "trade.no-economy"); return; }
            VaultInterface bound = economy.economySnapshot();
            if (!bound.has(buyer, offer.price())) {
                lang.send(buyer, "trade.too-poor", "price", bound.format(offer.price()));
                return;
            }
            if (payments == null) { lang.send(buyer, "failed"); return; }
            try {
                UUID ref = payments.prepare(buyer.getUniqueId(), offer.seller(),
                        offer.animalName(), offer.price(), bound.economyName());
                // Taking the offer before the withdrawal makes sure two accepts cannot both pay; a
                // failed take removes the fresh ledger entry.
                if (offers.take(buyer.getUniqueId(), System.currentTimeMillis(), offer.id().toString()).isEmpty()) {
                    payments.remove(ref);
                    lang.send(buyer, "offer-stale");
                    return;
                }
                // A failed withdrawal puts the offer back so the buyer can try again.
                if (!bound.withdraw(buyer, offer.price()).successful()) {
                    offers.restore(offer);
                    payments.remove(ref);
                    lang.send(buyer, "trade.payment-failed");
                    return;
                }
                // The entry is marked for review before paying the seller, so an interruption
                // leaves it for manual checking.
                payments.review(ref, "pay seller for " + offer.animal());
                if (!bound.deposit(Bukkit.getOfflinePlayer(offer.seller()), offer.price()).successful()) {
                    // When paying the seller fails, the buyer is refunded; if that fails too, the
                    // entry stays as a pending refund with its id.
                    payments.tradeRefund(ref); payments.review(ref, "refund buyer for " + offer.animal());
                    if (!bound.deposit(buyer, offer.price()).successful()) {
                        payments.tradeRefund(ref);
                        lang.send(buyer, "payment-pending", "id", ref.toString());
                        getLogger().severe("Animal sale refund pending: " + ref);
                    } else { offers.restore(offer); payments.remove(ref); lang.send(buyer, "trade.payment-failed"); }
                    return;
                }
                paidSale = ref;
            } catch (IOException failure) { paymentError(failure); lang.send(buyer, "failed"); return; }
        }
        // The tamer and the claim are both set to the buyer, then the herd books of both owners
        // are updated.
        horse.setOwner(buyer);
        claims.claim(horse, buyer);
        if (paidSale != null) {
            // The ledger entry goes only after the owner change; a removal error pauses payments
            // but keeps the sale.
            try { payments.remove(paidSale); } catch (IOException failure) { paymentError(failure); }
        }
        herdBook.forget(offer.seller(), horse.getUniqueId());
        herdBook.seen(horse); // the new owner finds the animal in their own herd book
        // For a free offer this is where the offer is consumed; a paid offer was taken before the
        // withdrawal.
        offers.take(buyer.getUniqueId(), now, offer.id().toString());
        invalidateOffers(horse.getUniqueId()); // other buyers are told the animal is gone
        String price = offer.price() > 0 && economy() != null
                ? economy().format(offer.price()) : lang.plain(buyer, "trade.free");
        lang.send(buyer, "trade.bought", "name", offer.animalName(), "player", offer.sellerName(), "price", price);
        Location spot = horse.getLocation();
        // The buyer gets the animal's location with a click that starts herd tracking for it.
        core.compat().platform().sendMessage(buyer,
                lang.component(buyer, "trade-location",
                        "world", spot.getWorld().getName(), "place", coords(spot))
                        .clickEvent(ClickEvent
                                .runCommand("/paddock herd track " + horse.getUniqueId())));
        Player seller = Bukkit.getPlayer(offer.seller());
        if (seller != null) lang.send(seller, "trade.sold", "name", offer.animalName(), "player", buyer.getName(), "price", price);
        else core.message().inbox().send(host, offer.seller(), "trade.sold-inbox", "name", offer.animalName(), "player", buyer.getName(), "price", price);
    }

    /** Cancels every offer for an animal whose state just changed. */
    private void invalidateOffers(UUID animal) {
        // Every offer for the animal is removed; buyers of unexpired offers who are online are
        // told it is gone.
        for (TradeOffers.Offer offer : offers.forgetAnimal(animal)) {
            if (offer.until() < System.currentTimeMillis()) continue; // expired offers stay silent
            Player buyer = Bukkit.getPlayer(offer.buyer());
            if (buyer != null) lang.send(buyer, "trade.gone", "name", offer.animalName());
        }
    }

    void decline(Player buyer) { decline(buyer, null); }

    void decline(Player buyer, String id) {
        if (!tradeEnabled()) { lang.send(buyer, "feature-off"); return; }
        // Declining takes the offer at once, so it cannot be accepted afterwards.
        java.util.Optional<TradeOffers.Offer> open =
                offers.take(buyer.getUniqueId(), System.currentTimeMillis(), id);
        if (open.isEmpty()) { lang.send(buyer, id == null ? "trade.none" : "offer-stale"); return; }
        lang.send(buyer, "trade.declined", "name", open.get().animalName());
        Player seller = Bukkit.getPlayer(open.get().seller());
        if (seller != null) lang.send(seller, "trade.declined-seller", "name", open.get().animalName(), "player", buyer.getName());
    }

    @EventHandler
    public void forgetOffers(PlayerQuitEvent event) {
        // Offers involving a player are dropped when that player leaves.
        offers.forget(event.getPlayer().getUniqueId());
    }

    // ---------- ownership, trusted riders and stable ----------

    /**
     * The horse the player rides, else the one they look at within reach.
     */
    AbstractHorse target(Player player) {
        // riding counts as looking at the mount
        if (player.getVehicle() instanceof AbstractHorse riding) return riding;
        // The reach is rounded up for the block-based target lookup.
        Entity looked = core.compat().gameplay().getTargetEntity(player, (int) Math.ceil(reach));
        return looked instanceof AbstractHorse horse ? horse : null;
    }

    /** Slots granted by permissions {@code vystormpaddock.slots.<n>}, else the default. */
    int slots(Player player) {
        // Only granted permissions with the slot prefix are collected; Stable.slots turns them
        // into a count, with the default otherwise.
        List<String> granted = new ArrayList<>();
        for (PermissionAttachmentInfo info : player.getEffectivePermissions())
            if (info.getValue() && info.getPermission().startsWith("vystormpaddock.slots."))
                granted.add(info.getPermission());
        return Stable.slots(granted, defaultSlots);
    }

    private String stats(Player player, AbstractHorse horse) {
        // Health values are halved to hearts; speed and jump use the display conversions.
        return String.format(Locale.ROOT, lang.plain(player, "mount-stats"),
                horse.getHealth() / 2.0,
                attribute(horse, core.compat().server()
                        .attribute("MAX_HEALTH", "GENERIC_MAX_HEALTH")) / 2.0,
                blocksPerSecond(attribute(horse, core.compat().server()
                        .attribute("MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED"))),
                jumpHeight(attribute(horse, core.compat().server()
                        .attribute("JUMP_STRENGTH", "GENERIC_JUMP_STRENGTH"))));
    }

    /** Whether VystormPets is running and handles this kind of animal. */
    private boolean petsHandle(Entity entity) {
        // True only when the type is one the pets plugin handles and that plugin is enabled.
        return Claims.petsType(entity)
                && Bukkit.getPluginManager().isPluginEnabled("VystormPets");
    }

    /** Speed, jump strength and health scaled into a rating from 0 to 100. */
    static int rating(double speed, double jump, double health) {
        // Each stat is scaled into 0 to 1 over its range and averaged: speed 0.225, jump 0.7 and
        // health 22.5 each give 0.5, so the rating is 50.
        double s = Math.clamp((speed - 0.1125) / (0.3375 - 0.1125), 0, 1);
        double j = Math.clamp((jump - 0.4) / (1.0 - 0.4), 0, 1);
        double h = Math.clamp((health - 15) / (30 - 15), 0, 1);
        return (int) Math.round((s + j + h) / 3 * 100);
    }

    /** The targeted animal if the player owns it or may bypass ownership; otherwise says why not. */
    private AbstractHorse ownTarget(Player player) {
        // The order of checks sets the message: no target, not claimed, then not yours unless the
        // bypass permission applies.
        AbstractHorse horse = target(player);
        if (horse == null) { lang.send(player, "no-target"); return null; }
        UUID owner = claims.owner(horse);
        if (owner == null) { lang.send(player, "not-claimed"); return null; }
        if (!owner.equals(player.getUniqueId()) && !player.hasPermission("vystormpaddock.bypass")) {
            lang.send(player, "not-yours", "owner", claims.ownerName(horse));
            return null;
        }
        return horse;
    }

    void claim(Player player) {
        if (off(player, Feature.CLAIMS)) return;
        AbstractHorse horse = target(player);
        if (horse == null) { lang.send(player, "no-target"); return; }
        if (Claims.pet(horse)) { lang.send(player, "pet-managed"); return; }
        if (claims.claimed(horse)) {
            // A claimed animal is never claimed again; the owner hears it is already theirs,
            // anyone else whose it is.
            if (claims.owner(horse).equals(player.getUniqueId())) lang.send(player, "already-yours");
            else lang.send(player, "not-yours", "owner", claims.ownerName(horse));
            return;
        }
        // only tamed animals without another tamer can be claimed
        if (!horse.isTamed() || core.compat().platform().getOwnerUniqueId(horse) != null
                && !core.compat().platform().getOwnerUniqueId(horse).equals(player.getUniqueId())) {
            lang.send(player, "tame-first");
            return;
        }
        claims.claim(horse, player);
        lang.send(player, "claimed", "name", name(player, horse));
        herdBook.seen(horse);
    }

    /** Releases the targeted animal after confirmation, if it is still the same one. */
    void release(Player player) {
        if (off(player, Feature.CLAIMS)) return;
        AbstractHorse horse = ownTarget(player);
        if (horse == null) return;
        // The owner is fixed now; the confirmation checks again that the target, its id and its
        // owner are unchanged.
        UUID owner = claims.owner(horse);
        confirm(player, lang.plain(player, "release-check", "name", name(player, horse)), () -> {
            // Switch and permission are checked again because they may change while the dialog is
            // open.
            if (off(player, Feature.CLAIMS) || !player.hasPermission("vystormpaddock.use")) return;
            AbstractHorse current = ownTarget(player);
            if (current == null || !horse.getUniqueId().equals(current.getUniqueId())
                    || !owner.equals(claims.owner(current))) {
                lang.send(player, "selection-changed");
                return;
            }
            // Offers and the herd book entry are cleared before the claim is released.
            invalidateOffers(current.getUniqueId());
            herdBook.forget(owner, current.getUniqueId());
            claims.release(current);
            lang.send(player, "released", "name", name(player, current));
        });
    }

    /** Asks in a dialog, or in a chest menu when dialogs are unavailable. */
    void confirm(Player player, String message, Runnable apply) {
        try {
            // Without dialogs a two-choice chest menu opens: confirm runs apply, the barrier only
            // closes it.
            core.dialogs().confirm(host, player, lang.ref("confirm-title"), message, apply, () -> {},
                    OfflinePlayer::isOnline);
        } catch (RuntimeException | LinkageError unavailable) {
            ChoiceMenu.open(this, player, lang.plain(player, "confirm-title"), List.of(
                    new ChoiceMenu.Choice(Material.LIME_DYE, message, apply),
                    new ChoiceMenu.Choice(Material.BARRIER, lang.plain(player, "riders-close-item"),
                            player::closeInventory)), 0);
        }
    }

    /** Removes a player's access to all of the owner's animals after confirmation. */
    void revokeHerd(Player owner, String name) {
        if (off(owner, Feature.TRUST)) return;
        // Only players the server has cached are found, so unknown names get a message instead of
        // a lookup.
        OfflinePlayer other = core.compat().platform().getOfflinePlayerIfCached(name);
        if (other == null) { lang.send(owner, "unknown-player", "player", name); return; }
        confirm(owner, lang.plain(owner, "revoke-herd", "player", name), () -> {
            if (!owner.hasPermission("vystormpaddock.use") || off(owner, Feature.TRUST)) return;
            try {
                // Revocation covers every animal of the owner and may fail with an IOException,
                // which is logged and reported as failed.
                claims.revokeAll(owner.getUniqueId(), other.getUniqueId());
                lang.send(owner, "untrusted", "player", name, "name", lang.plain(owner, "vmenu-herd"));
            } catch (IOException failure) {
                getLogger().log(Level.WARNING, "Could not revoke herd access", failure);
                lang.send(owner, "failed");
            }
        });
    }

    void trust(Player player, String[] args, boolean add) {
        if (off(player, Feature.TRUST)) return;
        if (args.length < 2) { lang.send(player, "usage-trust"); return; }
        AbstractHorse horse = ownTarget(player);
        if (horse == null) return;
        // The result's key and arguments go straight to the player.
        Msg msg = trustByName(horse, args[1], add);
        lang.send(player, msg.key(), msg.args());
    }

    /** A result as a message key with its arguments. */
    record Msg(boolean ok, String key, Object... args) {}

    Msg trustByName(AbstractHorse horse, String name, boolean add) {
        OfflinePlayer other = core.compat().platform().getOfflinePlayerIfCached(name);
        if (other == null) return new Msg(false, "unknown-player", "player", name);
        // The cached name is preferred; the typed name is used when the cache has none.
        return trustMsg(horse, other.getUniqueId(), other.getName() == null ? name : other.getName(), add);
    }

    /** Adds or removes a trusted rider; a new grant is a riding grant. */
    Msg trustMsg(AbstractHorse horse, UUID other, String otherName, boolean add) {
        // Adding someone already trusted keeps their current grant; a new entry gets a riding
        // grant, and removing always clears the grant.
        Set<UUID> trusted = claims.trusted(horse);
        boolean newGrant = !trusted.contains(other);
        if (add) trusted.add(other);
        else trusted.remove(other);
        if (!add || newGrant) claims.setRidingGrant(horse, other, add);
        claims.trusted(horse, trusted);
        return new Msg(true, add ? "trusted" : "untrusted", "player", otherName, "name", name(horse));
    }

    boolean ridersAllowed(Player player) {
        // The plugin must be enabled, the player online, the TRUST switch on and the use
        // permission present.
        return isEnabled() && player.isOnline() && on(Feature.TRUST) && player.hasPermission("vystormpaddock.use");
    }

    /** The loaded animal with this id if the player owns it or may bypass ownership. */
    AbstractHorse ownedHorse(Player player, String id) {
        UUID uuid;
        try {
            // A null id is turned into an empty string, which UUID parsing rejects, so the result
            // is null.
            uuid = UUID.fromString(id == null ? "" : id);
        } catch (IllegalArgumentException bad) {
            return null;
        }
        // Only a loaded, valid horse-like animal owned by the player, or by anyone for bypass
        // holders, is returned.
        if (!(Bukkit.getEntity(uuid) instanceof AbstractHorse horse) || !horse.isValid()) return null;
        UUID owner = claims.owner(horse);
        return owner != null && (owner.equals(player.getUniqueId())
                || player.hasPermission("vystormpaddock.bypass")) ? horse : null;
    }

    /**
     * Per player, the animal whose rider list is open and the page within it; both are dropped on
     * quit.
     */
    private final Map<UUID, String> riderTargets = new HashMap<>();
    final Map<UUID, Integer> riderPages = new HashMap<>();

    String riderTarget(Player player) {
        return riderTargets.getOrDefault(player.getUniqueId(), "");
    }

    /** Opens the rider list of an animal; a different animal starts at the first page. */
    void openRiders(Player player, String horseId) {
        if (!ridersAllowed(player)) {
            lang.send(player, on(Feature.TRUST) ? "denied" : "feature-off");
            return;
        }
        // put returns the previous animal; a different animal resets the page to the first one.
        if (!horseId.equals(riderTargets.put(player.getUniqueId(), horseId)))
            riderPages.remove(player.getUniqueId());
        // The rider list opens as a panel when possible, otherwise as a chest.
        if (panels != null && panels.openRiders(player, horseId)) return;
        RidersChest.open(this, player, horseId);
    }

    @EventHandler
    public void forgetRiderTarget(PlayerQuitEvent event) {
        riderTargets.remove(event.getPlayer().getUniqueId());
        riderPages.remove(event.getPlayer().getUniqueId());
    }

    /** Asks for a player name to trust, then returns to the rider list. */
    void promptRider(Player player, String horseId) {
        try {
            // The rider chest closes first, so the dialog is not shown over it.
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof RidersChest)
                player.closeInventory();
            core.dialogs().prompt(host, player, lang.ref("riders-prompt-title"), lang.ref("riders-prompt"), "",
                    text -> {
                        if (!text.isBlank()) {
                            // Access and ownership are checked again once the text arrives, since
                            // either may have changed meanwhile.
                            AbstractHorse horse = ridersAllowed(player) ? ownedHorse(player, horseId) : null;
                            Msg msg = horse == null ? new Msg(false, "riders-not-loaded")
                                    : trustByName(horse, text.strip(), true);
                            lang.send(player, msg.key(), msg.args());
                        }
                        // Both answering and cancelling return to the rider list, if the player is
                        // still online.
                        if (player.isOnline()) openRiders(player, horseId);
                    }, () -> {
                        if (player.isOnline()) openRiders(player, horseId);
                    }, OfflinePlayer::isOnline);
        } catch (RuntimeException | LinkageError noDialog) {
            getLogger().fine("Text prompt not available: " + noDialog);
            lang.send(player, "riders-prompt-failed");
        }
    }

    API core() { return core; }

    void compare(Player player) {
        if (off(player, Feature.INFO)) return;
        // The comparison uses the reach rounded up to whole blocks.
        HorseComparison.show(core.compat(), player, lang, (int) Math.ceil(reach));
    }

    /** Owner, trusted riders and stats of the targeted animal, plus breeding data. */
    void info(Player player) {
        if (off(player, Feature.INFO)) return;
        AbstractHorse horse = target(player);
        if (horse == null) { lang.send(player, "no-target"); return; }
        // An unclaimed animal shows a dash as owner.
        String owner = claims.claimed(horse) ? claims.ownerName(horse) : "-";
        List<String> names = new ArrayList<>();
        for (UUID id : claims.trusted(horse)) {
            String trustedName = Bukkit.getOfflinePlayer(id).getName();
            String grant = claims.ridingOnly(horse, id) ? "ride-rights" : "legacy-rights";
            // Names unknown to the server show the first eight characters of the UUID, each
            // followed by the kind of grant.
            names.add((trustedName == null ? id.toString().substring(0, 8) : trustedName)
                    + " (" + lang.plain(player, grant) + ")");
        }
        lang.send(player, "info", "name", name(player, horse), "owner", owner,
                "trusted", names.isEmpty() ? "-" : String.join(", ", names), "stats", stats(player, horse));
        String[] parents = claims.parents(horse);
        // Breeding data shows the base-value rating, parents from the pedigree or dashes, and the
        // generation.
        if (on(Feature.BREEDING))
            lang.send(player, "info-breeding", "rating", Integer.toString(breedingRating(horse)),
                    "sire", parents == null ? "-" : parents[0], "dam", parents == null ? "-" : parents[1],
                    "generation", Integer.toString(claims.generation(horse)));
    }

    void store(Player player) { store(player, null); }

    /** Stores the targeted animal; {@code expected} guards against a changed target. */
    boolean store(Player player, UUID expected) { return store(player, expected, false); }

    private boolean store(Player player, UUID expected, boolean overrideOffline) {
        if (off(player, Feature.STABLE)) return false;
        // Switch, area flag, permission and target are checked in order before the stable file is
        // read.
        if (!flags().allowedOrTell(PaddockFlags.Key.STABLE_STORE, player, player.getLocation())) return false;
        if (!player.hasPermission("vystormpaddock.use")) { lang.send(player, "denied"); return false; }
        AbstractHorse horse = ownTarget(player);
        if (horse == null) return false;
        // An expected id that differs from the current target stops storing, so a menu click
        // cannot store another animal.
        if (expected != null && !expected.equals(horse.getUniqueId())) {
            lang.send(player, "selection-changed");
            return false;
        }
        if (Claims.pet(horse)) { lang.send(player, "pet-managed"); return false; }
        UUID owner = claims.owner(horse);
        try {
            List<Stable.Stored> animals = stable.list(owner);
            Player ownerOnline = Bukkit.getPlayer(owner);
            // an offline owner's slot permissions are unknown: only an explicit override stores
            boolean offline = ownerOnline == null && !owner.equals(player.getUniqueId());
            if (offline && (!overrideOffline || !player.hasPermission("vystormpaddock.bypass"))) {
                lang.send(player, "offline-capacity");
                return false;
            }
            // With an override, the limit is at least one more than stored: 5 stored and a default
            // of 3 allow a sixth.
            int limit = offline ? Math.max(defaultSlots, animals.size() + 1)
                    : slots(ownerOnline != null ? ownerOnline : player);
            if (animals.size() >= limit) {
                lang.send(player, "stable-full", "max", Integer.toString(limit));
                return false;
            }
            List<Entity> passengers = horse.getPassengers();
            // Any passenger other than the player blocks storing.
            if (passengers.stream().anyMatch(passenger -> !passenger.equals(player))) {
                lang.send(player, "mount-occupied");
                return false;
            }
            Entity leash = horse.isLeashed() ? horse.getLeashHolder() : null;
            try {
                // The animal must be free of riders and leash before it is serialised; failure to
                // detach turns into an IOException.
                horse.eject();
                if (!horse.getPassengers().isEmpty())
                    throw new IOException("Could not dismount before storage");
                if (leash != null && !horse.setLeashHolder(null))
                    throw new IOException("Could not detach leash before storage");
                byte[] data = core.compat().storage().serializeEntity(horse);
                // The stored entry gets a random 8-character id, the plain name, type, time stored
                // (used later for healing), the data and whether it had no custom name.
                animals.add(new Stable.Stored(UUID.randomUUID().toString().substring(0, 8), name(horse),
                        horse.getType().name(), System.currentTimeMillis(), data, horse.getCustomName() == null));
                // The stable is saved before the animal is removed, so a failed save never loses
                // the animal.
                stable.save(owner, animals);
            } catch (IOException | RuntimeException failure) {
                // put rider and leash back when storing failed
                for (Entity passenger : passengers)
                    if (!horse.getPassengers().contains(passenger)) horse.addPassenger(passenger);
                if (leash != null) horse.setLeashHolder(leash);
                // After riders and leash are put back the failure is rethrown to the outer
                // handler, which logs it and reports failed.
                throw failure;
            }
            Location spot = horse.getLocation();
            // Removal happens only after the save, then offers and the herd book entry are
            // cleared.
            horse.remove();
            invalidateOffers(horse.getUniqueId());
            if (offline)
                getLogger().info("Offline stable capacity override by " + player.getUniqueId() + " for "
                        + owner + ", animal " + horse.getUniqueId());
            herdBook.forget(owner, horse.getUniqueId());
            spot.getWorld().playSound(spot, Sound.ENTITY_HORSE_GALLOP, 0.8f, 1.1f);
            lang.send(player, "stored", "name", name(player, horse),
                    "count", Integer.toString(animals.size()), "max", Integer.toString(limit));
            return true;
        } catch (IOException | RuntimeException failure) {
            getLogger().log(Level.WARNING, "Could not store animal for " + player.getName(), failure);
            lang.send(player, "failed");
            return false;
        }
    }

    /** Tells the player about stored animals that cannot be read. */
    private void showUnavailable(Player player) throws IOException {
        // Each unreadable stored animal is reported by its id.
        for (String item : stable.unavailable(player.getUniqueId()))
            lang.send(player, "stable-unavailable", "id", item);
    }

    /** The stable as clickable chat lines. */
    void list(Player player) {
        if (off(player, Feature.STABLE)) return;
        try {
            List<Stable.Stored> animals = stable.list(player.getUniqueId());
            showUnavailable(player);
            lang.send(player, "list-header",
                    "count", Integer.toString(animals.size()), "max", Integer.toString(slots(player)));
            for (int i = 0; i < animals.size(); i++) {
                Stable.Stored animal = animals.get(i);
                // Each line is numbered from 1 and clicks run summon with the animal's id, so the
                // choice survives reordering.
                core.compat().platform().sendMessage(player, lang.component(player, "list-entry",
                                "number", Integer.toString(i + 1), "name", StableMenu.name(lang, player, animal),
                                "type", animal.type().toLowerCase(Locale.ROOT).replace('_', ' '))
                        .clickEvent(ClickEvent.runCommand("/paddock summon --id " + animal.id()))
                        .hoverEvent(HoverEvent.showText(lang.component(player, "list-hover",
                                "name", StableMenu.name(lang, player, animal)))));
            }
            if (animals.isEmpty()) lang.send(player, "list-empty");
        } catch (IOException failure) {
            getLogger().log(Level.WARNING, "Could not read stable of " + player.getName(), failure);
            lang.send(player, "failed");
        }
    }

    void summon(Player player, String[] args) { summon(player, args, null, false); }

    /**
     * Brings a stored animal out in front of the player, by name, number or
     * id. Without a choice, a single animal comes out and several open the
     * stable.
     */
    private void summon(Player player, String[] args, String id, boolean fromMenu) {
        if (off(player, Feature.STABLE)) return;
        if (!flags().allowedOrTell(PaddockFlags.Key.STABLE_SUMMON, player, player.getLocation())) return;
        if (!player.hasPermission("vystormpaddock.use")) { lang.send(player, "denied"); return; }
        // Without a choice: an empty stable says so, several animals open the stable or list, and
        // a single one becomes choice number 1.
        if (id == null && args.length < 2) {
            try {
                List<Stable.Stored> animals = stable.list(player.getUniqueId());
                if (animals.isEmpty()) { lang.send(player, "list-empty"); return; }
                if (animals.size() > 1) {
                    if (on(Feature.STABLE_MENU)) openStable(player);
                    else list(player);
                    return;
                }
                args = new String[]{"summon", "1"};
            } catch (IOException failure) {
                getLogger().log(Level.WARNING, "Could not read stable of " + player.getName(), failure);
                lang.send(player, "failed");
                return;
            }
        }
        // Summoning uses the global disabled worlds list, not the call list.
        if (disabledWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT))) {
            lang.send(player, "world-disabled");
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastSummon.get(player.getUniqueId());
        if (last != null && now - last < summonCooldownMillis
                && !player.hasPermission("vystormpaddock.bypass")) {
            lang.send(player, "cooldown",
                    "seconds", Long.toString((summonCooldownMillis - (now - last) + 999) / 1000));
            return;
        }
        try {
            List<Stable.Stored> animals = stable.list(player.getUniqueId());
            // A typed choice is matched by name or number; a menu choice by stored id.
            Stable.Stored chosen = id == null
                    ? Stable.find(animals, String.join(" ", Arrays.copyOfRange(args, 1, args.length)))
                    : Stable.byId(animals, id);
            if (chosen == null) {
                String query = id == null ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
                // an ambiguous name shows the matching animals
                if (id == null && Stable.named(animals, query).size() > 1) {
                    if (on(Feature.STABLE_MENU)) openStable(player, query, 0);
                    else list(player);
                    return;
                }
                lang.send(player, "not-in-stable");
                return;
            }
            Entity entity = core.compat().storage().deserializeEntity(chosen.data(), player.getWorld());
            // Mounting happens only when enabled, for a horse-like animal carrying a saddle, and
            // then the landing reserves rider height.
            boolean ride = mountOnSummon && entity instanceof AbstractHorse summoned
                    && summoned.getInventory().getSaddle() != null;
            Location spot = landing(player.getLocation(), entity, ride);
            if (spot == null) { lang.send(player, "no-landing"); return; }
            // The stable removes the entry only if spawning succeeds and the entity is in the
            // world; otherwise it reports failed.
            if (!stable.release(player.getUniqueId(), animals, chosen,
                    () -> core.compat().storage().spawnAt(entity, spot), entity::isInWorld)) {
                lang.send(player, "failed");
                return;
            }
            if (fromMenu) player.closeInventory();
            // The cooldown is stamped only after a successful summon.
            lastSummon.put(player.getUniqueId(), now);
            spot.getWorld().playSound(spot, Sound.ENTITY_HORSE_AMBIENT, 1.0f, 1.0f);
            if (entity instanceof AbstractHorse back) herdBook.seen(back);
            if (ride) entity.addPassenger(player);
            spot.getWorld().spawnParticle(Particle.CLOUD, spot.clone().add(0, 0.8, 0), 12, 0.4, 0.4, 0.4, 0.02);
            double healed = 0.0;
            if (entity instanceof LivingEntity living && !living.isDead()) {
                double max = attribute(living, core.compat().server().attribute("MAX_HEALTH", "GENERIC_MAX_HEALTH"));
                double before = living.getHealth();
                // The time in the stable drives the healing: with a 10-minute rest, 5 minutes
                // stored heals half the missing health.
                double after = restedHealth(before, max, now - chosen.storedAt(), stableRestMillis);
                if (after > before) {
                    living.setHealth(after);
                    healed = after - before;
                }
            }
            // Healing of at least 1 health point, half a heart, is reported in hearts with one
            // decimal; less counts as a plain summon.
            if (healed >= 1.0)
                lang.send(player, "summoned-healed", "name", StableMenu.name(lang, player, chosen),
                        "hearts", String.format(Locale.ROOT, "%.1f", healed / 2.0));
            else lang.send(player, "summoned", "name", StableMenu.name(lang, player, chosen));
        } catch (IOException | RuntimeException failure) {
            getLogger().log(Level.WARNING, "Could not summon animal for " + player.getName(), failure);
            lang.send(player, "failed");
        }
    }
}
