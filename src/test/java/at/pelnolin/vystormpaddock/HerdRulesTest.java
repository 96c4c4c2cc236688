/*
 * Checks the herd book, a per-owner YAML file of where each animal was last seen, by driving Herd
 * directly against a JUnit temp folder. herd() gives Herd a writer that saves the YAML text to the
 * path it is handed. A test can therefore read the file to tell what was written from what still
 * waits in memory, and a second herd() over the same folder reads the book back. The tests cover
 * the write rule, flush and removal, the cap and its archive, tolerant reading, and the compass
 * text.
 */
package at.pelnolin.vystormpaddock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules of the herd book (Herd): when a change is written, the cap and its archive, and the compass. */
class HerdRulesTest {
    /**
     * This owner's book is the file named OWNER plus ".yml" in the temp folder.
     */
    static final UUID OWNER = new UUID(0, 1);
    @TempDir Path folder;

    Herd herd() { return new Herd(folder, (file, yaml) -> Files.writeString(file, yaml.saveToString())); }

    /**
     * at(1, ...) and new UUID(1, 1) name the same animal; every entry built here is a HORSE in
     * world at y 64, z 0, with the last flag false.
     */
    static Herd.Entry at(long id, String name, double x, long seen) {
        return new Herd.Entry(new UUID(1, id), name, "HORSE", "world", x, 64, 0, seen, false);
    }

    /**
     * A null old entry counts as new. Moves count by horizontal distance: (3, 3) is about 4.24
     * blocks and writes, (2, 2) is about 2.83 and does not, 3.9 along x does not and 4 does. The
     * seen stamp moving from 1 to 2 is not enough on its own.
     */
    @Test
    void aChangeIsWorthAWriteWhenNewRenamedInAnotherWorldOrFourBlocksAway() {
        Herd.Entry old = at(1, "Bess", 0, 1);
        assertTrue(Herd.worthSaving(null, old));
        assertTrue(Herd.worthSaving(old, at(1, "Bella", 0, 2)));
        assertTrue(Herd.worthSaving(old, new Herd.Entry(old.id(), "Bess", "HORSE", "world", 0, 64, 0, 2, true)));
        assertTrue(Herd.worthSaving(old, new Herd.Entry(old.id(), "Bess", "HORSE", "world_nether", 0, 64, 0, 2)));
        assertTrue(Herd.worthSaving(old, new Herd.Entry(old.id(), "Bess", "HORSE", "world", 3, 64, 3, 2)));
        assertTrue(Herd.worthSaving(old, at(1, "Bess", 4, 2)));
        assertFalse(Herd.worthSaving(old, new Herd.Entry(old.id(), "Bess", "HORSE", "world", 2, 64, 2, 2)));
        assertFalse(Herd.worthSaving(old, at(1, "Bess", 3.9, 2)));
    }

    /**
     * The first put writes. The move from 10 to 12.04 is only 2.04 blocks, so the file keeps 10.0
     * while get already returns 12.04; flush then writes x rounded to one decimal. A fresh Herd
     * lists the later-seen entry (stamp 3) first. remove answers false for an id already gone, and
     * removing the last animal deletes the file.
     */
    @Test
    void smallMovesWaitInMemoryUntilFlushAndAnEmptyBookHasNoFile() throws IOException {
        Herd herd = herd();
        Path file = folder.resolve(OWNER + ".yml");
        herd.put(OWNER, at(1, "Bess", 10, 1));
        assertTrue(Files.readString(file).contains("x: 10.0"));
        herd.put(OWNER, at(1, "Bess", 12.04, 2));
        assertTrue(Files.readString(file).contains("x: 10.0"));
        assertEquals(12.04, herd.get(OWNER, new UUID(1, 1)).x());
        herd.flush(OWNER);
        assertTrue(Files.readString(file).contains("x: 12.0"), "rounded to a tenth");
        // a fresh Herd reads the book back; unnamed is kept
        herd.put(OWNER, new Herd.Entry(new UUID(1, 2), "Horse", "MULE", "world", 0, 64, 0, 3, true));
        Herd.Entry back = herd().list(OWNER).getFirst();
        assertEquals(List.of("Horse", "MULE", true), List.of(back.name(), back.type(), back.unnamed()));
        assertTrue(herd.remove(OWNER, new UUID(1, 1)));
        assertFalse(herd.remove(OWNER, new UUID(1, 1)));
        assertTrue(herd.remove(OWNER, new UUID(1, 2)));
        assertFalse(Files.exists(file));
    }

