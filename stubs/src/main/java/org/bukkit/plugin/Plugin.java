// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
    InputStream getResource(String path);
    void saveResource(String path, boolean replace);
    void onEnable();
    void onDisable();
}
