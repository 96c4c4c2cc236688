/* Stand-in for the Vystorm core library: the parties() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Party membership by party id. Nothing in the stand-in forms parties, so the map stays empty. */
public final class Parties {
    private final Map<String, Set<UUID>> parties = new ConcurrentHashMap<>();

    public boolean sameParty(UUID a, UUID b) {
        for (Set<UUID> members : parties.values()) if (members.contains(a) && members.contains(b)) return true;
        return false;
    }
}
