/*
 * Times mounted horse races for online players from one repeating task and serves the race and
 * course commands and a paged chest menu. A player who joins at a course's start waits in the
 * ready map; leaving the start radius moves them into the runs map and starts the clock. Each tick
 * then advances the run's checkpoint index until it passes the last point, and finish settles bets
 * and records the time. A best time that fails to save sits in the pending list until a retry
 * writes it. Course edits pass through confirmation callbacks that re-check state, archive,
 * change, save and end affected runs through endRuns; start must run before any tick.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Horse races on courses: a mounted rider waits at the start point, timing starts
 * on leaving it, checkpoints are passed in order, and reaching the last one times
 * the run and records a personal best.
 * <p>
 * Leaving the horse, the course's world or an area where racing is allowed ends
 * the run.
 * <p>
 * One repeating task drives the races, the payment retries and the training ticks.
 */
final class RaceTracker implements Listener {

    /** Everything measured about one run in progress. */
    private static final class Run {
        /**
         * Compared by identity with races.get(name) in configure, retryRecords and endRuns, so a
         * run on a reloaded or replaced course object counts as a run on a changed course.
         */
        final Races.Course course;
        /**
         * Wall-clock milliseconds taken when the rider left the start radius; both the elapsed
         * time and the timeout are measured from it.
         */
        final long started;
        /**
         * Index into course.points of the checkpoint to reach next. It starts at 1 because index 0
         * is the start point, and reaching points().size() means finished: with a start and three
         * checkpoints there are 4 points, so the run finishes when this becomes 4.
         */
        int next = 1;
        Run(Races.Course course, long started) { this.course = course; this.started = started; }
    }

    /**
     * Bets, payments, region flags, language, panels and confirmations are all reached through
     * this plugin reference.
     */
    private final PaddockPlugin plugin;
    /** The Vystorm Core API: tasks, compat, the offline inbox. */
    private final API core;
    /**
     * Holds the course objects and their times; loaded in configure and written by save after
     * every accepted change.
     */
    private final Races races;

    /**
     * Timed runs keyed by player UUID. A player is never in both this map and ready, because tick
     * removes the ready entry before adding a run, and join refuses while a run exists.
     */
    private final Map<UUID, Run> runs = new HashMap<>();
    /** Standing at the start point: betting is open, timing starts on the way out,
     *  and a checked-area boundary throws the number away. */
    private final Map<UUID, Races.Course> ready = new HashMap<>();
    /** The last region-flag verdict per rider, reused for up to five ticks while
     *  the rider stays in the same block. */
    private record AreaSample(Location at, long tick, boolean allowed) {}
    /**
     * Cleared in configure, stop and on quit, so a verdict never outlives the configuration or the
     * session it was taken in.
     */
    private final Map<UUID, AreaSample> areaSamples = new HashMap<>();

    /**
     * Set by start; still null if stop runs before start, which stop checks.
     */
    private TaskGroup tasks;
    /** A best time that could not be written to races.yml; re-applied and
     *  re-saved until the save succeeds. */
    private record Pending(Races.Course course, Races.Time time) {}
    /**
     * Filled by finish when a best time cannot be saved; drained by retryRecords and trimmed by
     * endRuns when the course changes.
     */
    private final List<Pending> pending = new ArrayList<>();
    /**
     * Counts tick calls and is incremented first, so the first call sees 1; the payment retry, the
     * area cache age and every periodic display are derived from it.
     */
    private long ticks;

    private boolean enabled = true;
    private boolean announceRecords = true;
    private boolean showCheckpoints = true;
    /** true: records are announced in chat to everyone not muting them;
     *  false (default): fireworks at the record rider only. */
    private boolean recordsInChat;
    /**
     * Ten minutes by default; configure overwrites it from whole minutes.
     */
    private long maxMillis = 600_000L;
    /**
     * Start radius given to newly created courses; kept within 1 to 16 by configure.
     */
    private double defaultRadius = 4.0D;

    RaceTracker(PaddockPlugin plugin, API core, Races races) {
        this.plugin = plugin;
        this.core = core;
        this.races = races;
    }

    /** Sets how records are announced. */
    void recordsInChat(boolean on) { this.recordsInChat = on; }

