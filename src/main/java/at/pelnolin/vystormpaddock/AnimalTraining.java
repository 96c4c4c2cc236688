/*
 * Runs training sessions in which an owner mounted on their own adult animal either rides it to
 * earn speed levels or makes clean jumps to earn jump levels, and turns the stored levels into
 * attribute modifiers. open builds a menu whose entries call command, which validates the request
 * and puts a Session in a map keyed by player UUID. tick, given a millisecond timestamp comparable
 * with System.currentTimeMillis, checks each session and passes it to sample, which measures
 * movement, writes updated TrainingProgress into the animal's persistent data and reapplies the
 * modifiers. configure must run first, since every method reads the targets, steps and level cap
 * it sets.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.compat.CompatInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;

final class AnimalTraining implements Listener {
    /**
     * Key for the encoded TrainingProgress string kept on the animal itself, so levels follow the
     * animal rather than the player or the plugin.
     */
    private static final NamespacedKey DATA = new NamespacedKey("vystormpaddock", "training_v1");
    /**
     * Name-based UUIDs come out the same on every run, so modifier looks up the existing modifier
     * by this id and replaces it instead of stacking a second one.
     */
    private static final UUID SPEED = UUID.nameUUIDFromBytes(
            "vystormpaddock:training_speed".getBytes(StandardCharsets.UTF_8));
    private static final UUID JUMP = UUID.nameUUIDFromBytes(
            "vystormpaddock:training_jump".getBytes(StandardCharsets.UTF_8));
    /**
     * Per-player exercise state: last is the previously sampled location, takeoff and peak follow
     * a jump while airborne, grounded is the on-ground state at the previous sample, recovering
     * pauses progress until the stored cooldown ends, and nextHint throttles jump feedback.
     */
    private static final class Session {
        final AbstractHorse animal;
        final boolean ride;
        final long started;
        Location last;
        Location takeoff;
        double peak;
        boolean grounded;
        boolean recovering;
        long nextHint;
        Session(AbstractHorse animal, boolean ride, long now) {
            this.animal = animal;
            this.ride = ride;
            this.started = now;
            this.last = animal.getLocation();
            this.grounded = animal.isOnGround();
        }
    }
    private final PaddockPlugin plugin;
    private final CompatInterface compat;
    /**
     * Keyed by player UUID, so a player has at most one session, and starting a new exercise
     * replaces any running one.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    private boolean enabled;
    private int levels;
    private int jumpTarget;
    /**
     * rideTarget is in thousandths of a block, matching the ride units counted in sample; cooldown
     * is in milliseconds.
     */
    private long rideTarget;
    private long cooldown;
    private double speedStep;
    private double jumpStep;
    AnimalTraining(PaddockPlugin plugin, CompatInterface compat) {
        this.plugin = plugin;
        this.compat = compat;
    }
    /**
     * Clamps every setting into range; with max-level 5 the per-level steps are capped at .05/5 =
     * .01 speed and .15/5 = .03 jump, so the full bonus never exceeds .05 and .15 whatever the
     * level count, and ride-metres 300 becomes a target of 300000 units.
     */
    void configure() {
        FileConfiguration config = plugin.getConfig();
        // Training also depends on the CLAIMS feature, because may checks ownership through
        // plugin.claims().
        enabled = config.getBoolean("training.enabled", true)
                && PaddockPlugin.enabled(plugin, Feature.CLAIMS);
        levels = Math.clamp(config.getInt("training.max-level", 5), 1, 10);
        rideTarget = Math.clamp(config.getLong("training.ride-metres", 300), 4, 10000) * 1000;
        jumpTarget = Math.clamp(config.getInt("training.jumps", 12), 1, 1000);
        cooldown = Math.clamp(config.getLong("training.cooldown-seconds", 60), 0, 86400) * 1000;
        speedStep = bounded(config.getDouble("training.speed-per-level", .005), .05 / levels);
        jumpStep = bounded(config.getDouble("training.jump-per-level", .02), .15 / levels);
        if (!enabled) {
            // Iterates over a copy because end removes entries from the map.
            for (UUID id : List.copyOf(sessions.keySet())) {
                end(id, "training-stopped");
            }
        }
    }
    /**
     * NaN or infinite config values become 0, which means no bonus; negative values are clamped to
     * 0 as well.
     */
    private static double bounded(double value, double max) {
        return Double.isFinite(value) ? Math.clamp(value, 0, max) : 0;
    }
    /**
     * Removes the session before anything else, so it is ended even when the player is offline or
     * the stored data fails to decode; in that failure case the player gets the unavailable
     * message instead of a status.
     */
    private void end(UUID id, String reason) {
        Session session = sessions.remove(id);
        if (session == null) return;
        Player player = Bukkit.getPlayer(id);
        if (player == null) return;
        plugin.lang().send(player, reason);
        try {
            plugin.lang().send(player, "training-status",
                    statusValues(read(session.animal)));
        } catch (RuntimeException invalid) {
            plugin.lang().send(player, "training-unavailable");
        }
    }
    void close() {
        sessions.clear();
    }
    /**
     * Every condition for training at once: feature enabled, permission, survival mode, a training
     * world, the animal is not a pet, is adult, and is owned by this player according to claims.
     */
    private boolean may(Player player, AbstractHorse horse) {
        return enabled && player.hasPermission("vystormpaddock.train")
                && player.getGameMode() == GameMode.SURVIVAL
                && plugin.trainingWorld(player.getWorld())
                && !Claims.pet(horse) && horse.isAdult()
                && player.getUniqueId().equals(plugin.claims().owner(horse));
    }
    /**
     * Shows a status book with no action, then either a stop entry while a session runs, or ride
     * and jump entries only for stats still below the level cap whose attribute exists on this
     * animal.
     */
    void open(Player player) {
        if (!(player.getVehicle() instanceof AbstractHorse horse)
                || !may(player, horse)) {
            plugin.lang().send(player, "training-requirements");
            return;
        }
        try {
            TrainingProgress progress = read(horse);
            List<ChoiceMenu.Choice> choices = new ArrayList<>();
            String status = plugin.lang().plain(player, "training-status",
                    statusValues(progress));
            choices.add(new ChoiceMenu.Choice(Material.BOOK, status, null));
            if (sessions.containsKey(player.getUniqueId())) {
                exercise(choices, player, horse, "stop", Material.BARRIER);
            } else {
                if (progress.speedLevel() < levels
                        && attribute(horse, true) != null) {
                    exercise(choices, player, horse, "ride", Material.SADDLE);
                }
                if (progress.jumpLevel() < levels
                        && attribute(horse, false) != null) {
                    exercise(choices, player, horse, "jump", Material.OAK_FENCE);
                }
            }
            ChoiceMenu.open(plugin, player,
                    plugin.lang().plain(player, Feature.TRAINING.label()),
                    choices, 0);
        } catch (RuntimeException invalid) {
            plugin.lang().send(player, "training-unavailable");
        }
    }
    /**
     * Placeholder name/value pairs for messages; ride progress is shown in whole blocks, and the
     * remaining cooldown is rounded up to seconds, so 1500 ms left shows as (1500+999)/1000 = 2
     * and an expired cooldown shows 0.
     */
    private Object[] statusValues(TrainingProgress data) {
        return new Object[]{
                "speed", data.speedLevel(), "jump", data.jumpLevel(), "max",
                levels, "ride", data.riding() / 1000, "rideGoal",
                rideTarget / 1000, "jumps", data.jumps(), "jumpGoal",
                jumpTarget, "cooldown",
                Math.max(0, (data.cooldownUntil()
                        - System.currentTimeMillis() + 999) / 1000)
        };
    }
    /**
     * The action runs when clicked, possibly much later, so it rechecks that the player is still
     * on the same animal and still qualifies, then runs the command and reopens the menu to show
     * the new state.
     */
    private void exercise(List<ChoiceMenu.Choice> choices, Player player,
                          AbstractHorse horse, String action, Material icon) {
        choices.add(new ChoiceMenu.Choice(
                icon,
                plugin.lang().plain(player, "commands.paddock.values." + action),
                () -> {
                    if (player.getVehicle() != horse
                            || !may(player, horse)) {
                        plugin.lang().send(player, "training-requirements");
                        return;
                    }
                    command(player, action);
                    open(player);
                }));
    }
    void command(Player player, String action) {
        if (!enabled) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        // Stop is handled before the mount check, so a player can end a session after dismounting;
        // it sends no status, unlike end.
        if ("stop".equals(action)) {
            sessions.remove(player.getUniqueId());
            plugin.lang().send(player, "training-stopped"); return;
        }
        // The region flag check applies only to starting an exercise; status requests are not
        // gated by it.
        if (("ride".equals(action) || "jump".equals(action)) && !plugin.flags()
                .allowedOrTell(PaddockFlags.Key.HORSE_TRAINING,
                        player, player.getLocation())) {
            return;
        }
        if (!(player.getVehicle() instanceof AbstractHorse horse)
                || !may(player, horse)) {
            plugin.lang().send(player, "training-requirements"); return;
        }
        try {
            TrainingProgress data = read(horse);
            // Reapplies modifiers from the stored levels on every valid command, so attribute
            // values follow changed step settings.
            apply(horse, data);
            if (action == null || action.equals("status")) {
                plugin.lang().send(player, "training-status",
                        statusValues(data)); return;
            }
            if (!action.equals("ride") && !action.equals("jump")) {
                plugin.lang().send(player, "training-usage"); return;
            }
            boolean ride = action.equals("ride");
            if ((ride ? data.speedLevel() : data.jumpLevel()) >= levels) {
                plugin.lang().send(player, "training-max"); return;
            }
            if (attribute(horse, ride) == null) {
                plugin.lang().send(player, "training-unavailable"); return;
            }
            long now = System.currentTimeMillis();
            Session session = new Session(horse, ride, now);
            // If the stored cooldown has not passed, the session starts paused and sample releases
            // it once the cooldown expires.
            session.recovering = data.cooldownUntil() > now;
            sessions.put(player.getUniqueId(), session);
            if (session.recovering) {
                plugin.lang().send(player, "training-status",
                        statusValues(data));
            }
            plugin.lang().send(player, ride ? "training-ride"
                    : "training-jump", "target",
                    ride ? rideTarget / 1000 : jumpTarget);
        } catch (RuntimeException invalid) {
            // A decoding failure leaves the stored data untouched; only a warning is logged.
            plugin.lang().send(player, "training-unavailable");
            plugin.getLogger().warning("Training data retained: "
                    + invalid.getMessage());
        }
    }
    /**
     * Ends sessions whose player is gone, has dismounted, lost the animal or no longer qualifies,
     * or that ran longer than 600000 ms, which is ten minutes; leaving the flagged area ends them
     * with a boundary message.
     */
    void tick(long now) {
        // Iterates over a copy because end and sample remove entries.
        for (var entry : List.copyOf(sessions.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            Session session = entry.getValue();
            AbstractHorse horse = session.animal;
            if (player == null || !player.isOnline()
                    || player.getVehicle() != horse || !horse.isValid()
                    || horse.isDead() || !may(player, horse)
                    || now - session.started > 600000) {
                end(entry.getKey(), now - session.started > 600000
                        ? "training-timeout" : "training-stopped");
                continue;
            }
            if (!plugin.flags().allowed(PaddockFlags.Key.HORSE_TRAINING,
                    player, player.getLocation())) {
                end(entry.getKey(), "training-boundary");
                continue;
            }
            try {
                sample(player, session, now);
            } catch (RuntimeException failure) {
                // Removes the entry directly rather than through end, since end would read the
                // failing animal data again.
                sessions.remove(entry.getKey());
                plugin.lang().send(player, "training-unavailable");
                plugin.getLogger().warning("Training stopped; animal data retained: "
                        + failure.getMessage());
            }
        }
    }
    /**
     * A move of more than 8 blocks (squared distance 64) or a world change between two samples
     * counts as a teleport and ends the session.
     */
    private void sample(Player player, Session session, long now) {
        AbstractHorse horse = session.animal;
        Location at = horse.getLocation();
        Location last = session.last;
        session.last = at;
        if (at.getWorld() != last.getWorld()
                || at.distanceSquared(last) > 64) {
            end(player.getUniqueId(), "training-teleport"); return;
        }
        TrainingProgress previous = read(horse);
        // While recovering, jump tracking is reset, so a jump that began during cooldown is not
        // counted once it ends, and nothing accrues until cooldownUntil has passed.
        if (session.recovering) {
            session.takeoff = null;
            session.grounded = horse.isOnGround();
            if (previous.cooldownUntil() > now) return;
            session.recovering = false;
            plugin.lang().send(player, "training-ready");
            return;
        }
        // Ride units are the horizontal distance covered while on the ground, in thousandths of a
        // block; moving 0.3 blocks between samples adds 300.
        long units = 0;
        if (session.ride && horse.isOnGround()) {
            units = Math.round(Math.hypot(at.getX() - last.getX(),
                    at.getZ() - last.getZ()) * 1000);
        }
        if (!session.ride) {
            boolean ground = horse.isOnGround();
            // Takeoff is the last grounded location, and peak starts at the first airborne height.
            if (session.grounded && !ground) {
                session.takeoff = last;
                session.peak = at.getY();
            }
            if (session.takeoff != null) {
                session.peak = Math.max(session.peak, at.getY());
            }
            // On landing the jump is judged by height gained, horizontal distance and landing
            // height; a valid jump counts one unit, otherwise a hint is shown at most every 4000
            // ms and never during cooldown.
            if (!session.grounded && ground && session.takeoff != null) {
                Location from = session.takeoff;
                String issue = jumpIssue(session.peak - from.getY(),
                        Math.hypot(at.getX() - from.getX(),
                                at.getZ() - from.getZ()),
                        at.getY() - from.getY());
                if (issue == null) units = 1;
                else if (now >= session.nextHint
                        && previous.cooldownUntil() <= now) {
                    plugin.lang().actionBar(player, issue);
                    session.nextHint = now + 4000;
                }
                session.takeoff = null;
            }
            session.grounded = ground;
        }
        TrainingProgress next = previous.add(session.ride, units,
                session.ride ? rideTarget : jumpTarget, levels, now,
                cooldown);
        // Valid jumps give immediate action-bar feedback, since a single jump is otherwise easy to
        // miss.
        if (!session.ride && units > 0 && !next.equals(previous)) {
            plugin.lang().actionBar(player, "training-status",
                    statusValues(next));
        }
        // Unchanged progress writes nothing, which avoids a persistent data write on every sample.
        if (next.equals(previous)) return;
        horse.getPersistentDataContainer().set(
                DATA, PersistentDataType.STRING, next.encode());
        apply(horse, next);
        // After a level-up the session pauses if the new progress carries a cooldown, and reaching
        // the cap for the trained stat ends the session with no further message.
        if (next.speedLevel() != previous.speedLevel()
                || next.jumpLevel() != previous.jumpLevel()) {
            session.recovering = next.cooldownUntil() > now;
            plugin.lang().send(player, "training-level",
                    "speed", next.speedLevel(), "jump",
                    next.jumpLevel(), "max", levels);
            plugin.lang().send(player, "training-status",
                    statusValues(next));
            if ((session.ride ? next.speedLevel() : next.jumpLevel())
                    >= levels) {
                sessions.remove(player.getUniqueId());
            }
        }
    }
    /**
     * Returns the message key for the first failed rule, or null for a valid jump; height .8,
     * distance 2.5 and landing -.5 pass, while height .5 fails on height whatever the distance.
     */
    static String jumpIssue(double height, double distance, double landing) {
        if (height < .6) return "training-jump-height";
        if (distance < 2) return "training-jump-distance";
        return Math.abs(landing) > 1 ? "training-jump-landing" : null;
    }
    /**
     * Passes null to decode when the animal has no stored data; callers catch RuntimeException
     * from decoding.
     */
    static TrainingProgress read(AbstractHorse horse) {
        return TrainingProgress.decode(horse.getPersistentDataContainer()
                .get(DATA, PersistentDataType.STRING));
    }
    /**
     * Resolves the attribute through compat under its current or older name; null means this
     * animal can't be trained in that stat, which open and command check.
     */
    private AttributeInstance attribute(AbstractHorse horse, boolean ride) {
        return horse.getAttribute(ride ? compat.server()
                .attribute("MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED")
                : compat.server().attribute("JUMP_STRENGTH",
                "GENERIC_JUMP_STRENGTH"));
    }
    /**
     * The bonus is level times step, with the level capped at the current maximum, so lowering
     * max-level also shrinks existing bonuses; speed level 3 with step .01 gives .03.
     */
    private void apply(AbstractHorse horse, TrainingProgress data) {
        modifier(attribute(horse, true), SPEED, "vystormpaddock_training_speed",
                Math.min(levels, data.speedLevel()) * speedStep);
        modifier(attribute(horse, false), JUMP, "vystormpaddock_training_jump",
                Math.min(levels, data.jumpLevel()) * jumpStep);
    }
    /**
     * Keeps a modifier whose amount already matches, otherwise removes by id and adds a new
     * ADD_NUMBER modifier only if the amount is positive, so level 0 leaves no modifier.
     */
    private void modifier(AttributeInstance attribute, UUID id,
                          String name, double amount) {
        if (attribute == null) return;
        AttributeModifier old = compat.gameplay().getModifier(attribute, id);
        if (old != null && Double.compare(old.getAmount(), amount) == 0) return;
        compat.gameplay().removeModifier(attribute, id);
        if (amount > 0) {
            attribute.addModifier(new AttributeModifier(
                    id, name, amount, AttributeModifier.Operation.ADD_NUMBER));
        }
    }
    /**
     * At MONITOR with ignoreCancelled, only teleports that actually happen end a session; all
     * sessions are scanned because the map is keyed by player, not by animal.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleport(EntityTeleportEvent e) {
        for (var entry : List.copyOf(sessions.entrySet())) {
            if (entry.getValue().animal.equals(e.getEntity())) {
                end(entry.getKey(), "training-teleport");
            }
        }
    }
    public void teleported(PlayerTeleportEvent e) {
        end(e.getPlayer().getUniqueId(), "training-teleport");
    }
    @EventHandler
    public void quit(PlayerQuitEvent e) {
        // Quitting drops the session without messages, since the player can no longer receive
        // them.
        sessions.remove(e.getPlayer().getUniqueId());
    }
}
