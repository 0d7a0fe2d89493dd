// Stand-in for the Bukkit API (org.bukkit.event.Event): the base of every event the stand-in server fires.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean async) { this.async = async; }

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }

    /** One list holds the handlers of every event here; see {@link HandlerList}. */
    public static HandlerList getHandlerList() { return HandlerList.ALL; }

    public HandlerList getHandlers() { return HandlerList.ALL; }
}
