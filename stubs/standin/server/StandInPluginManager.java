/* Stand-in for the server's plugin manager behind org.bukkit.plugin.PluginManager: plugins, listeners and event dispatch. */
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    final List<Plugin> plugins = new ArrayList<>();
    private final List<Registration> handlers = new ArrayList<>();

    record Registration(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    StandInPluginManager(StandInServer server) { this.server = server; }

    @Override public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    @Override public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.contains(plugin) && plugin.isEnabled(); }

    /** Every handler whose event type the event is an instance of, by priority (then registration order); ignoreCancelled honoured. */
    @Override public void callEvent(Event event) {
        List<Registration> order = new ArrayList<>(handlers);
        order.sort(Comparator.comparing(Registration::priority));
        for (Registration r : order) {
            // A handler unregistered while an event is being dispatched is skipped for that same
            // event, while the server keeps calling the handler list it had when dispatch began.
            if (!r.type().isInstance(event) || !r.plugin().isEnabled() || !handlers.contains(r)) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { r.executor().execute(r.listener(), event); }
            catch (Throwable e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // The server throws IllegalPluginAccessException here, so code that catches that type will
        // not catch this IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            EventExecutor executor = (l, e) -> {
                try { if (type.isInstance(e)) m.invoke(l, e); }
                catch (InvocationTargetException ex) { throw new EventException(ex.getCause()); }
                catch (Throwable t) { throw new EventException(t); }
            };
            handlers.add(new Registration(type, listener, eh.priority(), executor, plugin, eh.ignoreCancelled()));
        }
    }
    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }
    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        handlers.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void unregisterAll(Plugin plugin) { handlers.removeIf(r -> r.plugin() == plugin); }

    @Override public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        // No PluginEnableEvent is fired after onEnable, unlike the server, which sends one to
        // listeners once the plugin is enabled.
        try { jp.setEnabled(true); }
        catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    /** Bukkit's order: onDisable, the disable event, then the plugin's tasks, listeners and commands go. */
    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try { jp.setEnabled(false); }
        catch (Throwable e) { server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", e); }
        callEvent(new PluginDisableEvent(plugin));
        server.getScheduler().cancelTasks(plugin);
        unregisterAll(plugin);
        server.commands().unregisterPrefix(plugin.getName());
    }
}
