/*
 * Keeps the named race courses in memory, keyed by lowercased name, and loads and saves them as
 * YAML through the files helper. load parses into a fresh map with read and swaps it in only when
 * the whole file is valid; any failure marks the store broken, which then blocks save and archive
 * until a later load succeeds. The static helpers work on one Course: startAt finds a course whose
 * first point a position reaches, advance steps a rider's progress through the points, record
 * keeps each rider's best time, and top, rank and time order and format the board.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Named courses. A course is an ordered list of points in one world, each reached within the
 * course's radius, together with the best time of every rider.
 *
 * <p>A course is only ever addressed by its name, compared without case. Points are stored
 * rounded to one decimal.
 */
public final class Races {

    /**
     * One finished best time.
     *
     * @param player who rode it
     * @param name   the rider's name when the time was set
     * @param millis the run
     * @param at     when it was set; breaks ties on the board
     */
    public record Time(UUID player, String name, long millis, long at) {
    }

    /**
     * One course, carrying its own name, world, radius and points.
     */
    public static final class Course {
        private final String name;
        private final String world;
        /**
         * Unlike name and world, the radius can change after creation through radius(double); read
         * only accepts finite values above zero from the file.
         */
        private double radius;
        private String display;
        /**
         * Each point is x, y, z at indices 0 to 2, the order that format, point and reached all
         * use.
         */
        private final List<double[]> points = new ArrayList<>();

        /** Best time per rider, in insertion order. */
        private final Map<UUID, Time> times = new LinkedHashMap<>();

        public Course(String name, String world, double radius) {
            this.name = name;
            this.display = name;
            this.world = world;
            this.radius = radius;
        }

        public String name() {
            return name;
        }

        /** The label shown for this course; defaults to its name. */
        public String display() {
            return display;
        }

        /**
         * Package-private, so only code in this package relabels a course; read sets it from the
         * file and load copies it onto a kept live course.
         */
        void display(String to) {
            display = to;
        }

        public String world() {
            return world;
        }

        public double radius() {
            return radius;
        }

        public void radius(double blocks) {
            radius = blocks;
        }

        /**
         * Returns the live list, not a copy; read appends to it directly, and any caller's change
         * shows up in the next save.
         */
        public List<double[]> points() {
            return points;
        }

        /**
         * The live map as well; record writes into it, and load clears and refills it when it
         * keeps a live course.
         */
        public Map<UUID, Time> times() {
            return times;
        }

        /** A course needs a start and at least one more point. */
        public boolean ready() {
            // A single point would be only a start, so startAt skips courses with fewer than two
            // points.
            return points.size() >= 2;
        }
    }

