/* Stand-in server permissions: Bukkit's permission defaults, children and attachments for a permissible. */
package standin.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class Perms {
    /** A permission declared in a plugin.yml: default (true, false, op, not op) and children. */
    record Def(String dflt, Map<String, Boolean> children) {
        boolean value(boolean op) {
            // Only these three spellings mean not op, and any other text falls through to op.
            // Bukkit also reads forms such as !operator and !admin as not op, and it rejects an
            // unknown default when loading plugin.yml.
            return switch (dflt.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "")) {
                case "true" -> true;
                case "false" -> false;
                case "notop", "!op", "notoperator" -> !op;
                default -> op;
            };
        }
    }

    final Map<String, Boolean> grants = new LinkedHashMap<>();

    Map<String, Boolean> effective(boolean op) {
        Map<String, Def> defs = StandInServer.get().permissionDefs();
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (var e : defs.entrySet()) if (e.getValue().value(op)) apply(defs, out, e.getKey(), true, new LinkedHashSet<>());
        for (var e : grants.entrySet()) apply(defs, out, e.getKey(), e.getValue(), new LinkedHashSet<>());
        return out;
    }

    private static void apply(Map<String, Def> defs, Map<String, Boolean> out, String node, boolean value, Set<String> seen) {
        if (!seen.add(node)) return;
        out.put(node, value);
        Def def = defs.get(node);
        if (def != null) for (var child : def.children().entrySet()) apply(defs, out, child.getKey(), child.getValue() == value, seen);
    }

    boolean has(String node, boolean op) {
        String n = node.toLowerCase(Locale.ROOT);
        Boolean v = effective(op).get(n);
        if (v != null) return v;
        Def def = StandInServer.get().permissionDefs().get(n);
        return def != null ? def.value(op) : op;
    }


    Set<PermissionAttachmentInfo> infos(Permissible who, boolean op) {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        effective(op).forEach((k, v) -> out.add(new PermissionAttachmentInfo(who, k, v)));
        return out;
    }
}
