/* Stand-in for the Vystorm core library: PlaceholderContext (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.UUID;

/** The viewer (may be null) and the arguments after the placeholder name. */
public final class PlaceholderContext {
    private final UUID viewerId;
    private final String[] rest;

    PlaceholderContext(UUID viewerId, String[] rest) {
        this.viewerId = viewerId;
        this.rest = rest;
    }

    public UUID viewerId() { return viewerId; }

    public String rest(int index) { return index >= 0 && index < rest.length ? rest[index] : null; }
}
