/* Stand-in for the Vystorm core library: CoreApi (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

public final class CoreApi {
    private static volatile VystormCore current;
    private static final Set<String> CAPS = Set.of("area-flags", "placeholder-rankings");
    private static final Set<String> PANEL_CAPS = Set.of("panel-fallback-context", "panel-list-layout", "player-picker");

    private CoreApi() {}

    static void set(VystormCore core) { current = core; }

    static VystormCore current() { return current; }

    public static Optional<API> api() { return Optional.ofNullable(current); }

    public static boolean atLeast(String version) {
        VystormCore core = current;
        return core != null && compare(core.version(), version) >= 0;
    }

    public static boolean has(String capability) {
        VystormCore core = current;
        return core != null && (CAPS.contains(capability) || core.panelsEnabled() && PANEL_CAPS.contains(capability));
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
