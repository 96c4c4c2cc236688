/* Stand-in for the Vystorm core library: player picker (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.picker;

import java.util.List;

/** The players chosen in one pick, in the order given. */
public record Picks(List<PickedPlayer> chosen) {}
