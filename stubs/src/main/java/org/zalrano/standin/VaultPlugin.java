// Part of the stand-in server: the "Vault" plug-in entry, present so that plug-ins find Vault and its economy.
package org.zalrano.standin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Acts as an always-enabled Vault plug-in; its description is null, unlike real Bukkit plug-ins,
 * which load one from plugin.yml.
 */
public class VaultPlugin implements Plugin {
    private final StandInServer server;

    VaultPlugin(StandInServer server) { this.server = server; }

    @Override public String getName() { return "Vault"; }
    @Override public File getDataFolder() { return new File("plugins/Vault"); }
    @Override public PluginDescriptionFile getDescription() { return null; }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return Logger.getLogger("Vault"); }
    @Override public boolean isEnabled() { return true; }
    @Override public InputStream getResource(String path) { return null; }
    @Override public void saveResource(String path, boolean replace) { throw new IllegalArgumentException(path); }
    @Override public void onEnable() {}
    @Override public void onDisable() {}
}
