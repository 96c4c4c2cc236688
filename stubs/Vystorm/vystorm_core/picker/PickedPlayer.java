/* Stand-in for the Vystorm core library: player picker (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.picker;

import java.util.UUID;

public record PickedPlayer(UUID id, String name) {}
