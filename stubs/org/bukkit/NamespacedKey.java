/* Stand-in for the Bukkit/Paper API type org.bukkit.NamespacedKey (no registry serves it). */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private static final Pattern NS = Pattern.compile("[a-z0-9._-]+"), KEY = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        // Combined length is not checked here, while Bukkit rejects keys of 256 characters or
        // more.
        if (namespace == null || !NS.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        this.namespace = namespace; this.key = key;
    }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    public static NamespacedKey fromString(String string) {
        // Null or empty input gives null here, where Bukkit's fromString throws
        // IllegalArgumentException.
        if (string == null || string.isEmpty() || string.length() > 256) return null;
        String[] parts = string.split(":", -1);
        if (parts.length > 2) return null;
        String ns = parts.length == 2 ? (parts[0].isEmpty() ? "minecraft" : parts[0]) : "minecraft";
        String k = parts[parts.length - 1];
        if (!NS.matcher(ns).matches() || !KEY.matcher(k).matches()) return null;
        return new NamespacedKey(ns, k);
    }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey n && n.namespace.equals(namespace) && n.key.equals(key); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
