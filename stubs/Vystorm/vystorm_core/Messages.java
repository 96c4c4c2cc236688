/* Stand-in for the Vystorm core library: the message() service and its inbox (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._coreMethods.dataStorage.Data;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.lang.LangService;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messages {
    private final Inbox inbox;

    Messages(VystormCore core) { inbox = new Inbox(core); }

    public Inbox inbox() { return inbox; }

    /** Messages for players, kept in inbox.yml until the player is online, rendered with the sending plug-in's Lang. */
    public static final class Inbox {
        private final VystormCore core;
        private final Map<String, List<Map<String, Object>>> pending = new LinkedHashMap<>();

        Inbox(VystormCore core) { this.core = core; }

        public void send(Plugin plugin, UUID player, String key, Object... kv) {
            List<String> values = new ArrayList<>();
            for (Object v : kv) values.add(String.valueOf(v));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("plugin", plugin.getName());
            entry.put("key", key);
            entry.put("values", values);
            Player online = Bukkit.getPlayer(player);
            if (online != null && online.isOnline() && deliver(online, entry)) return;
            synchronized (this) {
                pending.computeIfAbsent(player.toString(), id -> new ArrayList<>()).add(entry);
                save();
            }
        }

        /** Sends every stored message a player can be shown now; the rest stay stored. */
        synchronized void deliver(Player player) {
            List<Map<String, Object>> list = pending.get(player.getUniqueId().toString());
            if (list == null) return;
            list.removeIf(entry -> deliver(player, entry));
            if (list.isEmpty()) pending.remove(player.getUniqueId().toString());
            save();
        }

        private static boolean deliver(Player player, Map<String, Object> entry) {
            Lang lang = LangService.of(String.valueOf(entry.get("plugin")));
            if (lang == null) return false;
            Object values = entry.get("values");
            lang.send(player, String.valueOf(entry.get("key")),
                    values instanceof List<?> l ? l.toArray() : new Object[0]);
            return true;
        }

        @SuppressWarnings("unchecked")
        synchronized void load() {
            pending.clear();
            Data.readYaml(core.dataPath("inbox.yml")).forEach((id, list) -> {
                if (list instanceof List<?> l) {
                    List<Map<String, Object>> entries = new ArrayList<>();
                    for (Object o : l) if (o instanceof Map<?, ?> m) entries.add((Map<String, Object>) m);
                    pending.put(id, entries);
                }
            });
        }

        private void save() {
            try {
                Data.writeYaml(core.dataPath("inbox.yml"), new LinkedHashMap<>(pending));
            } catch (java.io.IOException e) {
                core.getLogger().log(Level.WARNING, "Inbox not saved", e);
            }
        }
    }
}
