/* Stand-in for the server's offline player behind org.bukkit.OfflinePlayer. */
package standin.server;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;

    StandInOfflinePlayer(StandInServer server, UUID id) { this.server = server; this.id = id; }

    private StandInPlayer known() { return server.known(id); }
    @Override public String getName() { StandInPlayer p = known(); return p == null ? null : p.getName(); }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { StandInPlayer p = known(); return p != null && p.online; }
    @Override public Player getPlayer() { StandInPlayer p = known(); return p != null && p.online ? p : null; }
    @Override public boolean isOp() { StandInPlayer p = known(); return p != null && p.op; }
    /**
     * Unlike the server's offline player, this one never equals a Player object, even one with the
     * same UUID.
     */
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && !(o instanceof Player) && p.getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "StandInOfflinePlayer{" + getName() + ", " + id + "}"; }
}
