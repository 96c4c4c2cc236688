/* Stand-in for the server's world behind org.bukkit.World: flat ground (solid below y 64), all chunks loaded. */
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public class StandInWorld implements World {
    public static final int GROUND = 64;
    private static final double BORDER = 29_999_984;
    final String name;
    final List<StandInEntity> entities = new ArrayList<>();

    StandInWorld(String name) { this.name = name; }

    @Override public String getName() { return name; }
    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StandInEntity e : entities) if (e instanceof StandInPlayer p && p.online) out.add(p);
        return out;
    }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }
    @Override public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (StandInEntity e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }
    /**
     * Volume and pitch are ignored and nothing reaches players; the call only prints a line,
     * unlike Bukkit, which plays the sound to nearby players.
     */
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) {
        Out.line("[sound] " + sound.name() + " at " + Out.num(at.getX()) + " " + Out.num(at.getY()) + " " + Out.num(at.getZ()));
    }
    /**
     * Count, offsets and extra are ignored; only one line is printed, where Bukkit shows the
     * particles to players.
     */
    @Override public void spawnParticle(Particle particle, Location at, int count, double ox, double oy, double oz, double extra) {
        Out.line("[particle] " + particle.name() + " at " + Out.num(at.getX()) + " " + Out.num(at.getY()) + " " + Out.num(at.getZ()));
    }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    /**
     * Any chunk inside the border counts as loaded, whereas Bukkit reports whether the chunk is
     * actually loaded.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return Math.abs(x) <= BORDER / 16 && Math.abs(z) <= BORDER / 16; }
    @Override public Block getBlockAt(int x, int y, int z) { return new FlatBlock(y < GROUND && y >= getMinHeight() ? Material.STONE : Material.AIR); }
    @Override public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (StandInEntity e : entities) {
            Location l = e.location;
            double h = e.getWidth() / 2;
            BoundingBox own = new BoundingBox(l.getX() - h, l.getY(), l.getZ() - h, l.getX() + h, l.getY() + e.getHeight(), l.getZ() + h);
            if (own.overlaps(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }
    @Override public WorldBorder getWorldBorder() {
        return at -> at.getWorld() == this && Math.abs(at.getX()) < BORDER && Math.abs(at.getZ()) < BORDER;
    }
    @Override public String toString() { return "StandInWorld{" + name + "}"; }

    /** Stone is a full block, sturdy on every face; air is empty. */
    record FlatBlock(Material type) implements Block, BlockData {
        @Override public Material getType() { return type; }
        @Override public BlockData getBlockData() { return this; }
        @Override public boolean isEmpty() { return type.isAir(); }
        @Override public boolean isFaceSturdy(BlockFace face, BlockSupport support) { return !type.isAir(); }
    }
}
