/* Stand-in for the server's player behind org.bukkit.entity.Player. */
package standin.server;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer extends StandInLiving implements Player {
    final String name;
    boolean op, online, sneaking;
    GameMode gameMode = GameMode.SURVIVAL;
    final StandInInventory.Player inventory = new StandInInventory.Player(this);
    private final StandInInventory crafting = new StandInInventory(this, 5, Component.text("Crafting"));
    StandInView openView;
    ItemStack cursor;

    StandInPlayer(StandInServer server, String name, UUID id, Location location) {
        super(server, EntityType.PLAYER, id, location);
        this.name = name;
    }

    /** Sets (or with value false, denies) a permission node for this player. */
    public void grant(String node, boolean value) { perms.grants.put(node.toLowerCase(java.util.Locale.ROOT), value); }
    /** The entity the player looks at (set by the console's look line). */
    public void look(Entity entity) { target = entity; }
    /** The console's gamemode line (the server's /gamemode). */
    public void gameMode(GameMode mode) { gameMode = mode; }
    /** The view of a real opened inventory, or null when only the player's own inventory is shown. */
    public StandInView openView() { return openView; }
    public ItemStack cursor() { return cursor; }
    public void cursor(ItemStack item) { cursor = item; }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { if (online) Out.message("[" + name + "] ", message); }
    @Override public void sendMessage(Component message) { if (online) Out.message("[" + name + "] ", message); }
    @Override public void sendActionBar(Component message) { if (online) Out.line("[" + name + " actionbar] " + Out.plain(message)); }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isValid() { return online && super.isValid(); }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    /**
     * Every non-null player counts as visible, since hiding players is not kept here; the server
     * answers false for players hidden with hidePlayer.
     */
    @Override public boolean canSee(Player player) { return player != null; }

    @Override public void playSound(Location at, Sound sound, float volume, float pitch) {
        if (online) Out.line("[" + name + " sound] " + sound.name());
    }
    @Override public void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra) {
        if (online) Out.line("[" + name + " particle] " + particle.name() + " at " + Out.num(x) + " " + Out.num(y) + " " + Out.num(z));
    }

    @Override public InventoryView openInventory(Inventory inventory) {
        if (!(inventory instanceof StandInInventory inv)) throw new IllegalArgumentException("Not a server inventory: " + inventory);
        if (!online) return null;
        if (openView != null) closeInventory();
        StandInView view = new StandInView(this, inv);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.plugins().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        inv.viewers.add(this);
        return view;
    }
    @Override public void closeInventory() {
        StandInView view = openView;
        if (view == null) return;
        server.plugins().callEvent(new InventoryCloseEvent(view));
        view.top.viewers.remove(this);
        if (openView == view) openView = null;
        if (cursor != null) { giveBack(cursor); cursor = null; }
    }
    @Override public InventoryView getOpenInventory() { return openView != null ? openView : new StandInView(this, crafting); }

    void giveBack(ItemStack item) {
        // The item goes only into an empty slot among the first 36, with no merging into partial
        // stacks, and is lost if none is free; the server merges and drops the rest at the
        // player's feet.
        for (int i = 0; i < 36; i++) if (inventory.getItem(i) == null) { inventory.setItem(i, item); return; }
    }

    /** A plugin teleport: the teleport event (cause PLUGIN); unless cancelled the player leaves its vehicle and moves. */
    @Override public boolean teleport(Location to) {
        if (removed || !online || !passengers.isEmpty()) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.plugins().callEvent(event);
        if (event.isCancelled()) return false;
        if (vehicle != null) vehicle.removePassenger(this);
        moveTo(event.getTo());
        return true;
    }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