    /** Allowed course names. */
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,24}");

    private final Path file;
    private final AtomicFilesInterface files;

    /** key is lowercased name. */
    private final Map<String, Course> courses = new LinkedHashMap<>();
    /**
     * True after a failed load; save and archive throw while it is set, so the race file on disk
     * is not overwritten from a map that kept the old courses.
     */
    private boolean broken;
    /**
     * The message of the IOException that broke the last load; load sets it back to null on
     * success.
     */
    private String problem;

    public Races(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
    }

    /**
     * All courses, in creation order. A live view of the internal map.
     */
    public Collection<Course> courses() {
        return courses.values();
    }

    /** Null if no such course. Names compare without case: {@code Bonk} is {@code bonk}. */
    public Course get(String name) {
        // A null name gives null rather than throwing; Locale.ROOT keeps lowercasing independent
        // of the server locale.
        return name == null ? null : courses.get(name.toLowerCase(Locale.ROOT));
    }

    public Course create(String name, String world, double radius) {
        Course course = new Course(name, world, radius);
        // No NAME check here, and an existing course whose name differs only in case is replaced,
        // its times going with it.
        courses.put(name.toLowerCase(Locale.ROOT), course);
        return course;
    }

    /** @return whether such a course existed. Its recorded runs leave with it. */
    public boolean delete(String name) {
        return courses.remove(name.toLowerCase(Locale.ROOT)) != null;
    }

    public boolean broken() {
        return broken;
    }

    String problem() {
        return problem;
    }

    public void load() throws IOException {
        // Parsing into a separate map means a throw from read leaves the live courses untouched.
        Map<String, Course> fresh = new LinkedHashMap<>();
        try {
            read(fresh);
        } catch (IOException e) {
            // A file that loads only partly is refused; the live map is kept.
            broken = true;
            problem = e.getMessage();
            throw e;
        }
        // Where name, world, radius and points match the live course, keep the live object
        // and only refresh its label and board; otherwise take the parsed one.
        fresh.replaceAll((name, parsed) -> {
            Course live = courses.get(name);
            boolean same = live != null
                    && live.name.equals(parsed.name)
                    && live.world.equals(parsed.world)
                    && live.radius == parsed.radius
                    && Arrays.deepEquals(
                    live.points.toArray(), parsed.points.toArray());
            if (!same) {
                return parsed;
            }
            live.display = parsed.display;
            // The board is replaced wholesale by the file's, so best times recorded in memory but
            // not yet saved are dropped on reload.
            live.times.clear();
            live.times.putAll(parsed.times);
            return live;
        });
        // The swap happens only after read returned without throwing, so the live map is never
        // left half filled.
        courses.clear();
        courses.putAll(fresh);
        // Within this class, only a successful load clears the flag that save and archive check.
        broken = false;
        problem = null;
    }

    private void read(Map<String, Course> into) throws IOException {
        // A missing file is not an error: load then ends with no courses and the store not broken.
        if (Files.notExists(file)) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file));
        } catch (InvalidConfigurationException e) {
            broken = true;
            throw new IOException(e.getMessage(), e);
        }

        ConfigurationSection section = yaml.getConfigurationSection("courses");
        if (section == null) {
            if (yaml.contains("courses")) {
                // Present but not a section: refuse rather than lose every course quietly.
                throw new IOException("courses");
            }
            return;
        }
        // Only the direct children of courses are visited; each is one course keyed by its name.
        for (String key : section.getKeys(false)) {
            ConfigurationSection one = section.getConfigurationSection(key);
            // Every key must be a section with a valid course name; anything else refuses the
            // whole file.
            if (one == null || !NAME.matcher(key).matches()) {
                throw new IOException("courses." + key);
            }
            // Missing fields take defaults: the name falls back to the key, the world to "world",
            // the radius to 4.0.
            Course course = new Course(one.getString("name", key),
                    one.getString("world", "world"),
                    one.getDouble("radius", 4.0));
            course.display(one.getString("display", course.name()));
            // Validate every field of a hand-edited entry.
            boolean invalid = one.contains("radius") && !(one.get("radius") instanceof Number)
                    || one.contains("name") && !one.isString("name")
                    || one.contains("world") && !one.isString("world")
                    || course.world().isBlank()
                    || !key.equalsIgnoreCase(course.name())
                    || into.putIfAbsent(key.toLowerCase(Locale.ROOT), course) != null
                    || !Double.isFinite(course.radius()) || course.radius() <= 0
                    || !one.isList("points");
            if (invalid) {
                throw new IOException("courses." + key);
            }
            // getList is not null here because isList was checked above.
            for (Object value : one.getList("points")) {
                // Only strings are points; anything else is a broken file.
                String coord = value instanceof String s ? s : null;
                // point(null) returns null, so a number or map in the list fails the same way as a
                // malformed string.
                double[] point = point(coord);
                // Double.parseDouble accepts NaN and Infinity, so the finite check is what rejects
                // them.
                if (point == null || !Arrays.stream(point).allMatch(Double::isFinite)) {
                    // The index in the message is the current list size, which is the position of
                    // the failing entry.
                    throw new IOException("courses." + key + ".points[" + course.points().size() + "]");
                }
                course.points().add(point);
            }
            ConfigurationSection ranked = one.getConfigurationSection("times");
            if (ranked == null) {
                if (one.contains("times")) {
                    throw new IOException("courses." + key + ".times");
                }
            } else {
                for (String id : ranked.getKeys(false)) {
                    try {
                        UUID rider = UUID.fromString(id);
                        // A missing millis reads as 0 and is then refused by the check below.
                        long millis = ranked.getLong(id + ".millis");
                        // Refuse non-canonical ids, non-positive times and duplicate riders.
                        boolean refused = !id.equalsIgnoreCase(rider.toString())
                                || millis <= 0
                                || course.times().putIfAbsent(rider, new Time(
                                rider, ranked.getString(id + ".name", "?"),
                                millis, ranked.getLong(id + ".at"))) != null;
                        if (refused) {
                            throw new IOException("courses." + key + ".times." + id + ".millis");
                        }
                    } catch (IllegalArgumentException notAUuid) {
                        throw new IOException("courses." + key + ".times." + id, notAUuid);
                    }
                }
            }
        }
    }

    public void save() throws IOException {
        if (broken) {
            throw new IOException("Not overwriting the broken race file " + file);
        }
        // Creates the race file's folder on first save.
        Files.createDirectories(file.getParent());
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema", 1);
        // Writes an empty courses section when there are no courses, which read accepts.
        yaml.createSection("courses");
        for (Map.Entry<String, Course> entry : courses.entrySet()) {
            Course course = entry.getValue();
            // The map key is already lowercase, so it passes read's NAME and equalsIgnoreCase
            // checks against the stored name.
            String at = "courses." + entry.getKey();
            yaml.set(at + ".name", course.name());
            // The label is written only when it differs, because read defaults the label to the
            // name.
            if (!course.display.equals(course.name)) {
                yaml.set(at + ".display", course.display);
            }
            yaml.set(at + ".world", course.world());
            yaml.set(at + ".radius", course.radius());
            List<String> points = new ArrayList<>();
            for (double[] point : course.points()) {
                // format keeps one decimal, so 12.34 is written as 12.3; after a reload such a
                // point no longer equals the live one, and load takes the parsed course instead of
                // the live object.
                points.add(format(point));
            }
            yaml.set(at + ".points", points);
            for (Time time : course.times().values()) {
                yaml.set(at + ".times." + time.player() + ".name", time.name());
                yaml.set(at + ".times." + time.player() + ".millis", time.millis());
                yaml.set(at + ".times." + time.player() + ".at", time.at());
            }
        }
        files.write(file, yaml);
    }

    /**
     * Copies a course about to change into the race archive next to the race file.
     */
    void archive(Course course, UUID editor, String reason) throws IOException {
        // Same guard as save, so no course is edited while the file cannot be rewritten.
        if (broken) {
            throw new IOException("Repair races.yml before editing");
        }
        // Snapshots go into a race-archive folder beside the race file.
        Path dir = file.resolveSibling("race-archive");
        Files.createDirectories(dir);
        YamlConfiguration snapshot = new YamlConfiguration();
        snapshot.set("course", course.name());
        snapshot.set("editor", editor.toString());
        snapshot.set("reason", reason);
        snapshot.set("world", course.world());
        snapshot.set("radius", course.radius());
        snapshot.set("points", course.points().stream().map(Races::format).toList());
        for (Time time : course.times().values()) {
            String at = "times." + time.player();
            snapshot.set(at + ".name", time.name());
            snapshot.set(at + ".millis", time.millis());
            snapshot.set(at + ".at", time.at());
        }
        // A random UUID in each file name keeps earlier snapshots of the same course from being
        // replaced.
        files.write(dir.resolve(course.name() + "-" + UUID.randomUUID() + ".yml"), snapshot);
    }

    static String format(double[] p) {
        // Locale.ROOT forces a dot as decimal separator, so point can parse the result back;
        // 100.04 becomes "100.0".
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", p[0], p[1], p[2]);
    }

    /**
     * Parses three whitespace-separated numbers; null when the string is no point.
     */
    static double[] point(String text) {
        // Trims, then splits on runs of whitespace, so " 1  64.5 -3 " yields three parts; null and
        // any other count give null.
        String[] parts = text == null ? new String[0] : text.trim().split("\\s+");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new double[]{
                    Double.parseDouble(parts[0]),
                    Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2])};
        } catch (NumberFormatException nope) {
            return null;
        }
    }

    /** Horizontal distance within the radius, vertical within at least three blocks. */
    static boolean reached(double[] point, double radius, double x, double y, double z) {
        // Example: radius 4, point (0, 64, 0), rider at (3, 66, 2): 9 + 4 = 13 ≤ 16 and |64 − 66|
        // = 2 ≤ 4, so the point is reached. With radius 2 the vertical allowance is still 3.
        double dx = point[0] - x;
        double dz = point[2] - z;
        return dx * dx + dz * dz <= radius * radius
                && Math.abs(point[1] - y) <= Math.max(3.0, radius);
    }

    /** The next point given a position, or the same index if nothing was crossed. */
    static int advance(Course course, int progress, double x, double y, double z) {
        // Progress equal to the number of points means every point was passed; it stays there.
        if (progress >= course.points().size()) {
            return progress;
        }
        // At most one point is passed per call, even if the rider stands inside several.
        return reached(course.points().get(progress), course.radius(), x, y, z)
                ? progress + 1 : progress;
    }

    /**
     * The first ready course in this world whose start point is reached, or null.
     */
    static Course startAt(Collection<Course> all, String world, double x, double y, double z) {
        // Courses are tried in creation order, so where two starts overlap the older course wins;
        // ready guarantees getFirst has a point.
        for (Course course : all) {
            if (course.ready() && course.world().equals(world)
                    && reached(course.points().getFirst(), course.radius(), x, y, z)) {
                return course;
            }
        }
        return null;
    }

    /** @return true when this run is the rider's new best. */
    static boolean record(Course course, UUID player, String name, long millis, long now) {
        Time best = course.times().get(player);
        // An equal time is not a new best, so the earlier at stays and keeps its place in tie
        // breaks.
        if (best != null && best.millis() <= millis) {
            return false;
        }
        // Replacing an existing key keeps the rider's position in the LinkedHashMap.
        course.times().put(player, new Time(player, name, millis, now));
        return true;
    }

    /**
     * Fastest first; ties broken by who set the time earlier.
     *
     * @param limit how many, from the top
     */
    static List<Time> top(Course course, int limit) {
        List<Time> all = new ArrayList<>(course.times().values());
        all.sort((a, b) -> a.millis() != b.millis()
                ? Long.compare(a.millis(), b.millis())
                : Long.compare(a.at(), b.at()));
        // Returns a view of a freshly sorted copy; a negative limit makes subList throw.
        return all.subList(0, Math.min(limit, all.size()));
    }

    /** A rider's place, 1-based; 0 when they have no time on that course. */
    static int rank(Course course, UUID player) {
        // Sorts the whole board on every call and scans for the rider.
        List<Time> all = top(course, Integer.MAX_VALUE);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).player().equals(player)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** {@code m:ss.mmm} */
    static String time(long millis) {
        // Minutes are not wrapped at an hour: 83456 gives 1:23.456, 3600000 gives 60:00.000.
        return String.format(Locale.ROOT, "%d:%02d.%03d",
                millis / 60000, (millis / 1000) % 60, millis % 1000);
    }
}
