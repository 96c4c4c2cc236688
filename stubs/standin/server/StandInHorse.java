/* Stand-in for the server's horse-like animals behind org.bukkit.entity.AbstractHorse and Horse. */
package standin.server;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.inventory.AbstractHorseInventory;

public class StandInHorse extends StandInLiving implements AbstractHorse {
    boolean tamed, adult = true;
    UUID owner;
    final StandInInventory.HorseInventory inventory = new StandInInventory.HorseInventory(this);

    StandInHorse(StandInServer server, EntityType type, UUID id, Location location) { super(server, type, id, location); }

    @Override public AbstractHorseInventory getInventory() { return inventory; }
    @Override public boolean isTamed() { return tamed; }
    @Override public AnimalTamer getOwner() { return owner == null ? null : server.getOfflinePlayer(owner); }
    @Override public void setOwner(AnimalTamer tamer) {
        if (tamer != null) { tamed = true; owner = tamer.getUniqueId(); }
        else owner = null;
    }
    @Override public UUID getOwnerUniqueId() { return owner; }
    @Override public boolean isAdult() { return adult; }
    @Override public void setBaby() { adult = false; }

    /** The horse proper. */
    public static class Plain extends StandInHorse implements Horse {
        Plain(StandInServer server, UUID id, Location location) { super(server, EntityType.HORSE, id, location); }
    }
}
