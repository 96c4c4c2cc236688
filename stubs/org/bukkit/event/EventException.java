/* Stand-in for the Bukkit/Paper API type org.bukkit.event.EventException (no registry serves it). */
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
    public EventException(Throwable cause, String message) { super(message, cause); }
    public EventException(String message) { super(message); }
}
