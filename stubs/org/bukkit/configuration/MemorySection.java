/* Stand-in for the Bukkit configuration API (org.bukkit.configuration.MemorySection): nested sections on LinkedHashMaps, dotted paths, defaults from the root. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.FileConfiguration;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    /**
     * Only a FileConfiguration can be a root here, so any other subclass fails this cast with
     * ClassCastException; Bukkit accepts any Configuration and throws IllegalStateException
     * otherwise.
     */
    protected MemorySection() { root = (FileConfiguration) this; path = ""; }

    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private Object getDefault(String p) {
        FileConfiguration d = root.getDefaults();
        return d == null ? null : d.get(path.isEmpty() ? p : path + "." + p);
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        map.forEach((k, v) -> {
            out.put(prefix + k, v);
            if (deep && v instanceof MemorySection s) s.collect(out, prefix + k + ".", true);
        });
    }

    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    @Override public boolean contains(String p) { return contains(p, false); }
    @Override public boolean contains(String p, boolean ignoreDefault) { return (ignoreDefault ? get(p, null) : get(p)) != null; }
    @Override public Object get(String p) { return get(p, getDefault(p)); }

    @Override public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        int dot = p.indexOf('.');
        Object v = map.get(dot < 0 ? p : p.substring(0, dot));
        if (dot < 0) return v == null ? def : v;
        return v instanceof ConfigurationSection s ? s.get(p.substring(dot + 1), def) : def;
    }

    @Override public void set(String p, Object value) {
        int dot = p.indexOf('.');
        if (dot >= 0) {
            String head = p.substring(0, dot);
            ConfigurationSection s = getConfigurationSection(head);
            if (s == null) {
                if (value == null) return;
                s = createSection(head);
            }
            s.set(p.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(p);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection s = createSection(p);
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
        } else {
            map.put(p, value);
        }
    }

    @Override public ConfigurationSection createSection(String p) {
        int dot = p.indexOf('.');
        if (dot >= 0) {
            String head = p.substring(0, dot);
            ConfigurationSection s = getConfigurationSection(head);
            return (s == null ? createSection(head) : s).createSection(p.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this, p);
        map.put(p, s);
        return s;
    }

    @Override public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return getDefault(p) instanceof ConfigurationSection ? createSection(p) : null;
    }

    @Override public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }
    @Override public boolean isString(String p) { return get(p) instanceof String; }
    @Override public boolean isList(String p) { return get(p) instanceof List; }

    @Override public String getString(String p) {
        Object d = getDefault(p);
        return getString(p, d == null ? null : d.toString());
    }

    @Override public String getString(String p, String def) {
        Object v = get(p, def);
        return v == null ? def : v.toString();
    }

    @Override public boolean getBoolean(String p) { return getBoolean(p, getDefault(p) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }
    @Override public int getInt(String p) { return getInt(p, getDefault(p) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String p) { return getLong(p, getDefault(p) instanceof Number n ? n.longValue() : 0L); }
    @Override public long getLong(String p, long def) { return get(p, def) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String p) { return getDouble(p, getDefault(p) instanceof Number n ? n.doubleValue() : 0.0); }
    @Override public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public List<?> getList(String p) { return get(p) instanceof List<?> l ? l : null; }

    @Override public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(p);
        if (list != null) for (Object o : list)
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