    /**
     * max clamps its argument: 0 becomes 1 and 50 000 becomes MAX_LIMIT. With a cap of 2, the
     * third putAndArchive moves the entry with the oldest seen stamp to
     * archive/<owner>/<animal>.yml, drops it from the book and passes it to the callback.
     * Re-putting New 9 blocks away under a cap of 1 then archives Mid too.
     */
    @Test
    void pastTheCapTheOldestAreArchivedAndReported() throws IOException {
        Herd herd = herd();
        herd.max(0);
        assertEquals(1, herd.max());
        herd.max(50_000);
        assertEquals(Herd.MAX_LIMIT, herd.max());
        herd.max(2);
        List<String> told = new ArrayList<>();
        herd.putAndArchive(OWNER, at(1, "Old", 0, 10), e -> told.add(e.name()));
        herd.putAndArchive(OWNER, at(2, "Mid", 0, 20), e -> told.add(e.name()));
        herd.putAndArchive(OWNER, at(3, "New", 0, 30), e -> told.add(e.name()));
        assertEquals(List.of("Old"), told);
        assertEquals(List.of("New", "Mid"), herd.list(OWNER).stream().map(Herd.Entry::name).toList());
        Path archived = folder.resolve("archive").resolve(OWNER.toString()).resolve(new UUID(1, 1) + ".yml");
        assertTrue(Files.readString(archived).contains("name: Old"));
        assertFalse(Files.readString(folder.resolve(OWNER + ".yml")).contains("Old"));
        // a lower cap archives several at the next write
        herd.max(1);
        herd.putAndArchive(OWNER, at(3, "New", 9, 40), e -> told.add(e.name()));
        assertEquals(List.of("Old", "Mid"), told);
    }

    /**
     * Unparseable YAML fails the whole list with IOException. In a readable book, a key that is
     * not a UUID and a plain value under animals are skipped. An entry holding only name and x
     * gets HORSE as its type and world as its world.
     */
    @Test
    void brokenBooksFailWholeButABrokenEntryOnlyCostsItself() throws IOException {
        Files.writeString(folder.resolve(OWNER + ".yml"), "animals: [unclosed");
        assertThrows(IOException.class, () -> herd().list(OWNER));
        Files.writeString(folder.resolve(OWNER + ".yml"),
                "animals:\n  not-a-uuid:\n    name: X\n  " + new UUID(1, 5) + ":\n    name: Kept\n    x: 2\n  leaf: 3\n");
        List<Herd.Entry> read = herd().list(OWNER);
        assertEquals(1, read.size());
        assertEquals(List.of("Kept", "HORSE", "world", 2.0), List.of(read.getFirst().name(), read.getFirst().type(),
                read.getFirst().world(), read.getFirst().x()));
    }

    /**
     * arrow takes the yaw and the target offset in x and z: yaw 0 faces +z, -90 faces +x, and 270
     * gives the same arrow as -90. distance rounds to whole metres, so 999.6 still prints as 1000
     * m, while 1500 prints in kilometres with one decimal.
     */
    @Test
    void theCompassPointsRelativeToTheYawAndShowsMetresThenKilometres() {
        assertEquals("↑", Herd.arrow(0, 0, 10));      // yaw 0 faces south (+z)
        assertEquals("→", Herd.arrow(0, -10, 0));     // west is on the right
        assertEquals("←", Herd.arrow(0, 10, 0));
        assertEquals("↓", Herd.arrow(0, 0, -10));
        assertEquals("↗", Herd.arrow(0, -10, 10));
        assertEquals("↑", Herd.arrow(-90, 10, 0));    // facing east, target east
        assertEquals("↑", Herd.arrow(270, 10, 0));    // the same yaw written past 180
        assertEquals("↓", Herd.arrow(180, 0, 10));
        assertEquals("999 m", Herd.distance(999.4));
        assertEquals("1000 m", Herd.distance(999.6));
        assertEquals("1.5 km", Herd.distance(1500));
        assertEquals("0 m", Herd.distance(0.2));
    }
}
