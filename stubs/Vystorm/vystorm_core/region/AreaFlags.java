/* Stand-in for the Vystorm core library: AreaFlags (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core._coreMethods.dataStorage.Data;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.bukkit.plugin.Plugin;

/** Registered flags and the denied flag ids per world (everything is allowed until denied), kept in flags.yml. */
public final class AreaFlags {
    private final VystormCore core;
    private final Map<String, AreaFlag> flags = new LinkedHashMap<>();
    private final Map<String, Set<String>> denied = new LinkedHashMap<>();

    AreaFlags(VystormCore core) { this.core = core; }

    public synchronized AreaFlag register(Plugin plugin, String id, AreaFlag.Kind kind, String labelRef, String descRef) {
        AreaFlag flag = new AreaFlag(this, plugin, id, kind, labelRef, descRef);
        flags.put(id, flag);
        return flag;
    }

    synchronized boolean allowed(String world, String id) {
        Set<String> off = denied.get(world);
        return off == null || !off.contains(id);
    }

    public synchronized AreaFlag flag(String id) { return flags.get(id); }

    /** Allows or denies a registered flag in a whole world and saves the settings. */
    public synchronized void set(String world, String id, boolean allow) throws IOException {
        if (allow) {
            Set<String> off = denied.get(world);
            if (off != null && off.remove(id) && off.isEmpty()) denied.remove(world);
        } else denied.computeIfAbsent(world, w -> new TreeSet<>()).add(id);
        Map<String, Object> out = new LinkedHashMap<>();
        denied.forEach((w, ids) -> out.put(w, new ArrayList<>(ids)));
        Data.writeYaml(core.dataPath("flags.yml"), out);
    }

    public synchronized void load() {
        denied.clear();
        Data.readYaml(core.dataPath("flags.yml")).forEach((world, ids) -> {
            if (ids instanceof List<?> list) {
                Set<String> off = new TreeSet<>();
                for (Object id : list) off.add(String.valueOf(id));
                denied.put(world, off);
            }
        });
    }
}
