/* Stand-in for the Vystorm core library: EventStages (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class EventStages {
    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, Consumer<? super E> handler) {
        handle(plugin, type, stage, true, handler);
    }

    /** PROTECT runs at HIGH, OBSERVE at MONITOR; subclasses sharing a handler list are filtered by type. */
    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, boolean ignoreCancelled,
            Consumer<? super E> handler) {
        EventPriority priority = stage == EventStage.PROTECT ? EventPriority.HIGH : EventPriority.MONITOR;
        Bukkit.getPluginManager().registerEvent(type, new Listener() {}, priority, (listener, event) -> {
            if (type.isInstance(event)) handler.accept(type.cast(event));
        }, plugin, ignoreCancelled);
    }
}
