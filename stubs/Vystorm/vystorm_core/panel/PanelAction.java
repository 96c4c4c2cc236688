/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Handed to click/select/change/search handlers of the panel it was raised on. */
public final class PanelAction {
    final Screens.Screen screen;
    boolean refreshed;
    boolean closed;
    Consumer<Player> after;

    PanelAction(Screens.Screen screen) { this.screen = screen; }

    public Player player() { return screen.player; }
    public void refresh() { refreshed = true; }

    /** Closes the panel once the handler returns, then runs the callback. */
    public void closeAndThen(Consumer<Player> then) { closed = true; after = then; }

    /** The plug-in that owns the panel (used by the player picker). */
    public Plugin plugin() { return screen.plugin; }

    /** Opens the panel this action came from again (the picker returns here). */
    public void reopen() { screen.reopen.run(); }
}