    /**
     * Applies the settings, reloads courses and ends whatever no longer matches. maxMinutes below
     * 1 is raised to 1, and the long literal keeps the product from overflowing int: 10 gives
     * 600000 ms. A radius of 20 becomes 16 and 0.5 becomes 1.0.
     */
    void configure(boolean enabled, int maxMinutes, double defaultRadius,
                   boolean announceRecords, boolean showCheckpoints) {
        this.enabled = enabled;
        this.maxMillis = Math.max(1, maxMinutes) * 60_000L;
        this.defaultRadius = Math.clamp(defaultRadius, 1.0D, 16.0D);
        this.announceRecords = announceRecords;
        this.showCheckpoints = showCheckpoints;
        // Reload the courses and drop runs on courses that changed or vanished.
        try {
            // On a read failure the previously loaded course objects stay, so the identity checks
            // below keep their runs alive.
            races.load();
        } catch (IOException failure) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not read races.yml; retaining the last valid courses", failure);
        }
        // Iterates over copies because endRuns removes entries from runs and ready; several riders
        // on one course call endRuns for it repeatedly, and the later calls find nothing left.
        // When racing is switched off, every run and waiting start is ended and refunded.
        for (Run run : List.copyOf(runs.values())) {
            if (!enabled || races.get(run.course.name()) != run.course) endRuns(run.course);
        }
        for (Races.Course course : List.copyOf(ready.values())) {
            if (!enabled || races.get(course.name()) != course) endRuns(course);
        }
        // Cached verdicts belong to the previous configuration.
        areaSamples.clear();
    }

    boolean enabled() { return enabled; }

    Races races() { return races; }

    /**
     * Opens the "races" task group and schedules tick every server tick after a one-tick delay;
     * call once, after the constructor.
     */
    void start() {
        this.tasks = core.tasks().of(plugin.host, "races");
        tasks.timer(1L, 1L, this::tick);
    }

    /**
     * Tries one last write of held records while courses are still loaded, then closes the timer
     * and forgets all runs and waiting starts without calling the bet callbacks.
     */
    void stop() {
        if (!pending.isEmpty()) retryRecords();   // one last, best-effort write
        if (tasks != null) tasks.close();
        runs.clear();
        ready.clear();
        areaSamples.clear();
    }

    private Lang lang() {
        return plugin.lang();
    }

    /**
     * Housekeeping first (record retries, payment retries, training), which runs even when racing
     * is off or no course exists; then each online player is handled as either waiting at a start
     * or running.
     */
    private void tick() {
        ticks++;
        // Every 200 ticks, which is ten seconds at the normal 20 ticks per second.
        if (!pending.isEmpty() && ticks % 200L == 0L) retryRecords();
        // On the very first tick and then every 1200 ticks, one minute at 20 ticks per second.
        if (ticks == 1L || ticks % 1200L == 0L) plugin.retryPayments(true);
        // The training stable is ticked every five ticks.
        if (ticks % 5L == 0L && plugin.training() != null)
            plugin.training().tick(System.currentTimeMillis());
        // Everything below concerns racing only, so a disabled feature or an empty course list
        // ends the tick here.
        if (!enabled || races.courses().isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            Run run = runs.get(id);
            // Any horse-like mount counts, since the check is against AbstractHorse.
            boolean riding = player.getVehicle() instanceof AbstractHorse;
            Location at = player.getLocation();
            // No run yet: the player can only be waiting at a start, or idle.
            if (run == null) {
                // Losing the mount or the race permission while waiting cancels the open bets.
                if (!riding || !player.hasPermission("vystormpaddock.race")) {
                    // Off the horse or not allowed to race: a waiting start is dropped.
                    if (ready.remove(id) != null) plugin.betsCancelled(id);
                    continue;
                }
                // Mounted and standing at the start point of a course: betting is
                // live until timing starts; a checked-area boundary or another
                // world discards the number.
                Races.Course readyCourse = ready.get(id);
                // Players who never joined a course are idle and skipped.
                if (readyCourse == null) continue;
                // Leaving the permitted area or the course's world while waiting refunds through
                // refundBoundary and drops the waiting start.
                if (!racingAllowed(player, at)
                        || !readyCourse.world().equals(at.getWorld().getName())) {
                    ready.remove(id);
                    plugin.refundBoundary(id);
                    lang().send(player, "race-boundary", "course", readyCourse.display());
                } else if (!Races.reached(readyCourse.points().getFirst(),
                        readyCourse.radius(), at.getX(), at.getY(), at.getZ())) {
                    ready.remove(id);
                    runs.put(id, new Run(readyCourse, now));   // the stopwatch starts here
                    plugin.betsLocked(player, readyCourse);
                    player.playSound(at, Sound.ENTITY_HORSE_ANGRY, 1.0F, 1.0F);
                    // The total counts every point after the start.
                    lang().send(player, "race-go", "course", readyCourse.display(),
                            "total", Integer.toString(readyCourse.points().size() - 1));
                } else if (ticks % 20L == 0L) {
                    lang().actionBar(player, "race-ready", "course", readyCourse.display());
                }
                continue;
            }
            // A running rider who dismounts or changes world is cancelled, which settles bets as
            // unfinished.
            if (!riding || !at.getWorld().getName().equals(run.course.world())) {
                cancel(player, "race-cancelled");
                continue;
            }
            // Unlike cancel, leaving the allowed area refunds the bets through refundBoundary
            // instead of settling them.
            if (!racingAllowed(player, at)) {
                runs.remove(id);
                lang().send(player, "race-boundary", "course", run.course.display());
                plugin.refundBoundary(id);
                continue;
            }
            // Strictly longer than maxMillis: a run of exactly 600000 ms with the default limit
            // still continues.
            if (now - run.started > maxMillis) {
                cancel(player, "race-timeout");                  // clocked out
                continue;
            }
            // Races.advance returns the checkpoint index to aim for from this position; any change
            // from run.next counts as progress.
            int next = Races.advance(run.course, run.next, at.getX(), at.getY(), at.getZ());
            if (next != run.next) {
                run.next = next;
                // Past the last point: finish removes the run, so nothing below runs for it this
                // tick.
                if (next >= run.course.points().size()) {
                    finish(player, run, now);
                    continue;
                }
                // The bell plays only for intermediate checkpoints; finishing plays its own sound.
                player.playSound(at, Sound.BLOCK_NOTE_BLOCK_BELL, 1.0F, 1.6F);
            }
            // Every 4 ticks the action bar shows time, target, direction and 3D distance. The
            // nested hypot combines horizontal and vertical parts: dx 3 and dz 4 give 5, and with
            // a height gap of 12 the distance is 13.
            if (ticks % 4L == 0L) {
                // run.next is below points().size() here, because the finished case continued
                // above.
                double[] target = run.course.points().get(run.next);
                double dx = target[0] - at.getX();
                double dz = target[2] - at.getZ();
                lang().actionBar(player, "race-progress",
                        "time", Races.time(now - run.started),
                        "checkpoint", Integer.toString(run.next),
                        "total", Integer.toString(run.course.points().size() - 1),
                        "arrow", Herd.arrow(at.getYaw(), dx, dz),
                        "distance", Herd.distance(
                                Math.hypot(Math.hypot(dx, dz),
                                        target[1] - at.getY())));
            }
            // Every 10 ticks particles mark the next checkpoint 1.5 blocks above its point;
            // player.spawnParticle shows them to this rider only.
            if (showCheckpoints && ticks % 10L == 0L) {
                double[] point = run.course.points().get(run.next);
                player.spawnParticle(Particle.END_ROD, point[0], point[1] + 1.5D, point[2],
                        8, 0.3D, 1.0D, 0.3D, 0.01D);
            }
        }
    }

    /** The region flag's verdict, remembered for five ticks while the rider
     *  stays in the same block. */
    private boolean racingAllowed(Player player, Location at) {
        // A cached verdict is reused when younger than five ticks and taken in the same world and
        // block. A sample from tick 100 answers through tick 104; at tick 105, or one block over,
        // the flag is asked again.
        UUID id = player.getUniqueId();
        AreaSample last = areaSamples.get(id);
        if (last != null && ticks - last.tick() < 5L
                && last.at().getWorld() == at.getWorld()
                && last.at().getBlockX() == at.getBlockX()
                && last.at().getBlockY() == at.getBlockY()
                && last.at().getBlockZ() == at.getBlockZ()) {
            return last.allowed();
        }
        // The fresh verdict replaces the old sample, stamped with the current tick.
        boolean allowed = plugin.flags().allowed(PaddockFlags.Key.HORSE_RACES, player, at);
        areaSamples.put(id, new AreaSample(at, ticks, allowed));
        return allowed;
    }

    /**
     * Does nothing when no run exists, so teleports and quits can call it freely; -1 tells the bet
     * settlement the run did not finish.
     */
    private void cancel(Player player, String reason) {
        Run run = runs.remove(player.getUniqueId());
        if (run != null) {
            lang().send(player, reason, "course", run.course.display());
            plugin.betsSettled(player.getUniqueId(), -1L);   // no finish, no payout
        }
    }

    /**
     * Bets are settled with the elapsed time before any record is touched, so the payout does not
     * depend on whether the save succeeds.
     */
    private void finish(Player player, Run run, long now) {
        runs.remove(player.getUniqueId());
        long millis = now - run.started;
        plugin.betsSettled(player.getUniqueId(), millis);
        Races.Course course = run.course;
        // Taken before recording: to detect a new record, and to restore the
        // old time when the save fails.
        List<Races.Time> before = Races.top(course, 1);
        Races.Time previous = course.times().get(player.getUniqueId());
        // The boolean result is used as "this is a new personal best", and only then is a save
        // needed.
        boolean best = Races.record(course, player.getUniqueId(), player.getName(), millis, now);
        // On a failed save the new entry is held in pending and the in-memory times go back to the
        // previous entry, so the leaderboard matches the file; the rider is told the record is
        // pending and no finish message or announcement follows.
        if (best && !save()) {
            pending.add(new Pending(course,
                    course.times().get(player.getUniqueId())));
            if (previous == null) course.times().remove(player.getUniqueId());
            else course.times().put(player.getUniqueId(), previous);
            lang().send(player, "record-pending",
                    "course", course.display(), "time", Races.time(millis));
            return;
        }
        // Rank is read after the time has been recorded, so it reflects this finish when it was a
        // best.
        int rank = Races.rank(course, player.getUniqueId());
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8F, 1.2F);
        lang().send(player, best ? "race-finish-best" : "race-finish",
                "course", course.display(),
                "time", Races.time(millis),
                "rank", Integer.toString(rank),
                "best", Races.time(course.times().get(player.getUniqueId()).millis()));
        // A first-ever record crowns nobody.
        boolean newRecord = best && rank == 1
                && (before.isEmpty() || millis < before.getFirst().millis());
        if (newRecord && announceRecords && !before.isEmpty()) {
            announceRecord(course, player, player.getName(), millis);
        }
    }

    /** Publishes a freshly saved record; used by the direct path and the pending retry. */
    private void announceRecord(Races.Course course, Player rider, String name, long millis) {
        // Two modes: fireworks at the rider when recordsInChat is off, a chat line to every online
        // player otherwise.
        if (!recordsInChat) {
            // Fireworks at the record rider's position only; failures of these
            // cosmetic effects are ignored.
            if (rider != null && rider.isOnline()) {
                // The effect is placed 1.5 blocks above the rider's feet.
                Location at = rider.getLocation().add(0, 1.5, 0);
                try {
                    rider.getWorld().spawnParticle(Particle.FIREWORK, at, 60, 0.6, 0.8, 0.6, 0.12);
                } catch (RuntimeException | LinkageError ignored) {}
                try {
                    rider.getWorld().playSound(at, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.0F, 1.0F);
                } catch (RuntimeException | LinkageError ignored) {}
            }
            return;
        }
        // In chat mode the rider argument is not needed, so a record held for an offline rider is
        // still announced here.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!PaddockPlugin.muted(online, "records")) {
                lang().send(online, "race-record",
                        "player", name,
                        "course", course.display(),
                        "time", Races.time(millis));
            }
        }
    }

    /** Writes held results once more; ones that are no longer a best time are dropped. */
    private void retryRecords() {
        // An explicit iterator allows removing the entry being handled while walking the list.
        for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
            Pending result = it.next();
            Races.Course course = result.course();
            Races.Time time = result.time();
            // A course replaced by a reload or deleted is a different object, or gone, so its held
            // time is dropped.
            if (races.get(course.name()) != course) {
                it.remove();
                continue;
            }
            // Snapshots taken before re-recording, exactly as in finish, to judge a new record and
            // to undo on failure.
            List<Races.Time> before = Races.top(course, 1);
            Races.Time previous = course.times().get(time.player());
            // The held time is re-applied with its own original timestamp; if it is no longer a
            // best, for example because the rider has since saved a faster run, it is dropped.
            if (!Races.record(course, time.player(), time.name(), time.millis(), time.at())) {
                it.remove();
                continue;
            }
            // A failed save stops the whole pass, leaving this and every later entry for the next
            // retry 200 ticks on.
            if (!save()) {
                // Still not saved: restore the previous time so the next retry
                // compares against it again.
                if (previous == null) course.times().remove(time.player());
                else course.times().put(time.player(), previous);
                return;
            }
            it.remove();
            Player online = Bukkit.getPlayer(time.player());
            Object[] placeholders = {"course", course.display(), "time", Races.time(time.millis()),
                    "best", Races.time(time.millis()), "rank", Races.rank(course, time.player())};
            // An offline rider gets the finish message through the core's inbox instead of chat.
            if (online == null) {
                core.message().inbox().send(plugin.host, time.player(), "race-finish-best", placeholders);
            } else {
                lang().send(online, "race-finish-best", placeholders);
            }
            // Announced only when it beats a record that existed before re-recording; a first time
            // on an empty course is not announced.
            if (announceRecords && !before.isEmpty() && time.millis() < before.getFirst().millis()) {
                announceRecord(course, online, time.name(), time.millis());
            }
        }
    }

    /**
     * Logs the failure and returns false, so every caller can roll its in-memory change back or
     * report it.
     */
    private boolean save() {
        try {
            races.save();
            return true;
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not save races.yml", failure);
            return false;
        }
    }

    /** Drops the teleported player's waiting start and running race. */
    public void onTeleport(PlayerTeleportEvent event) {
        // A teleport cancels a waiting start along with its bets and cancels a running race, with
        // its bets settled as unfinished.
        if (ready.remove(event.getPlayer().getUniqueId()) != null)
            plugin.betsCancelled(event.getPlayer().getUniqueId());
        cancel(event.getPlayer(), "race-cancelled");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears all per-player state; a running race settles as unfinished, a waiting start
        // cancels its bets, as in tick.
        areaSamples.remove(event.getPlayer().getUniqueId());
        if (runs.remove(event.getPlayer().getUniqueId()) != null)
            plugin.betsSettled(event.getPlayer().getUniqueId(), -1L);
        if (ready.remove(event.getPlayer().getUniqueId()) != null)
            plugin.betsCancelled(event.getPlayer().getUniqueId());
    }

    // ---------- commands ----------

    /** {@code /paddock race}: the menu, {@code stop}, {@code join <course>} or a course's info. */
    void race(Player player, String[] args) {
        // Checks run in order: feature switch, permission, then the subcommand; with no subcommand
        // the menu opens.
        if (!enabled) { lang().send(player, "feature-off"); return; }
        if (!player.hasPermission("vystormpaddock.race")) { lang().send(player, "denied"); return; }
        if (args.length < 2) {
            open(player);
            return;
        }
        // Stops a running race first; otherwise drops a waiting start and cancels its bets.
        if (args[1].equalsIgnoreCase("stop")) {
            if (runs.containsKey(player.getUniqueId())) {
                cancel(player, "race-cancelled");
            } else if (ready.containsKey(player.getUniqueId())) {
                Races.Course course = ready.remove(player.getUniqueId());
                plugin.betsCancelled(player.getUniqueId());
                lang().send(player, "race-cancelled", "course", course.display());
            } else {
                lang().send(player, "race-not-running");
            }
            return;
        }
        // The course name is everything after the five characters "join ": "join Oval" gives
        // "Oval".
        if (args[1].startsWith("join ")) {
            String name = args[1].substring(5);
            Races.Course course = races.get(name);
            if (course == null || !course.ready()) {
                lang().send(player, "race-unknown", "course", name);
                return;
            }
            Location here = player.getLocation();
            // Joining needs a horse at the start point; otherwise show where it is.
            if (!(player.getVehicle() instanceof AbstractHorse)
                    || !course.world().equals(here.getWorld().getName())
                    || !Races.reached(course.points().getFirst(), course.radius(),
                            here.getX(), here.getY(), here.getZ())) {
                info(player, course);
                return;
            }
            // allowedOrTell reports the refusal to the player itself, so only the return is needed
            // here.
            if (!plugin.flags().allowedOrTell(PaddockFlags.Key.HORSE_RACES, player, here)) return;
            UUID id = player.getUniqueId();
            // A rider already timed cannot re-join until the run ends.
            if (runs.containsKey(id)) {
                lang().send(player, "race-already-running");
                return;
            }
            // Joining the same course again leaves the bets alone; switching from course A to
            // course B refunds A's bets and opens betting for B.
            Races.Course previous = ready.put(id, course);
            if (previous != course) {
                if (previous != null) plugin.refundRace(id);
                plugin.betsOpened(player, course);
            }
            lang().send(player, "race-ready", "course", course.display());
            return;
        }
        // Any other argument is taken as a course name to describe.
        showCourse(player, args[1]);
    }

    /**
     * Reached from the command and from the chest menu; checks the plugin, the player's presence
     * and permission before the feature switch.
     */
    void showCourse(Player player, String name) {
        if (!plugin.isEnabled() || !player.isOnline() || !player.hasPermission("vystormpaddock.race")) {
            lang().send(player, "denied");
            return;
        }
        if (!enabled) { lang().send(player, "feature-off"); return; }
        Races.Course course = races.get(name);
        if (course == null || !course.ready()) {
            lang().send(player, "race-unknown", "course", name);
            return;
        }
        info(player, course);
    }

    /** Start, a clickable join line, the top ten and the player's own rank below them. */
    private void info(Player player, Races.Course course) {
        double[] start = course.points().getFirst();
        lang().send(player, "race-info",
                "course", course.display(),
                "world", course.world(),
                "place", place(start),
                "checkpoints", Integer.toString(course.points().size() - 2));
        // Sent through the platform compat layer because the line carries a click event that runs
        // the join command for this course.
        core.compat().platform().sendMessage(player,
                lang().component(player, "race-join", "course", course.display())
                        .clickEvent(ClickEvent.runCommand("/paddock race join " + course.name())));
        // Ranks shown are list positions starting at 1.
        List<Races.Time> top = Races.top(course, 10);
        if (top.isEmpty()) lang().send(player, "race-top-empty");
        for (int i = 0; i < top.size(); i++) {
            lang().send(player, "race-top-entry",
                    "rank", Integer.toString(i + 1),
                    "player", top.get(i).name(),
                    "time", Races.time(top.get(i).millis()));
        }
        // The player's own line is added only when their rank falls below the top ten already
        // listed.
        int rank = Races.rank(course, player.getUniqueId());
        if (rank > 10) {
            lang().send(player, "race-your-rank",
                    "rank", Integer.toString(rank),
                    "time", Races.time(course.times().get(player.getUniqueId()).millis()));
        }
    }

    /** Opens the race panel, or the chest menu when no panel is shown. */
    void open(Player player) {
        // A panel is tried first; the chest menu is the alternative when openPanel returns false.
        if (!player.hasPermission("vystormpaddock.race")) { lang().send(player, "denied"); return; }
        if (!enabled) { lang().send(player, "feature-off"); return; }
        if (!plugin.openPanel(player, "races")) openChest(player);
    }

    void openChest(Player player) {
        openChest(player, 0);
    }

    /**
     * Rebuilds the whole menu for the requested page; the page buttons and course clicks call this
     * again.
     */
    private void openChest(Player player, int requested) {
        if (!player.hasPermission("vystormpaddock.race")) { lang().send(player, "denied"); return; }
        if (!enabled) { lang().send(player, "feature-off"); return; }
        List<Races.Course> courses = readyCourses();
        if (courses.isEmpty()) {
            lang().send(player, "race-none");
            return;
        }
        // The holder identifies this inventory in onClick and onDrag and carries the page and its
        // course list.
        Menu holder = new Menu();
        holder.page = ChestPage.of(courses, requested);
        holder.courses = holder.page.entries();
        // Six rows of 54 slots: courses fill from slot 0, and the bottom row holds previous at 45,
        // betting at 49 and next at 53.
        Inventory inventory = core.compat().platform()
                .createInventory(holder, 54, lang().component(player, "race-title"));
        holder.inventory = inventory;
        // Slot i shows holder.courses entry i; onClick relies on this to map a clicked slot to a
        // course.
        for (int i = 0; i < holder.courses.size(); i++) {
            Races.Course course = holder.courses.get(i);
            List<Races.Time> top = Races.top(course, 1);
            Races.Time mine = course.times().get(player.getUniqueId());
            // The record holder's name is shown with the record time.
            String record = top.isEmpty() ? "-"
                    : Races.time(top.getFirst().millis()) + " (" + top.getFirst().name() + ")";
            // The player's own best with their rank, as in "(#3)", or "-" without a time.
            String best = mine == null ? "-"
                    : Races.time(mine.millis()) + " (#" + Races.rank(course, player.getUniqueId()) + ")";
            ItemStack item = new ItemStack(Material.GOLDEN_HORSE_ARMOR);
            // Italics are switched off where not set, so names and lore do not show in the default
            // italic style of item text.
            core.compat().platform().editMeta(item, meta -> {
                core.compat().platform().displayName(meta, lang().component(player, "menu-name",
                        "name", course.display()).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
                core.compat().platform().lore(meta, lang().lines(player, "race-lore",
                        "world", course.world(),
                        "place", place(course.points().getFirst()),
                        "checkpoints", Integer.toString(course.points().size() - 2),
                        "record", record,
                        "best", best).stream()
                        .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                        .toList());
            });
            inventory.setItem(i, item);
        }
        PlatformCompatInterface platform = core.compat().platform();
        if (holder.page.number() > 0)
            inventory.setItem(45, StableMenu.button(platform, lang(), player, Material.ARROW, "menu-previous"));
        if (holder.page.hasNext())
            inventory.setItem(53, StableMenu.button(platform, lang(), player, Material.ARROW, "menu-next"));
        // The betting button is shown only to players who may bet.
        if (plugin.canBet(player))
            inventory.setItem(49, StableMenu.button(platform, lang(), player, Material.GOLD_INGOT, "bet-menu"));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Any click while this menu is on top is cancelled, including clicks in the player's own
        // inventory, so nothing can be moved in or out.
        if (!(core.compat().inventory().top(event.getView()).getHolder() instanceof Menu holder)) return;
        event.setCancelled(true);
        // Only clicks inside the menu itself lead to an action.
        if (event.getClickedInventory() != core.compat().inventory().top(event.getView())
                || !(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getSlot();
        // Deferred to the next tick: opening another inventory from inside the
        // click event is not safe.
        Bukkit.getScheduler().runTask(plugin.host, () -> {
            // By the time the task runs the player may have left or closed the menu, so it acts
            // only if this very inventory is still open.
            if (!player.isOnline() || core.compat().inventory().top(player.getOpenInventory())
                    != holder.inventory) return;
            if (slot == 45 && holder.page.number() > 0) {
                openChest(player, holder.page.number() - 1);
            } else if (slot == 53 && holder.page.hasNext()) {
                openChest(player, holder.page.number() + 1);
            } else if (slot == 49 && plugin.canBet(player)) {
                plugin.openBets(player);
            } else if (slot >= 0 && slot < holder.courses.size()) {
                showCourse(player, holder.courses.get(slot).name());
                openChest(player, holder.page.number());
            }
        });
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled the same way, since a drag is a separate event from a click.
        if (core.compat().inventory().top(event.getView()).getHolder() instanceof Menu) event.setCancelled(true);
    }

    /**
     * Holder for one opened menu page, also the marker that tells the listeners this inventory is
     * a race menu.
     */
    private static final class Menu implements InventoryHolder {
        private Inventory inventory;
        private List<Races.Course> courses;
        private ChestPage<Races.Course> page;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** The courses that are ready to race. */
    List<Races.Course> readyCourses() {
        // Keeps the order of races.courses(), which decides the menu slots and pages.
        List<Races.Course> out = new ArrayList<>();
        for (Races.Course course : races.courses()) {
            if (course.ready()) out.add(course);
        }
        return out;
    }

    /** {@code /paddock course <action> <name> [argument]}: creating and editing courses. */
    void course(Player player, String[] args) {
        // Checks run in order: the courses feature, the races switch, permission, argument count,
        // then the state of races.yml.
        if (!PaddockPlugin.enabled(plugin, Feature.COURSES)) {
            lang().send(player, "feature-off");
            return;
        }
        if (!enabled) {
            lang().send(player, "feature-needs",
                    "switch", Feature.RACES.path,
                    "name", lang().plain(player, Feature.RACES.label()));
            return;
        }
        if (!player.hasPermission("vystormpaddock.course")) { lang().send(player, "denied"); return; }
        if (args.length < 3) { lang().send(player, "usage-course"); return; }
        String action = args[1].toLowerCase(Locale.ROOT);
        String name = args[2];
        // Every action below ends in a save, so none may run while races.yml is unreadable.
        if (races.broken()) {
            // races.yml could not be parsed; saving now would overwrite it.
            lang().send(player, "failed");
            return;
        }
        Location here = player.getLocation();
        // Labels must be non-blank, at most 80 characters and free of control characters.
        if ((action.equals("create") || action.equals("label"))
                && args.length > 3
                && (args[3].isBlank() || args[3].length() > 80
                    || args[3].codePoints().anyMatch(Character::isISOControl))) {
            lang().send(player, "course-bad-name");
            return;
        }
        if (action.equals("create")) {
            // The course name must match Races.NAME; the label is separate free text.
            if (!Races.NAME.matcher(name).matches()) {
                lang().send(player, "course-bad-name");
                return;
            }
            if (races.get(name) != null) {
                lang().send(player, "course-exists", "course", name);
                return;
            }
            // A new course takes the creator's world and the default radius, and its first point,
            // the start, is the creator's position.
            Races.Course course = races.create(name, here.getWorld().getName(), defaultRadius);
            // Optional free-text label given up front, so building and naming
            // happen in one command instead of two.
            if (args.length > 3 && !args[3].isBlank()) course.display(args[3].strip());
            course.points().add(new double[] {here.getX(), here.getY(), here.getZ()});
            // Overlaps are warned about before the save, whether or not it succeeds.
            warnOverlap(player, course);
            if (save()) {
                lang().send(player, "course-created", "course", name, "radius", fmt(defaultRadius));
            } else {
                lang().send(player, "failed");
            }
            return;
        }
        // All other actions need an existing course.
        Races.Course course = races.get(name);
        if (course == null) {
            lang().send(player, "race-unknown", "course", name);
            return;
        }
        // Relabelling keeps the recorded times and needs no confirmation.
        if (action.equals("label") && args.length > 3) {
            String old = course.display();
            course.display(args[3].strip());
            if (!save()) {
                course.display(old);
                lang().send(player, "failed");
                return;
            }
            lang().send(player, "course-label", "course", course.name(), "label", course.display());
            return;
        }
        // Points must lie in the course's own world.
        if (action.equals("point") && !course.world().equals(here.getWorld().getName())) {
            lang().send(player, "course-other-world", "world", course.world());
            return;
        }
        // Undo never removes the start point.
        if (action.equals("undo") && course.points().size() <= 1) {
            lang().send(player, "course-no-point");
            return;
        }
        if (action.equals("reset") && args.length > 3) {
            // Removing a single rider's time: match by UUID or by name,
            // never alter the others.
            List<Races.Time> matches = course.times().values().stream()
                    .filter(t -> t.player().toString().equals(args[3])
                            || t.name().equalsIgnoreCase(args[3]))
                    .toList();
            // No match, or several riders matching the same name regardless of case, shows the
            // leaderboard instead of guessing.
            if (matches.size() != 1) {
                info(player, course);
                return;
            }
            Races.Time record = matches.getFirst();
            plugin.confirm(player, lang().plain(player, "remove-time", "player", record.name(),
                    "time", Races.time(record.millis()), "course", course.display()), () -> {
                // At confirmation time the entry must still be the very same object, so a newer
                // time set meanwhile is not removed.
                if (!editable(player, course) || course.times().get(record.player()) != record) {
                    lang().send(player, "selection-changed");
                    return;
                }
                // The course is archived before the time is removed; an archive failure leaves
                // everything unchanged.
                if (!archive(player, course, "remove " + record.player())) return;
                course.times().remove(record.player());
                if (save()) lang().send(player, "course-reset", "course", course.display());
                else { course.times().put(record.player(), record); lang().send(player, "failed"); }
            });
            return;
        }
        // With recorded times a radius change needs confirmation because it wipes them; without
        // times it falls through to applyCourse, which parses the value again.
        if (action.equals("radius")) {
            double requested;
            try {
                // A missing fourth argument raises IndexOutOfBoundsException and is answered with
                // the usage text.
                requested = Double.parseDouble(args[3]);
            } catch (NumberFormatException | IndexOutOfBoundsException invalid) {
                lang().send(player, "usage-course");
                return;
            }
            if (!Double.isFinite(requested)) { lang().send(player, "usage-course"); return; }
            // Clamped to 1 to 16 before comparing: a request of 0.5 on a course of radius 1.0
            // reports the radius unchanged.
            double radius = Math.clamp(requested, 1.0D, 16.0D);
            double old = course.radius();
            if (old == radius) {
                lang().send(player, "course-radius", "course", course.display(), "radius", fmt(old));
                return;
            }
            if (!course.times().isEmpty()) {
                // Snapshot of the times at prompt time; the callback compares against it and
                // restores it if the save fails.
                Map<UUID, Races.Time> records = Map.copyOf(course.times());
                plugin.confirm(player, lang().plain(player, "radius-preview",
                        "course", course.display(),
                        "old", fmt(old), "new", fmt(radius), "count", records.size()),
                    () -> {
                    // Anything changed between prompt and confirmation, including radius, times or
                    // editing rights, aborts with a notice.
                    if (!editable(player, course) || course.radius() != old
                            || !records.equals(course.times())) {
                        lang().send(player, "selection-changed");
                        return;
                    }
                    if (!archive(player, course, "radius " + old + " -> " + radius)) return;
                    // Times are cleared and the radius set before saving; both are put back if the
                    // save fails.
                    course.times().clear();
                    course.radius(radius);
                    if (!save()) {
                        course.radius(old); course.times().putAll(records);
                        lang().send(player, "failed");
                        return;
                    }
                    // Runs on the course end only once the new radius is saved.
                    endRuns(course);
                    warnOverlap(player, course);
                    lang().send(player, "course-radius", "course", course.display(),
                            "radius", fmt(radius));
                });
                return;
            }
        }
        // Delete and a full reset always need confirmation; adding or undoing a point needs it
        // only when times would be lost.
        if (action.equals("delete") || action.equals("reset")
                || ((action.equals("point") || action.equals("undo")) && !course.times().isEmpty())) {
            Map<UUID, Races.Time> records = Map.copyOf(course.times());
            List<double[]> points = List.copyOf(course.points());
            plugin.confirm(player, lang().plain(player, "course-check", "course", course.display(),
                    "count", records.size(),
                    "action", lang().plain(player, "commands.paddock.sub.course.sub." + action + ".name")), () -> {
                // Everything is re-checked at confirmation. The point list holds arrays, so its
                // equality compares array identity and detects points added or removed since the
                // prompt.
                if (!enabled || !PaddockPlugin.enabled(plugin, Feature.COURSES)
                        || !player.hasPermission("vystormpaddock.course")
                        || !player.hasPermission("vystormpaddock.use") || races.broken()
                        || races.get(name) != course || !records.equals(course.times())
                        || !points.equals(course.points())) {
                    lang().send(player, "selection-changed");
                    return;
                }
                // The position captured when the command was typed is used, not where the player
                // stands on confirming.
                applyCourse(player, args, here, action, course);
            });
            return;
        }
        // Reached without confirmation, for example adding a point to a course without times;
        // unknown actions end in the usage text.
        applyCourse(player, args, here, action, course);
    }

    /** Overlapping start areas are only reported, never refused. */
    private void warnOverlap(Player player, Races.Course course) {
        // Two starts overlap when their horizontal distance is at most the sum of radii and their
        // height gap at most the sum of each radius raised to at least 3. Radii 4 and 4 with
        // starts 7 blocks apart and 5 blocks higher: 7 ≤ 8 and 5 ≤ 8, so a warning is sent.
        double[] first = course.points().getFirst();
        for (Races.Course other : races.courses()) {
            if (other == course || other.points().isEmpty()
                    || !other.world().equals(course.world())) continue;
            double[] point = other.points().getFirst();
            if (Math.hypot(point[0] - first[0], point[2] - first[2])
                        <= other.radius() + course.radius()
                    && Math.abs(point[1] - first[1])
                        <= Math.max(3.0, other.radius()) + Math.max(3.0, course.radius())) {
                lang().send(player, "race-overlap", "course", other.display());
            }
        }
    }

    /**
     * The same conditions as the confirmation re-check in course, minus the times and points
     * snapshots that each caller compares itself.
     */
    private boolean editable(Player player, Races.Course course) {
        return enabled && PaddockPlugin.enabled(plugin, Feature.COURSES)
                && player.hasPermission("vystormpaddock.course")
                && player.hasPermission("vystormpaddock.use") && !races.broken()
                && races.get(course.name()) == course;
    }

    /**
     * Returns false after logging and telling the player, so callers abort before changing
     * anything.
     */
    private boolean archive(Player player, Races.Course course, String reason) {
        try {
            races.archive(course, player.getUniqueId(), reason);
            return true;
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not archive course", failure);
            lang().send(player, "failed");
            return false;
        }
    }

    private void applyCourse(Player player, String[] args, Location here, String action,
                             Races.Course course) {
        // Each case changes the course in memory, and the single save at the end writes it; the
        // default case returns before saving.
        switch (action) {
            case "point" -> {
                endRuns(course);   // a run on the old geometry cannot keep it
                course.points().add(new double[] {here.getX(), here.getY(), here.getZ()});
                // The recorded times were set on the old geometry.
                course.times().clear();
                lang().send(player, "course-point", "course", course.display(),
                        "number", Integer.toString(course.points().size() - 1));
            }
            case "undo" -> {
                endRuns(course);
                // course refuses undo when only the start point is left, so this never removes it.
                course.points().removeLast();
                course.times().clear();         // geometry changed under the records
                lang().send(player, "course-undone", "course", course.display(),
                        "count", Integer.toString(course.points().size() - 1));
            }
            case "radius" -> {
                double radius;
                try {
                    radius = Double.parseDouble(args.length > 3 ? args[3] : "");
                } catch (NumberFormatException bad) {
                    lang().send(player, "usage-course");
                    return;
                }
                if (!Double.isFinite(radius)) {
                    lang().send(player, "usage-course");
                    return;
                }
                // Runs end before the new radius applies, as their start and checkpoints are
                // judged by it.
                endRuns(course);
                radius = Math.clamp(radius, 1.0D, 16.0D);
                course.radius(radius);
                warnOverlap(player, course);
                lang().send(player, "course-radius", "course", course.display(),
                        "radius", fmt(radius));
            }
            case "reset" -> {
                endRuns(course);
                course.times().clear();
                lang().send(player, "course-reset", "course", course.display());
            }
            case "delete" -> {
                // Runs end first, because endRuns needs the course object to match them.
                endRuns(course);
                races.delete(course.name());
                lang().send(player, "course-deleted", "course", course.display());
            }
            default -> { lang().send(player, "usage-course"); return; }
        }
        // On a failed save only the message is sent.
        if (!save()) lang().send(player, "failed");
    }

    /** Ends every pending result, run and waiting start on a changed or removed course. */
    private void endRuns(Races.Course course) {
        // Held records, running races and waiting starts on this course all end; racers and
        // waiting players get a notice and a refund.
        pending.removeIf(record -> record.course() == course);
        runs.entrySet().removeIf(entry -> {
            if (entry.getValue().course != course) return false;
            plugin.notifyRaceEnd(entry.getKey(), course.name());
            plugin.refundRace(entry.getKey());
            return true;
        });
        ready.entrySet().removeIf(entry -> {
            if (entry.getValue() != course) return false;
            plugin.notifyRaceEnd(entry.getKey(), course.name());
            plugin.refundRace(entry.getKey());
            return true;
        });
    }

    /**
     * Rounded block position for display: 10.6, 64.0 and -3.5 give "11 64 -3", since Math.round
     * rounds halves upward.
     */
    private static String place(double[] point) {
        return Math.round(point[0]) + " " + Math.round(point[1]) + " " + Math.round(point[2]);
    }

    /** One decimal place, locale-independent. */
    private static String fmt(double value) {
        // Locale.ROOT keeps the decimal point a dot on every server locale: 3.14 gives "3.1".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** Course names for tab completion. */
    List<String> courseNames(String prefix, boolean onlyReady) {
        List<String> out = new ArrayList<>();
        for (Races.Course course : races.courses()) {
            if (onlyReady && !course.ready()) continue;
            if (course.name().toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                out.add(course.name());
        }
        return out;
    }
}
