// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): the registered event handlers, in registration order.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public final class HandlerList {
    /**
     * One list for every event type; Bukkit keeps one per event class, grouped by priority.
     */
    static final HandlerList ALL = new HandlerList();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    private HandlerList() {}

    public void register(RegisteredListener listener) { handlers.add(listener); }

    public List<RegisteredListener> getRegisteredListeners() { return handlers; }

    public static void unregisterAll(Listener listener) { ALL.handlers.removeIf(h -> h.getListener() == listener); }

    public static void unregisterAll(Plugin plugin) { ALL.handlers.removeIf(h -> h.getPlugin() == plugin); }
}
