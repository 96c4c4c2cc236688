/* Stand-in for the server's org.bukkit.UnsafeValues: an entity's whole state to bytes and back. */
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StandInUnsafe implements UnsafeValues {
    private final StandInServer server;
    StandInUnsafe(StandInServer server) { this.server = server; }

    @Override public byte[] serializeEntity(Entity entity) {
        if (entity instanceof Player) throw new IllegalArgumentException("Cannot serialize players");
        StandInEntity e = (StandInEntity) entity;
        // Only the fields below are written, as a Java-serialized map, while Paper writes the
        // entity's full NBT, so any other state is lost.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", e.type.name());
        m.put("pos", new double[]{e.location.getX(), e.location.getY(), e.location.getZ(), e.location.getYaw(), e.location.getPitch()});
        if (e.customName != null) m.put("name", Out.plain(e.customName));
        m.put("nameVisible", e.nameVisible);
        m.put("pdc", new LinkedHashMap<>(e.pdc.toMap()));
        if (e instanceof StandInLiving l) {
            m.put("health", l.health);
            Map<String, Object> attrs = new LinkedHashMap<>();
            l.attributes.forEach((a, inst) -> {
                List<Object[]> mods = new ArrayList<>();
                for (AttributeModifier mod : inst.getModifiers())
                    mods.add(new Object[]{mod.getUniqueId().toString(), mod.getName(), mod.getAmount(), mod.getOperation().name()});
                attrs.put(a.name(), new Object[]{inst.getBaseValue(), mods.toArray(new Object[0][])});
            });
            m.put("attributes", attrs);
        }
        if (e instanceof StandInHorse h) {
            m.put("tamed", h.tamed);
            if (h.owner != null) m.put("owner", h.owner.toString());
            m.put("adult", h.adult);
            ItemStack[] items = h.inventory.items;
            // Only each slot's material is kept, so amount and item meta are lost and come back as
            // a single plain item, unlike Paper, which keeps the full item data.
            for (int i = 0; i < items.length; i++) if (items[i] != null) m.put("slot" + i, items[i].getType().name());
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(m);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException ex) { throw new IllegalStateException("Could not serialize entity", ex); }
    }

    /** A new entity, not yet spawned, with a new UUID (Paper's default) and every other piece of state. */
    @SuppressWarnings("unchecked")
    @Override public Entity deserializeEntity(byte[] data, World world) {
        Map<String, Object> m;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) { m = (Map<String, Object>) in.readObject(); }
        catch (IOException | ClassNotFoundException | ClassCastException ex) { throw new IllegalArgumentException("Could not deserialize entity", ex); }
        double[] pos = (double[]) m.get("pos");
        StandInEntity e = server.create(EntityType.valueOf((String) m.get("type")), new Location(world, pos[0], pos[1], pos[2], (float) pos[3], (float) pos[4]), UUID.randomUUID());
        if (m.get("name") instanceof String n) e.setCustomName(n);
        e.nameVisible = (Boolean) m.get("nameVisible");
        e.pdc.fromMap((Map<String, Object>) m.get("pdc"));
        if (e instanceof StandInLiving l) {
            ((Map<String, Object[]>) m.get("attributes")).forEach((name, v) -> {
                StandInAttribute inst = l.attributes.computeIfAbsent(Attribute.valueOf(name), a -> new StandInAttribute(a, 0));
                inst.setBaseValue((Double) v[0]);
                inst.modifiers.clear();
                for (Object[] mod : (Object[][]) v[1])
                    inst.addModifier(new AttributeModifier(UUID.fromString((String) mod[0]), (String) mod[1], (Double) mod[2], AttributeModifier.Operation.valueOf((String) mod[3])));
            });
            l.health = (Double) m.get("health");
        }
        if (e instanceof StandInHorse h) {
            h.tamed = (Boolean) m.get("tamed");
            h.owner = m.get("owner") instanceof String o ? UUID.fromString(o) : null;
            h.adult = (Boolean) m.get("adult");
            for (int i = 0; i < h.inventory.items.length; i++)
                if (m.get("slot" + i) instanceof String mat) h.inventory.items[i] = new ItemStack(Material.valueOf(mat));
        }
        return e;
    }
}
