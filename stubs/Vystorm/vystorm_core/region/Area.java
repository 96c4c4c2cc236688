/* Stand-in for the Vystorm core library: the area() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.VystormCore;

public final class Area {
    private final AreaFlags flags;

    public Area(VystormCore core) { flags = new AreaFlags(core); }

    public AreaFlags flags() { return flags; }
}
