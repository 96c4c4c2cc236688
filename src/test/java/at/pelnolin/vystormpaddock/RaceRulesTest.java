/*
 * Tests the rules behind races with Races' static helpers, a Races bound to a temp races.yml, and
 * PaddockRankings, plus one console run of the course editor's refusals. course() builds a course
 * in world whose first point is the start. Covered are: reaching a point, advancing one point per
 * step, finding a start, recording and ranking best times, time and point text, and the races.yml
 * round trip. The tests also check that a broken races.yml is refused while the last good courses
 * are kept and saving is blocked, and how the boards count records and finished courses.
 */
package at.pelnolin.vystormpaddock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The rules under races and courses: reach, progress, best times, the race file, the boards and the editor's refusals. */
class RaceRulesTest {
    static final UUID ANN = new UUID(0, 1), BOB = new UUID(0, 2), CY = new UUID(0, 3);

    /**
     * Points go straight into the course's live list, in the order given.
     */
    static Races.Course course(String name, double radius, double[]... points) {
        Races.Course course = new Races.Course(name, "world", radius);
        course.points().addAll(List.of(points));
        return course;
    }

    @Test
    void pointsAreReachedWithinTheRadiusOneAtATime() {
        // reached takes the point, the radius and the rider's x, y, z. Horizontally it needs dx² +
        // dz² within radius². The height allowance is the radius but never below 3 blocks, so
        // radius 4 accepts a 4-block rise and refuses 4.5, while radius 2 accepts 3 and refuses
        // 3.5.
        double[] p = {0, 64, 0};
        assertTrue(Races.reached(p, 4, 3, 68, 2));        // 9 + 4 <= 16, height gap = radius
        assertFalse(Races.reached(p, 4, 3, 68.5, 2));
        assertTrue(Races.reached(p, 2, 2, 67, 0));        // small radius: still 3 blocks of height
        // 2.1 squared is 4.41, just past radius 2 squared.
        assertFalse(Races.reached(p, 2, 2.1, 64, 0));
        assertFalse(Races.reached(p, 2, 0, 67.5, 0));
        // Three copies of one point on the same spot show that advance moves at most one index per
        // call.
        Races.Course stacked = course("S", 4, p, p, p);
        assertEquals(2, Races.advance(stacked, 1, 0, 64, 0));   // never more than one point per step
        assertEquals(3, Races.advance(stacked, 3, 0, 64, 0));   // finished stays finished
        // Ten blocks away nothing is reached, so the index stays at 1.
        assertEquals(1, Races.advance(stacked, 1, 10, 64, 0));
        assertFalse(course("One", 4, p).ready());
        // One covers 1 64 1 but has a single point and is not ready, so startAt passes over it. A
        // start in another world gives null.
        assertSame(stacked, Races.startAt(List.of(course("One", 4, p), stacked), "world", 1, 64, 1));
        assertNull(Races.startAt(List.of(stacked), "world_nether", 0, 64, 0));
    }

    @Test
    void bestTimesRanksAndFormats() {
        Races.Course c = course("C", 4, new double[]{0, 64, 0}, new double[]{9, 64, 0});
        // record returns true only for a strictly faster time; the stamp is kept for ordering
        // equal times.
        assertTrue(Races.record(c, ANN, "ann", 5000, 10));
        assertFalse(Races.record(c, ANN, "ann", 5000, 20));     // equal is no new best; the earlier stamp stays
        assertFalse(Races.record(c, ANN, "ann", 6000, 30));
        assertTrue(Races.record(c, BOB, "bob", 5000, 15));
        assertTrue(Races.record(c, CY, "cy", 4000, 40));
        // top sorts by time, then by stamp, so ann at 5000 stamped 10 comes before bob at 5000
        // stamped 15. rank is that position counted from 1, and 0 for a player with no time.
        assertEquals(List.of("cy", "ann", "bob"), Races.top(c, 10).stream().map(Races.Time::name).toList());
        assertEquals(List.of("cy"), Races.top(c, 1).stream().map(Races.Time::name).toList());
        assertEquals(3, Races.rank(c, BOB));
        assertEquals(0, Races.rank(c, new UUID(0, 9)));
        // time prints minutes, seconds and milliseconds with no hours: 83456 ms is 1:23.456, and
        // an hour is 60:00.000.
        assertEquals("1:23.456", Races.time(83456));
        assertEquals("60:00.000", Races.time(3_600_000));
        // format rounds each coordinate to one decimal. point trims the text, accepts repeated
        // spaces and needs exactly three numbers.
        assertEquals("100.0 64.0 -3.5", Races.format(new double[]{100.04, 64, -3.5}));
        assertArrayEquals(new double[]{1, 64.5, -3}, Races.point(" 1  64.5 -3 "));
        for (String bad : new String[]{null, "1 2", "1 2 3 4", "a b c"}) assertNull(Races.point(bad), bad);
    }

