/* Stand-in for the Bukkit/Paper API type org.bukkit.event.Event (no registry serves it). */
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    protected Event() { this(false); }
    protected Event(boolean isAsync) { this.async = isAsync; }
    public String getEventName() { return getClass().getSimpleName(); }
}
