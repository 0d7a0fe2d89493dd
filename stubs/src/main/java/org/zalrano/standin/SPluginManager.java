// Part of the stand-in server: plug-ins, their permission defaults, and the event bus.
package org.zalrano.standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the plug-in list and the plugin.yml permission defaults, and dispatches events to
 * annotated listener methods in priority order.
 */
public class SPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, String> defaults = new HashMap<>();

    SPluginManager(StandInServer server) { this.server = server; }

    void add(Plugin p) { plugins.add(p); }

    void permissions(Map<String, Map<String, Object>> declared) {
        declared.forEach((node, props) -> defaults.put(node.toLowerCase(Locale.ROOT), String.valueOf(props.getOrDefault("default", "op"))));
    }

    /** plugin.yml's default for a node: true, false, op or not op; an undeclared node is for operators. */
    boolean permissionDefault(String node, boolean op) {
        String d = defaults.getOrDefault(node.toLowerCase(Locale.ROOT), "op").toLowerCase(Locale.ROOT);
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared in the listener's own class are scanned, while Bukkit also takes
        // inherited public ones; a disabled plug-in may also register here, where Bukkit throws.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.getAnnotation(EventHandler.class) == null || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Event.getHandlerList().register(new RegisteredListener(listener, plugin, m));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<RegisteredListener> handlers = new ArrayList<>();
        for (RegisteredListener h : Event.getHandlerList().getRegisteredListeners()) if (h.handles(event)) handlers.add(h);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
        for (RegisteredListener h : handlers) {
            if (!h.getPlugin().isEnabled()) continue;
            try {
                h.callEvent(event);
            } catch (Throwable t) {
                server.out("[server] Could not pass event " + event.getEventName() + " to " + h.getPlugin().getName() + ": " + t);
                t.printStackTrace();
            }
        }
    }

    /** Fires the event and returns it, for the caller to read what the handlers decided. */
    <T extends Event> T fire(T event) {
        callEvent(event);
        return event;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public void disablePlugin(Plugin plugin) {
        // No PluginDisableEvent fires here, unlike Bukkit.
        if (!(plugin instanceof JavaPlugin jp) || !jp.isEnabled()) return;
        try {
            jp.setEnabled(false);
        } catch (Throwable t) {
            server.out("[server] error while disabling " + plugin.getName() + ": " + t);
            t.printStackTrace();
        }
        server.scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }
}