    /**
     * Oval gets a label, two points and one time. Plain never gets a label, and the file written
     * for it has no display line.
     */
    @Test
    void raceFileRoundTripsAndRefusesBrokenEntries(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("races.yml");
        Races races = new Races(file, (path, yaml) -> Files.writeString(path, yaml.saveToString()));
        Races.Course oval = races.create("Oval", "world", 5);
        oval.display("Big Oval");
        oval.points().addAll(List.of(new double[]{0, 64, 0}, new double[]{20, 64, 0}));
        Races.record(oval, ANN, "ann", 1234, 99);
        races.create("Plain", "world", 4).points().add(new double[]{1, 64, 1});
        races.save();
        races.load();
        // Lookup ignores case, as OVAL finds oval.
        assertSame(oval, races.get("OVAL"));                    // same geometry keeps the live course (and its runs)
        // This reader's writer does nothing, so the second Races shows only what load takes from
        // disk.
        Races again = new Races(file, (path, yaml) -> {});
        again.load();
        Races.Course read = again.get("oval");
        assertEquals(List.of("Big Oval", 5.0, 2, 1234L), List.of(read.display(), read.radius(), read.points().size(),
                read.times().get(ANN).millis()));
        assertFalse(Files.readString(file).contains("display: Plain"));
        String good = Files.readString(file);
        // Each variant breaks one rule: a zero time, a key with a space and !, a negative radius,
        // a point with two numbers, a NaN coordinate, courses as a plain value, and an unclosed
        // list.
        for (String bad : List.of(good.replace("millis: 1234", "millis: 0"), good.replace("oval:", "'bad key!':"),
                good.replace("radius: 5.0", "radius: -1"), good.replace("- 20.0 64.0 0.0", "- 20 64"),
                good.replace("- 20.0 64.0 0.0", "- NaN 64 0"), "courses: 3", "courses: [")) {
            Files.writeString(file, bad);
            assertThrows(IOException.class, races::load, bad);
            assertTrue(races.broken());
            assertSame(oval, races.get("oval"));                // the last good courses stay
            assertThrows(IOException.class, races::save);       // and the broken file is not overwritten
        }
        // A valid file that only changes oval's radius from 5 to 6 loads, clears broken and
        // replaces the object.
        Files.writeString(file, good.replace("radius: 5.0", "radius: 6.0"));
        races.load();
        assertFalse(races.broken());
        assertNotSame(oval, races.get("oval"));                 // a changed course is a new object
    }

    /**
     * bob is fastest on One (900) and on Two (700), so only he holds records, while ann and bob
     * each finished both ready courses. Stub's time never counts. ann's row uses Ann from her time
     * on Two, not the ? stored on One. A limit of 1 keeps just the first row, and null races gives
     * an empty list.
     */
    @Test
    void boardsCountRecordsAndFinishedCourses() {
        double[] a = {0, 64, 0}, b = {9, 64, 0};
        Races races = new Races(Path.of("unused.yml"), (path, yaml) -> {});
        Races.Course one = races.create("One", "world", 4), two = races.create("Two", "world", 4),
                stub = races.create("Stub", "world", 4);
        one.points().addAll(List.of(a, b));
        two.points().addAll(List.of(a, b));
        stub.points().add(a);
        Races.record(one, BOB, "bob", 900, 1);
        Races.record(one, ANN, "?", 1000, 2);
        Races.record(two, ANN, "Ann", 800, 3);
        Races.record(two, BOB, "bob", 700, 4);
        Races.record(stub, CY, "cy", 1, 5);                    // not ready: never counted
        assertEquals(List.of("bob 2.0"), rows(PaddockRankings.top(races, true, 5)));
        assertEquals(List.of("Ann 2.0", "bob 2.0"), rows(PaddockRankings.top(races, false, 5)));
        assertEquals(List.of("Ann 2.0"), rows(PaddockRankings.top(races, false, 1)));
        assertEquals(List.of(), PaddockRankings.top(null, true, 5));
    }

    /**
     * Values are doubles, so rows read like bob 2.0.
     */
    static List<String> rows(List<RankingSource.Row> rows) {
        return rows.stream().map(row -> row.name() + " " + row.value()).toList();
    }

    /**
     * Refusals in order: a second Dash, an 81-character label, a NaN radius. Undo removes the
     * finish, then refuses to drop the start, and Dash with only its start can no longer be
     * joined. A point set from world_nether is refused, and Loop's start next to Dash's draws the
     * overlap warning. Joining Loop while ready for Dash switches to Loop, and joining again
     * mid-run is refused.
     */
    @Test
    void editorAndJoinRefuseWhatTheCodeChecks() throws IOException {
        try (ServerRun run = new ServerRun()) {
            run.expect(RaceJobsTest.DASH + "\nalice: /paddock course create Dash\nalice: /paddock course label Dash " + "x".repeat(81)
                            + "\nalice: /paddock course radius Dash NaN\nalice: /paddock course radius Dash 4\nalice: /paddock course undo Dash"
                            + "\nalice: /paddock course undo Dash\nalice: /paddock race join Dash\ntp alice 5 64 5 world_nether"
                            + "\nalice: /paddock course point Dash\ntp alice 20 64 0 world\nalice: /paddock course point Dash"
                            + "\ntp alice 2 64 0\nalice: /paddock course create Loop\ntp alice 2 64 30\nalice: /paddock course point Loop"
                            + "\ntp alice 1 64 0\nalice: /paddock race join Dash\nalice: /paddock race join Loop"
                            + "\nwalk alice 2 64 10 5\nwalk alice 2 64 0 5\nalice: /paddock race join Loop",
                    "[alice] A course named Dash already exists.", "[alice] Course names use letters",
                    "[alice] Usage: /paddock course", "[alice] Dash has radius 4.0.",
                    "[alice] Last point of Dash removed; 0 points left", "[alice] Only the start is left",
                    "[alice] There is no course named Dash.", "[alice] This course is in world.", "[alice] Point 1 added to Dash.",
                    "[alice] Warning: the start area overlaps Dash.", "[alice] Point 1 added to Loop.",
                    "[alice] Ready for Dash", "[alice] Ready for Loop", "[alice] Go! Loop", "[alice] You are already racing.");
            // After a reload finds races.yml broken, creating a course reports only a general
            // failure.
            Files.writeString(run.data("races.yml"), "courses: [");
            run.expect("alice: /paddock reload\nalice: /paddock course create Fresh",
                    "[alice] races.yml has an error at", "[alice] Something went wrong.");
        }
    }
}
