/* Stand-in for the Minecraft (Paper) server behind org.bukkit.Server: worlds, players, entities, plugins, ticks. */
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private static StandInServer current;

    private final Path run;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<Integer, StandInEntity> handles = new LinkedHashMap<>();
    private final Map<String, Perms.Def> permissionDefs = new LinkedHashMap<>();
    private final StandInPluginManager plugins = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInCommandMap commands = new StandInCommandMap(this);
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final StandInUnsafe unsafe = new StandInUnsafe(this);
    private final Logger logger = logger("Minecraft");
    private int tick, nextHandle = 1;

    public StandInServer(Path runFolder) {
        this.run = runFolder;
        for (String name : List.of("world", "world_nether")) worlds.put(name, new StandInWorld(name));
        current = this;
        Bukkit.setServer(this);
    }

    public static StandInServer get() { return current; }
    public StandInPluginManager plugins() { return plugins; }
    public StandInCommandMap commands() { return commands; }
    Map<String, Perms.Def> permissionDefs() { return permissionDefs; }

    /** A logger printing "[LEVEL] text" (and the stack trace of a logged throwable) through Out. */
    public static Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        SimpleFormatter format = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                Out.line("[" + r.getLevel().getName() + "] " + format.formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter w = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(w));
                    for (String s : w.toString().split("\\R")) if (!s.isBlank()) Out.line(s);
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    // ---- plugins

    /** Registers an already constructed plugin (data folder <run>/plugins/<name>) and runs its onLoad. */
    public JavaPlugin load(JavaPlugin plugin, String name, String version) {
        return register(plugin, new PluginDescriptionFile(name, version));
    }

    private JavaPlugin register(JavaPlugin plugin, PluginDescriptionFile description) {
        File folder = run.resolve("plugins").resolve(description.getName()).toFile();
        plugin.init(this, description, folder, logger(description.getName()));
        plugins.plugins.add(plugin);
        plugin.onLoad();
        return plugin;
    }

    /** Reads plugin.yml from the class path (name, version, main, permissions), constructs main and registers it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadFromPluginYml() {
        Map<String, Object> yml;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found on the class path");
            yml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) { throw new IllegalStateException("Could not read plugin.yml", e); }
        String name = String.valueOf(yml.get("name")), version = String.valueOf(yml.get("version")), main = String.valueOf(yml.get("main"));
        String fallback = String.valueOf(yml.getOrDefault("default-permission", "op"));
        if (yml.get("permissions") instanceof Map<?, ?> perms)
            perms.forEach((node, v) -> {
                Map<String, Object> def = v instanceof Map<?, ?> d ? (Map<String, Object>) d : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (def.get("children") instanceof Map<?, ?> c) c.forEach((k, b) -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), Boolean.TRUE.equals(b)));
                else if (def.get("children") instanceof List<?> c) c.forEach(k -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), true));
                permissionDefs.put(String.valueOf(node).toLowerCase(Locale.ROOT), new Perms.Def(String.valueOf(def.getOrDefault("default", fallback)), children));
            });
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
            return register(plugin, new PluginDescriptionFile(name, version));
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot load " + name + " (main class " + main + ")", e);
        }
    }

    public void enable(Plugin plugin) { plugins.enablePlugin(plugin); }
    public void disable(Plugin plugin) { plugins.disablePlugin(plugin); }
    /** Disables (if needed) and forgets a plugin, so a new instance can take its name. */
    public void unload(Plugin plugin) { disable(plugin); plugins.plugins.remove(plugin); }

    // ---- time

    /** One server tick: the scheduler runs what is due. */
    public void tick() { tick++; scheduler.run(tick); }
    @Override public int getCurrentTick() { return tick; }

    // ---- players

    /** Offline-mode UUID, as a server in offline mode derives it from the name. */
    public static UUID uuidOf(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    StandInPlayer known(UUID id) { return players.get(id); }
    public StandInPlayer known(String name) {
        for (StandInPlayer p : players.values()) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The player joins: first time at 0 64 0 in world, later where they left; op is kept once given. */
    public StandInPlayer join(String name, boolean op) {
        StandInPlayer p = known(name);
        if (p == null) {
            p = new StandInPlayer(this, name, uuidOf(name), new Location(worlds.get("world"), 0, StandInWorld.GROUND, 0));
            players.put(p.id, p);
        }
        if (p.online) return p;
        if (op) p.op = true;
        p.online = true;
        p.removed = false;
        p.dead = false;
        addToWorld(p);
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        StandInPlayer p = known(name);
        if (p == null || !p.online) return;
        p.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(p));
        if (p.vehicle != null) p.vehicle.removePassenger(p);
        p.online = false;
        removeFromWorld(p);
    }

    public StandInPlayer player(String name) { StandInPlayer p = known(name); return p != null && p.online ? p : null; }

    @Override public Player getPlayer(UUID id) { StandInPlayer p = players.get(id); return p != null && p.online ? p : null; }
    @Override public Player getPlayerExact(String name) { return player(name); }
    /**
     * An offline id gives a new object on every call, while the server caches one per UUID;
     * compare with equals, not ==.
     */
    @Override public OfflinePlayer getOfflinePlayer(UUID id) { Player p = getPlayer(id); return p != null ? p : new StandInOfflinePlayer(this, id); }
    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) { StandInPlayer p = known(name); return p == null ? null : getOfflinePlayer(p.id); }
    @Override public OfflinePlayer[] getOfflinePlayers() {
        // Online players also come back as offline-player objects here, where the server hands
        // back the online Player itself for them.
        return players.keySet().stream().map(id -> new StandInOfflinePlayer(this, id)).toArray(OfflinePlayer[]::new);
    }
    /**
     * This is a copy taken at the moment of the call, where the server returns a live read-only
     * view that follows later joins and quits.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(p -> p.online).toList(); }

    // ---- worlds and entities

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    /**
     * The name must match exactly here, while the server looks worlds up without regard to case.
     */
    @Override public World getWorld(String name) { return worlds.get(name); }
    public StandInWorld world(String name) { return worlds.get(name); }

    /** A new entity of the type, not yet in the world. */
    public StandInEntity create(EntityType type, Location at, UUID id) {
        return switch (type) {
            case HORSE -> new StandInHorse.Plain(this, id, at);
            case DONKEY, MULE, LLAMA, TRADER_LLAMA, CAMEL, SKELETON_HORSE, ZOMBIE_HORSE -> new StandInHorse(this, type, id, at);
            case ZOMBIE -> new StandInEntity.Monster(this, type, id, at);
            case ARROW -> new StandInEntity.Arrow(this, id, at);
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not spawned");
        };
    }

    /** Spawns a new entity (next handle #n); adult false makes an ageable one a baby. */
    public StandInEntity spawn(EntityType type, Location at, boolean adult) {
        StandInEntity e = create(type, at, UUID.randomUUID());
        if (!adult && e instanceof org.bukkit.entity.Ageable a) a.setBaby();
        addToWorld(e);
        return e;
    }

    /**
     * Puts an entity into its location's world. Non-player entities get the next handle and an EntitiesLoadEvent
     * (all chunks stay loaded here, so an entity entering the world is the one moment it "loads"); removal fires
     * no unload event, since a removed entity is no longer valid to record.
     */
    void addToWorld(StandInEntity e) {
        StandInWorld w = (StandInWorld) e.location.getWorld();
        if (!w.entities.contains(e)) w.entities.add(e);
        e.inWorld = true;
        e.onGround = Math.abs(e.location.getY() - StandInWorld.GROUND) < 1e-6;
        if (e instanceof StandInPlayer) return;
        if (e.handle == 0) { e.handle = nextHandle++; handles.put(e.handle, e); }
        plugins.callEvent(new EntitiesLoadEvent(new ArrayList<>(List.of(e))));
    }

    void removeFromWorld(StandInEntity e) {
        for (StandInWorld w : worlds.values()) w.entities.remove(e);
        e.inWorld = false;
    }

    void changeWorld(StandInEntity e, StandInWorld from) {
        from.entities.remove(e);
        ((StandInWorld) e.location.getWorld()).entities.add(e);
    }

    public StandInEntity entity(int handle) { return handles.get(handle); }

    @Override public Entity getEntity(UUID id) {
        for (StandInWorld w : worlds.values()) for (StandInEntity e : w.entities) if (e.id.equals(id)) return e;
        return null;
    }

    // ---- the rest of Server

    @Override public StandInPluginManager getPluginManager() { return plugins; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // Only the multiple of 9 is checked, so sizes such as 0 or 63 pass here, where the server
        // also requires 9 to 54 slots.
        if (size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9!");
        return new StandInInventory(owner, size, title);
    }
    @Override public StandInUnsafe getUnsafe() { return unsafe; }
    @Override public StandInCommandMap getCommandMap() { return commands; }
    @Override public boolean dispatchCommand(org.bukkit.command.CommandSender sender, String commandLine) { return commands.dispatch(sender, commandLine); }
    @Override public StandInConsoleSender getConsoleSender() { return console; }
    @Override public Logger getLogger() { return logger; }
}
