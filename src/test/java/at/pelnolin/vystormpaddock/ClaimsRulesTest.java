/*
 * Checks the rules behind the claim commands, partly by calling Claims, PaddockPlugin and
 * ChestPage directly and partly through ServerRun steps started from ClaimsJobsTest.SETUP. The
 * plugin helper reaches the running PaddockPlugin. The entity helper turns a printed handle such
 * as #3 into the live entity, so a test can write data onto it before driving commands.
 */
package at.pelnolin.vystormpaddock;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import static at.pelnolin.vystormpaddock.ClaimsJobsTest.SETUP;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules, branches and error paths behind the claim jobs. */
class ClaimsRulesTest {
    static PaddockPlugin plugin() {
        // The registered plugin is the bootstrap, and its fullPlugin is the PaddockPlugin
        // instance.
        return (PaddockPlugin) ((PaddockBootstrap) Bukkit.getPluginManager().getPlugin("VystormPaddock")).fullPlugin();
    }

    static Entity entity(List<String> printed, String handle) {
        return Bukkit.getEntity(UUID.fromString(ServerRun.uuid(printed, handle)));
    }

    @Test
    void riderListsParseTolerantlyAndFormatBack() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        assertTrue(Claims.parse(null).isEmpty());
        assertTrue(Claims.parse("  ").isEmpty());
        // Blanks around entries are ignored and the bad entry is dropped. The set keeps input
        // order, so format gives a and b joined by a bare comma.
        Set<UUID> parsed = Claims.parse(a + " , not-a-uuid," + b);
        assertEquals(List.of(a, b), List.copyOf(parsed));
        assertEquals(a + "," + b, Claims.format(parsed));
    }

    @Test
    void ratingScalesEachStatAndPagesClamp() {
        // Fixed points: these stats rate 50, all zeros rate 0 and large stats rate 100.
        assertEquals(50, PaddockPlugin.rating(0.225, 0.7, 22.5));
        assertEquals(0, PaddockPlugin.rating(0, 0, 0));
        assertEquals(100, PaddockPlugin.rating(1, 2, 100));
        // 100 entries make pages of 45 (0-44, 45-89, 90-99), so asking for page 7 yields the last
        // page, number 2. An empty list asked for page -1 yields page 0.
        ChestPage<Integer> last = ChestPage.of(java.util.stream.IntStream.range(0, 100).boxed().toList(), 7);
        assertEquals(2, last.number());
        assertFalse(last.hasNext());
        assertEquals(List.of(90, 91, 92, 93, 94, 95, 96, 97, 98, 99), last.entries());
        assertEquals(0, ChestPage.of(List.of(), -1).number());
    }

    @Test
    void petsMangledOwnersAndPedigree() {
        try (ServerRun run = new ServerRun()) {
            List<String> out = run.run((SETUP + "\nspawn horse 2 64 1\nspawn horse 1 64 1").split("\n"));
            Claims claims = plugin().claims();
            Entity pet = entity(out, "#3"), mangled = entity(out, "#4");
            // The pet markers make owner return bob, so alice can neither claim nor rename the
            // animal.
            pet.getPersistentDataContainer().set(Claims.PET_ID, PersistentDataType.STRING, "p1");
            pet.getPersistentDataContainer().set(Claims.PET_OWNER, PersistentDataType.STRING,
                    Bukkit.getPlayerExact("bob").getUniqueId().toString());
            assertEquals(Bukkit.getPlayerExact("bob").getUniqueId(), claims.owner(pet));
            run.expect("look alice #3\nalice: /paddock claim\nalice: /paddock rename Rex",
                    "[alice] This animal is a pet; VystormPets takes care of it.", "[alice] This animal belongs to bob.");
            // With pets protection off, the markers no longer count toward the owner.
            run.run("settings VystormPaddock pets-protection.enabled false");
            assertNull(claims.owner(pet));
            // An owner value that is not a UUID counts as unclaimed, so alice can claim the horse
            // once she has tamed it.
            mangled.getPersistentDataContainer().set(new org.bukkit.NamespacedKey("vystormpaddock", "owner"),
                    PersistentDataType.STRING, "garbage");
            assertFalse(claims.claimed(mangled));
            run.expect("tame alice #4\nlook alice #4\nalice: /paddock claim", "[alice] You claimed Horse.");
            // Parents of generation 2 give generation 3; #1 was never bred and so has no parents.
            claims.pedigree(mangled, "Sire", "Dam", 2);
            assertEquals(3, claims.generation(mangled));
            assertArrayEquals(new String[]{"Sire", "Dam"}, claims.parents(mangled));
            assertNull(claims.parents(entity(out, "#1")));
        }
    }

    @Test
    void legacyGrantsKeepFullAccessAndRidingGrantsOnlyRide() {
        try (ServerRun run = new ServerRun()) {
            List<String> out = run.run(SETUP.split("\n"));
            Entity horse = entity(out, "#1");
            // A grant written straight through trusted gives bob full access, and /paddock trust
            // bob does not narrow it. Carol, added by command, may only ride, so her leash fails
            // and bob's holds.
            plugin().claims().trusted(horse, Set.of(Bukkit.getPlayerExact("bob").getUniqueId()));
            run.expect("look alice #1\nalice: /paddock trust bob\nalice: /paddock trust carol\nalice: /paddock info"
                    + "\nleash bob #1\nleash carol #1\nentity #1",
                    "[alice] bob may now ride Horse.", "[alice] Trusted: bob (full access), carol (may ride)",
                    "[carol actionbar] This animal belongs to alice.", "leashed to: bob");
        }
    }

    @Test
    void protectionYieldsToBypassTrustSwitchAndAreaFlag() {
        try (ServerRun run = new ServerRun()) {
            // Op dave bypasses protection and turning trust off refuses bob. The area flag deny
            // lets carol mount.
            List<String> out = run.expect(SETUP + "\njoin dave op\nlook alice #1\nalice: /paddock trust bob"
                    + "\nsettings VystormPaddock trust.enabled false\nmount bob #1\nmount dave #2"
                    + "\nflag world animal-protection deny\nmount carol #1\nentity #1\nentity #2",
                    "[bob actionbar] This animal belongs to alice.", "passengers: carol", "passengers: dave");
            ServerRun.none(out, "[dave actionbar]");
            ServerRun.none(out, "[carol actionbar]");
        }
    }

    @Test
    void releaseStopsWhenTheTargetChangedMeanwhile() {
        try (ServerRun run = new ServerRun()) {
            // The answer comes after the target changed from #1 to #2, so both horses keep their
            // owner.
            run.expect(SETUP + "\nmount alice #1\nalice: /paddock release\ndismount alice\nlook alice #2\nanswer alice yes"
                    + "\nentity #1\nentity #2",
                    "[alice] Something changed in the meantime, so nothing was done.",
                    "vystormpaddock:owner", "vystormpaddock:owner");
        }
    }

    @Test
    void brokenRevocationsSuspendTrustAndRefuseRevoking() throws Exception {
        try (ServerRun run = new ServerRun()) {
            run.run((SETUP + "\nlook alice #1\nalice: /paddock trust bob").split("\n"));
            // A nested map where pairs are expected makes the file unreadable on restart.
            Files.writeString(run.data("revocations.yml"), "pair:\n  nested: 1\n");
            run.expect("restart\nmount bob #1\nalice: /paddock untrust bob herd\nanswer alice yes",
                    "[SEVERE] Cannot read revocations.yml. Trusted access suspended",
                    "[bob actionbar] This animal belongs to alice.", "[alice] Something went wrong.");
            // The refused revoke leaves the broken file byte for byte as it was.
            assertEquals("pair:\n  nested: 1\n", Files.readString(run.data("revocations.yml")));
        }
    }

    @Test
    void foalsStayUnclaimedWhereTheAreaFlagDenies() {
        try (ServerRun run = new ServerRun()) {
            List<String> out = run.run((SETUP + "\nflag world claim-foals deny\nbreed alice #1 #2\nentity #3").split("\n"));
            ServerRun.none(out, "A foal of");
            ServerRun.none(out, "owner_name");
            // The denying flag skips the claim and its message, but the generation is still
            // written.
            assertTrue(out.contains("  data vystormpaddock:generation = 1"), String.join("\n", out));
        }
    }
}
