/* Stand-in for the server's persistent data container behind org.bukkit.persistence.PersistentDataContainer. */
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInPdc implements PersistentDataContainer {
    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value must not be null");
        values.put(key, type.toPrimitive(value));
    }
    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }
    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }
    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v))
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(v));
    }
    @Override public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        // A stored value of another primitive type gives the default here, where the server's
        // getOrDefault goes through get and throws IllegalArgumentException.
        C v = has(key, type) ? get(key, type) : null;
        return v != null ? v : defaultValue;
    }
    @Override public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public boolean isEmpty() { return values.isEmpty(); }

    Map<String, Object> toMap() { Map<String, Object> m = new LinkedHashMap<>(); values.forEach((k, v) -> m.put(k.toString(), v)); return m; }
    void fromMap(Map<String, Object> m) { values.clear(); m.forEach((k, v) -> values.put(NamespacedKey.fromString(k), v)); }
}
