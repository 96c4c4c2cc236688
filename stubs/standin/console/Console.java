/* Stand-in server console: starts the in-memory server with the core replacement and the plug-in, then runs typed lines. */
package standin.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import standin.server.Out;
import standin.server.StandInEntity;
import standin.server.StandInLiving;
import standin.server.StandInPlayer;
import standin.server.StandInServer;
import standin.server.StandInView;
import standin.server.StandInWorld;

public class Console {
    /** Ticks a jump takes from take-off to landing. */
    private static final int JUMP_TICKS = 20;

    private final boolean core, economy, panels, dialogs;
    private final String coreVersion;
    private final StandInServer server;
    private final List<Plugin> started = new ArrayList<>();
    private boolean stopped;

    /** Options: --no-core, --core-version V, --no-economy, --no-panels, --no-dialogs, --run DIR (or the folder as a plain argument). */
    public Console(String... args) {
        boolean c = true, e = true, p = true, d = true;
        String version = "1.0.0", run = "run";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--no-core" -> c = false;
                case "--no-economy" -> e = false;
                case "--no-panels" -> p = false;
                case "--no-dialogs" -> d = false;
                case "--core-version" -> version = args[++i];
                case "--run" -> run = args[++i];
                default -> {
                    if (args[i].startsWith("--")) throw new IllegalArgumentException("unknown option " + args[i]);
                    run = args[i];
                }
            }
        }
        core = c; economy = e; panels = p; dialogs = d; coreVersion = version;
        server = new StandInServer(Path.of(run));
        start();
    }

    public StandInServer server() { return server; }
    public boolean stopped() { return stopped; }

    /** Loads the core replacement (unless --no-core) and the plug-in, then enables them in that order. */
    private void start() {
        if (core) started.add(server.load(newCore(), "VystormCore", coreVersion));
        started.add(server.loadFromPluginYml());
        for (Plugin p : started) server.enable(p);
    }

    /** new VystormCore(version, economy, panels, dialogs), by name so the console does not depend on the core's sources. */
    private JavaPlugin newCore() {
        try {
            return (JavaPlugin) Class.forName("Vystorm.vystorm_core.VystormCore")
                    .getConstructor(String.class, boolean.class, boolean.class, boolean.class)
                    .newInstance(coreVersion, economy, panels, dialogs);
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException("Cannot construct the core replacement", ex); }
    }

    private void shutdown() {
        for (int i = started.size() - 1; i >= 0; i--) server.unload(started.get(i));
        started.clear();
    }

    public void close() {
        if (stopped) return;
        stopped = true;
        shutdown();
    }

    /** Refusal of a typed line. */
    static final class Refused extends RuntimeException { Refused(String reason) { super(reason, null, false, false); } }

    public void handle(String raw) {
        if (stopped || raw == null) return;
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            run(raw.stripLeading(), line);
        } catch (Refused r) {
            Out.line("! " + r.getMessage());
        } catch (RuntimeException ex) {
            server.getLogger().log(Level.SEVERE, "Line failed: " + line, ex);
            Out.line("! failed: " + ex);
        }
    }

    private void run(String raw, String line) {
        int colon = line.indexOf(": /");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            String who = line.substring(0, colon), command = line.substring(colon + 3);
            if (who.equalsIgnoreCase("console")) server.dispatchCommand(server.getConsoleSender(), command);
            else server.dispatchCommand(online(who), command);
            return;
        }
        String[] w = line.split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        String rest = line.substring(w[0].length()).strip();
        switch (verb) {
            case "join" -> { need(w, 2); server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op")); }
            case "quit" -> { need(w, 2); online(w[1]); server.quit(w[1]); }
            case "perm" -> {
                need(w, 3);
                StandInPlayer p = server.known(w[1]);
                if (p == null) throw new Refused("unknown player " + w[1]);
                p.grant(w[2], w.length < 4 || !w[3].equalsIgnoreCase("false"));
            }
            case "spawn" -> spawn(w);
            case "tame" -> tame(w);
            case "breed" -> breed(w);
            case "mount" -> { need(w, 3); StandInPlayer p = online(w[1]); entity(w[2]).addPassenger(p); }
            case "dismount" -> {
                need(w, 2);
                StandInPlayer p = online(w[1]);
                if (p.getVehicle() == null) throw new Refused(w[1] + " is not riding");
                p.getVehicle().removePassenger(p);
            }
            case "look" -> { need(w, 3); look(online(w[1]), entity(w[2])); }
            case "hold" -> {
                need(w, 3);
                Material m = Material.matchMaterial(w[2]);
                if (m == null) throw new Refused("unknown material " + w[2]);
                online(w[1]).getInventory().setItemInMainHand(m.isAir() ? null : new ItemStack(m));
            }
            case "sneak" -> { need(w, 3); online(w[1]).setSneaking(onOff(w[2])); }
            case "gamemode" -> { need(w, 3); online(w[1]).gameMode(org.bukkit.GameMode.valueOf(w[2].toUpperCase(java.util.Locale.ROOT))); }
            case "saddle" -> { need(w, 2); horse(w[1]).getInventory().setSaddle(new ItemStack(Material.SADDLE)); }
            // The damage is a fixed 1 whatever the player holds. In vanilla, the held item and the
            // attack attributes set a melee hit's damage.
            case "hit" -> { need(w, 3); StandInPlayer p = online(w[1]); StandInLiving t = living(w[2]); t.hurt(new EntityDamageByEntityEvent(p, t, DamageCause.ENTITY_ATTACK, 1)); }
            case "shoot" -> shoot(w);
            case "hurt" -> hurt(w);
            case "kill" -> kill(w);
            case "interact" -> { need(w, 3); server.plugins().callEvent(new PlayerInteractEntityEvent(online(w[1]), entity(w[2]), EquipmentSlot.HAND)); }
            case "leash" -> {
                need(w, 3);
                StandInPlayer p = online(w[1]);
                StandInLiving t = living(w[2]);
                PlayerLeashEntityEvent event = new PlayerLeashEntityEvent(t, p, p);
                server.plugins().callEvent(event);
                if (!event.isCancelled()) t.setLeashHolder(p);
            }
            case "open" -> { need(w, 3); online(w[1]).openInventory(horse(w[2]).getInventory()); }
            case "tp" -> tp(w);
            case "walk" -> walk(w);
            case "jump" -> jump(w);
            case "tick" -> { int n = w.length > 1 ? (int) number(w[1]) : 1; for (int i = 0; i < n; i++) server.tick(); }
            case "wait" -> {
                need(w, 2);
                try { Thread.sleep(Math.round(number(w[1]) * 1000)); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
            }
            case "tab" -> tab(raw, w);
            case "chat" -> chat(w, rest);
            case "inv" -> { need(w, 2); inv(online(w[1])); }
            case "click" -> click(w);
            case "close" -> { need(w, 2); online(w[1]).closeInventory(); }
            case "entity" -> { need(w, 2); describe(entity(w[1])); }
            case "restart" -> { shutdown(); start(); }
            case "stop" -> close();
            default -> {
                if (!delegate("standin.console.UiLines", verb, rest) && !delegate("standin.console.CoreLines", verb, rest))
                    throw new Refused("unknown line");
            }
        }
    }

    /** UiLines / CoreLines handle(verb, rest), looked up by name since other helpers write them. */
    private static boolean delegate(String type, String verb, String rest) {
        Method m;
        try { m = Class.forName(type).getMethod("handle", String.class, String.class); }
        catch (ReflectiveOperationException ex) { return false; }
        try { return (Boolean) m.invoke(null, verb, rest); }
        catch (java.lang.reflect.InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException(ex.getCause());
        } catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
    }

    // ---- lookups

    private static void need(String[] w, int n) { if (w.length < n) throw new Refused("missing value for " + w[0]); }

    private static double number(String s) {
        try { return Double.parseDouble(s); } catch (NumberFormatException ex) { throw new Refused("bad number " + s); }
    }

    private static boolean onOff(String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes" -> true;
            case "off", "false", "no" -> false;
            default -> throw new Refused("expected on or off: " + s);
        };
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = server.player(name);
        if (p == null) throw new Refused(name + " is not online");
        return p;
    }

    private StandInEntity entity(String ref) {
        StandInEntity e = null;
        if (ref.startsWith("#")) {
            try { e = server.entity(Integer.parseInt(ref.substring(1))); } catch (NumberFormatException ex) { throw new Refused("bad handle " + ref); }
        } else {
            try { e = (StandInEntity) server.getEntity(java.util.UUID.fromString(ref)); } catch (IllegalArgumentException ignored) { }
        }
        if (e == null) throw new Refused("unknown entity " + ref);
        return e;
    }

    private StandInLiving living(String ref) {
        if (!(entity(ref) instanceof StandInLiving l)) throw new Refused(ref + " is not a living entity");
        if (!l.isValid()) throw new Refused(ref + " is not in the world");
        return l;
    }

    private AbstractHorse horse(String ref) {
        if (!(entity(ref) instanceof AbstractHorse h)) throw new Refused(ref + " is not a horse-like animal");
        return h;
    }

    private StandInWorld world(String name) {
        StandInWorld world = server.world(name);
        if (world == null) throw new Refused("unknown world " + name);
        return world;
    }

    private static void announce(Entity e) { Out.line("[spawn] #" + ((StandInEntity) e).handle() + " " + e.getType() + " " + e.getUniqueId()); }

    // ---- lines

    private void spawn(String[] w) {
        need(w, 5);
        EntityType type;
        try { type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { throw new Refused("unknown entity type " + w[1]); }
        if (type == EntityType.PLAYER) throw new Refused("players join, they are not spawned");
        String worldName = "world";
        boolean adult = true;
        for (int i = 5; i < w.length; i++) {
            if (w[i].equalsIgnoreCase("baby")) adult = false;
            else if (!w[i].equalsIgnoreCase("adult")) worldName = w[i];
        }
        announce(server.spawn(type, new Location(world(worldName), number(w[2]), number(w[3]), number(w[4])), adult));
    }

    private void tame(String[] w) {
        need(w, 3);
        StandInPlayer p = online(w[1]);
        if (!(entity(w[2]) instanceof Tameable animal)) throw new Refused(w[2] + " cannot be tamed");
        if (animal.isTamed()) throw new Refused(w[2] + " is already tamed");
        EntityTameEvent event = new EntityTameEvent(animal, p);
        server.plugins().callEvent(event);
        if (!event.isCancelled()) animal.setOwner(p);
    }

    /** The foal is made like vanilla's: same type (horse and donkey give a mule), a baby, base stats the parents' mean. */
    private void breed(String[] w) {
        need(w, 4);
        StandInPlayer p = online(w[1]);
        StandInLiving mother = living(w[2]), father = living(w[3]);
        if (!(mother instanceof Ageable a) || !(father instanceof Ageable b) || !a.isAdult() || !b.isAdult()) throw new Refused("both animals must be adults that breed");
        EntityType type = mother.getType() == father.getType() ? mother.getType()
                : Set.of(mother.getType(), father.getType()).equals(Set.of(EntityType.HORSE, EntityType.DONKEY)) ? EntityType.MULE : null;
        if (type == null) throw new Refused("these animals cannot breed together");
        StandInEntity child = server.create(type, mother.getLocation(), java.util.UUID.randomUUID());
        ((Ageable) child).setBaby();
        for (Attribute attribute : Attribute.values()) {
            AttributeInstance c = ((LivingEntity) child).getAttribute(attribute), m = mother.getAttribute(attribute), f = father.getAttribute(attribute);
            // Vanilla mixes a random value into a foal's health, speed and jump strength. Here
            // each attribute all three animals share gets exactly the parents' mean base, so bases
            // of 20 and 24 give 22.
            if (c != null && m != null && f != null) c.setBaseValue((m.getBaseValue() + f.getBaseValue()) / 2);
        }
        EntityBreedEvent event = new EntityBreedEvent((LivingEntity) child, mother, father, p);
        server.plugins().callEvent(event);
        if (event.isCancelled()) return;
        child.spawnAt(mother.getLocation());
        announce(child);
    }

    private static void look(StandInPlayer p, Entity target) {
        p.look(target);
        Location from = p.getLocation(), to = target.getLocation();
        if (from.getWorld() == to.getWorld() && (from.getX() != to.getX() || from.getZ() != to.getZ())) {
            float yaw = (float) Math.toDegrees(Math.atan2(-(to.getX() - from.getX()), to.getZ() - from.getZ()));
            from.setYaw(yaw);
            moveQuiet(p, from);
        }
    }

    /** Sets a location without events (facing changes). */
    private static void moveQuiet(StandInPlayer p, Location to) {
        Entity mover = p.getVehicle() != null ? p.getVehicle() : p;
        Location l = to.clone();
        if (mover != p) { Location v = mover.getLocation(); l = new Location(v.getWorld(), v.getX(), v.getY(), v.getZ(), to.getYaw(), to.getPitch()); }
        ((StandInEntity) mover).moveTo(l);
    }

    private void shoot(String[] w) {
        need(w, 3);
        StandInPlayer p = online(w[1]);
        StandInLiving target = living(w[2]);
        StandInEntity arrow = server.spawn(EntityType.ARROW, p.getLocation().add(0, 1.5, 0), true);
        ((Projectile) arrow).setShooter(p);
        // The arrow never flies and deals a fixed 1, while a vanilla arrow's damage scales with
        // its speed.
        target.hurt(new EntityDamageByEntityEvent(arrow, target, DamageCause.PROJECTILE, 1));
        arrow.remove();
    }

    /** hurt #n CAUSE [#mob] [AMOUNT] */
    private void hurt(String[] w) {
        need(w, 3);
        StandInLiving target = living(w[1]);
        DamageCause cause;
        try { cause = DamageCause.valueOf(w[2].toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { throw new Refused("unknown damage cause " + w[2]); }
        Entity mob = null;
        double amount = 1;
        for (int i = 3; i < w.length; i++) {
            if (w[i].startsWith("#")) mob = entity(w[i]); else amount = number(w[i]);
        }
        target.hurt(mob == null ? new EntityDamageEvent(target, cause, amount) : new EntityDamageByEntityEvent(mob, target, cause, amount));
    }

    /** kill #n [NAME]: the last damage cause is set (the player's attack, else KILL), then health 0 and the death event. */
    private void kill(String[] w) {
        need(w, 2);
        StandInLiving target = living(w[1]);
        StandInPlayer killer = w.length > 2 ? online(w[2]) : null;
        target.setLastDamageCause(killer == null ? new EntityDamageEvent(target, DamageCause.KILL, target.getHealth())
                : new EntityDamageByEntityEvent(killer, target, DamageCause.ENTITY_ATTACK, target.getHealth()));
        target.killedBy(killer);
        target.die();
    }

    private Location target(String[] w, int at, Location base) {
        StandInWorld world = w.length > at + 3 ? world(w[at + 3]) : (StandInWorld) base.getWorld();
        return new Location(world, number(w[at]), number(w[at + 1]), number(w[at + 2]), base.getYaw(), base.getPitch());
    }

    /** tp: the player's teleport event; the ridden animal's own teleport event (a cancelled one leaves the animal behind). */
    private void tp(String[] w) {
        need(w, 5);
        StandInPlayer p = online(w[1]);
        Location to = target(w, 2, p.getLocation());
        PlayerTeleportEvent event = new PlayerTeleportEvent(p, p.getLocation(), to, PlayerTeleportEvent.TeleportCause.COMMAND);
        server.plugins().callEvent(event);
        if (event.isCancelled()) return;
        Entity vehicle = p.getVehicle();
        if (vehicle != null) {
            EntityTeleportEvent carried = new EntityTeleportEvent(vehicle, vehicle.getLocation(), event.getTo());
            server.plugins().callEvent(carried);
            if (!carried.isCancelled()) { ((StandInEntity) vehicle).moveTo(carried.getTo()); return; }
            vehicle.removePassenger(p);
        }
        p.moveTo(event.getTo());
    }

    /** walk NAME X Y Z TICKS: one step (a move event) and one server tick at a time; the ridden animal carries the player. */
    private void walk(String[] w) {
        need(w, 6);
        StandInPlayer p = online(w[1]);
        // The fifth word is TICKS, not a world: walking stays in the player's world.
        Location from = p.getLocation(), to = target(java.util.Arrays.copyOf(w, 5), 2, from);
        int ticks = Math.max(1, (int) number(w[5]));
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        float yaw = dx == 0 && dz == 0 ? from.getYaw() : (float) Math.toDegrees(Math.atan2(-dx, dz));
        for (int i = 1; i <= ticks; i++) {
            double t = (double) i / ticks;
            Location step = new Location(from.getWorld(), from.getX() + dx * t, from.getY() + (to.getY() - from.getY()) * t, from.getZ() + dz * t, yaw, 0);
            PlayerMoveEvent event = new PlayerMoveEvent(p, p.getLocation(), step);
            server.plugins().callEvent(event);
            if (event.isCancelled() || !p.isOnline()) break;
            (p.getVehicle() != null ? (StandInEntity) p.getVehicle() : p).moveTo(event.getTo());
            server.tick();
        }
    }

    /** jump NAME HEIGHT DISTANCE: the ridden animal leaves the ground, peaks at HEIGHT and lands DISTANCE ahead. */
    private void jump(String[] w) {
        need(w, 4);
        StandInPlayer p = online(w[1]);
        if (!(p.getVehicle() instanceof StandInEntity mount)) throw new Refused(w[1] + " is not riding");
        double height = number(w[2]), distance = number(w[3]);
        Location start = mount.getLocation();
        double yaw = Math.toRadians(p.getLocation().getYaw());
        double dx = -Math.sin(yaw) * distance, dz = Math.cos(yaw) * distance;
        for (int i = 1; i <= JUMP_TICKS && mount.isValid(); i++) {
            double t = (double) i / JUMP_TICKS;
            double y = i == JUMP_TICKS ? StandInWorld.GROUND : start.getY() + 4 * height * t * (1 - t);
            mount.moveTo(new Location(start.getWorld(), start.getX() + dx * t, y, start.getZ() + dz * t, start.getYaw(), 0));
            server.tick();
        }
    }

    private void tab(String raw, String[] w) {
        need(w, 3);
        StandInPlayer p = online(w[1]);
        int slash = raw.indexOf('/');
        List<String> options = server.getCommandMap().tabComplete(p, raw.substring(slash + 1));
        Out.line("[" + p.getName() + " tab] " + (options == null || options.isEmpty() ? "(none)" : String.join(", ", options)));
    }

    private void chat(String[] w, String rest) {
        need(w, 2);
        StandInPlayer p = online(w[1]);
        String text = rest.substring(w[1].length()).strip();
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, new java.util.LinkedHashSet<>(server.getOnlinePlayers()));
        server.plugins().callEvent(event);
        if (event.isCancelled()) return;
        // CraftBukkit formats chat with event.getFormat() and the display name. This always sends
        // "<name> message" with the plain name, so a plug-in's format change is not shown.
        for (Player r : event.getRecipients()) r.sendMessage("<" + p.getName() + "> " + event.getMessage());
    }

    private static void inv(StandInPlayer p) {
        StandInView view = p.openView();
        if (view == null) throw new Refused(p.getName() + " has no inventory open");
        Out.line("[" + p.getName() + " inv] " + Out.plain(view.title()));
        Inventory top = view.getTopInventory();
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null) continue;
            StringBuilder b = new StringBuilder("slot " + i + ": " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) b.append(" \"").append(Out.plain(meta.displayName())).append('"');
            if (meta != null && meta.hasLore()) for (Component l : meta.lore()) b.append(" | ").append(Out.plain(l));
            Out.line(b.toString());
        }
    }

    /** click NAME SLOT [left|right|shift-left|shift-right]: the click event; unless cancelled the item moves as in vanilla (cursor swap, shift moves across). */
    private void click(String[] w) {
        need(w, 3);
        StandInPlayer p = online(w[1]);
        StandInView view = p.openView();
        if (view == null) throw new Refused(p.getName() + " has no inventory open");
        int raw = (int) number(w[2]);
        if (view.getInventory(raw) == null) throw new Refused("no slot " + raw);
        ClickType type = switch (w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "left") {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> throw new Refused("unknown click " + w[3]);
        };
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        server.plugins().callEvent(event);
        if (event.isCancelled() || p.openView() != view) return;
        Inventory clicked = event.getClickedInventory();
        int slot = event.getSlot();
        ItemStack item = clicked.getItem(slot);
        // Vanilla shift-click first tops up matching stacks and can split the item. Here the whole
        // stack goes to the first empty slot of the other side, counting only the first 36 slots
        // when that side is the player's inventory. If no slot is free, the item stays put.
        if (type.isShiftClick()) {
            if (item == null) return;
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            int size = other == view.getBottomInventory() ? 36 : other.getSize();
            for (int i = 0; i < size; i++) if (other.getItem(i) == null) { other.setItem(i, item); clicked.setItem(slot, null); return; }
        } else {
            // Left and right clicks both swap the whole stack with the cursor. In vanilla,
            // right-click picks up half or places one, and clicking with a matching stack merges
            // the two.
            ItemStack cursor = p.cursor();
            clicked.setItem(slot, cursor);
            p.cursor(item);
        }
    }

    private void describe(StandInEntity e) {
        Out.line("[entity #" + e.handle() + "] " + e.getType() + " " + e.getUniqueId());
        Out.line("  name: " + (e.customName() == null ? "-" : "\"" + Out.plain(e.customName()) + "\"" + (e.isCustomNameVisible() ? " (visible)" : "")));
        if (e instanceof Tameable t) {
            AnimalTamer owner = t.getOwner();
            Out.line("  tamed: " + t.isTamed() + ", owner: " + (owner == null ? "-" : (owner.getName() == null ? "?" : owner.getName()) + " " + owner.getUniqueId()));
        }
        if (e instanceof Ageable a) Out.line("  adult: " + a.isAdult());
        if (e instanceof AbstractHorse h) Out.line("  saddle: " + (h.getInventory().getSaddle() != null));
        if (e instanceof LivingEntity l) {
            AttributeInstance max = l.getAttribute(Attribute.MAX_HEALTH);
            Out.line("  health: " + Out.num(l.getHealth()) + "/" + Out.num(max.getValue()));
            for (Attribute a : Attribute.values()) {
                AttributeInstance inst = l.getAttribute(a);
                if (inst == null) continue;
                StringBuilder b = new StringBuilder("  " + a + ": " + Out.num(inst.getValue()) + " (base " + Out.num(inst.getBaseValue()) + ")");
                for (AttributeModifier m : inst.getModifiers())
                    b.append(" [").append(m.getName()).append(' ').append(m.getOperation()).append(' ').append(Out.num(m.getAmount())).append(' ').append(m.getUniqueId()).append(']');
                Out.line(b.toString());
            }
            if (l.isLeashed()) Out.line("  leashed to: " + l.getLeashHolder().getName());
        }
        Location l = e.getLocation();
        Out.line("  location: " + l.getWorld().getName() + " " + Out.num(l.getX()) + " " + Out.num(l.getY()) + " " + Out.num(l.getZ())
                + " yaw " + Out.num(l.getYaw()) + (e.isOnGround() ? " (on ground)" : " (in the air)"));
        Out.line("  state: " + (e.isValid() ? "in world" : e.isDead() ? "dead or removed" : "not in world"));
        if (!e.getPassengers().isEmpty()) Out.line("  passengers: " + String.join(", ", e.getPassengers().stream().map(Entity::getName).toList()));
        var pdc = e.getPersistentDataContainer();
        for (var key : pdc.getKeys().stream().sorted(java.util.Comparator.comparing(Object::toString)).toList()) {
            Object v = pdc.has(key, PersistentDataType.STRING) ? "\"" + pdc.get(key, PersistentDataType.STRING) + "\""
                    : pdc.has(key, PersistentDataType.INTEGER) ? pdc.get(key, PersistentDataType.INTEGER)
                    : pdc.has(key, PersistentDataType.BYTE) ? pdc.get(key, PersistentDataType.BYTE) + "b" : "?";
            Out.line("  data " + key + " = " + v);
        }
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(args);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (!console.stopped() && (line = in.readLine()) != null) console.handle(line);
        }
        console.close();
        System.exit(0);
    }
}
