// Stand-in for the Bukkit API (org.bukkit.plugin.RegisteredListener): one @EventHandler method of a listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final Plugin plugin;
    private final Method method;
    private final EventHandler handler;

    public RegisteredListener(Listener listener, Plugin plugin, Method method) {
        this.listener = listener; this.plugin = plugin; this.method = method;
        this.handler = method.getAnnotation(EventHandler.class);
        method.setAccessible(true);
    }

    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return handler.priority(); }
    public boolean isIgnoringCancelled() { return handler.ignoreCancelled(); }

    /**
     * Whether this handler takes events of the given kind. As on a server, an event class with a handler
     * list of its own (a teleport, a portal) does not reach the handlers of its parent class (a move).
     */
    public boolean handles(Event event) {
        Class<?> type = method.getParameterTypes()[0];
        if (!type.isInstance(event)) return false;
        for (Class<?> c = event.getClass(); c != type; c = c.getSuperclass()) {
            if (c == org.bukkit.event.player.PlayerTeleportEvent.class || c == org.bukkit.event.player.PlayerPortalEvent.class) return false;
        }
        return true;
    }

    public void callEvent(Event event) throws Throwable {
        if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
