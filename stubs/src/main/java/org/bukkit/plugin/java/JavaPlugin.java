// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private static final Map<Class<?>, JavaPlugin> LOADED = new ConcurrentHashMap<>();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private boolean enabled;

    /** Called by the server once, right after it has made the instance from plugin.yml's main class. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader,
                           Logger logger, Map<String, PluginCommand> commands) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.loader = loader;
        this.logger = logger; this.commands = commands;
        LOADED.put(getClass(), this);
    }

    /** Called by the server around onEnable and onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(java.util.Locale.ROOT)); }

    @Override
    public InputStream getResource(String path) {
        try {
            // A null path fails here with NullPointerException, where Bukkit throws
            // IllegalArgumentException.
            URL url = loader.getResource(path.replace('\\', '/'));
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        path = path.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /**
     * Bukkit finds the instance through the plug-in's class loader and throws
     * IllegalArgumentException for a class it did not load; here a class is found only if init ran
     * for exactly that class, and any miss throws IllegalStateException.
     */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        JavaPlugin p = LOADED.get(clazz);
        if (p == null) throw new IllegalStateException(clazz.getName() + " is not loaded by the server");
        return clazz.cast(p);
    }
}
