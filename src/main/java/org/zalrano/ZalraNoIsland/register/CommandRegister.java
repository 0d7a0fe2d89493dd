/*
 * Binds the plugin's command executors and tab completers to the server commands by name, island
 * commands first and then the optional pvp command. Each name is bound and logged on its own, so
 * one failing name does not block the others.
 */
package org.zalrano.ZalraNoIsland.register;

import java.util.Map;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.DeleteIslandCommand;
import org.zalrano.ZalraNoIsland.commands.IslandCommand;
import org.zalrano.ZalraNoIsland.commands.IslandLevelCommand;
import org.zalrano.ZalraNoIsland.commands.PvpCommand;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.log.LogManager;

public class CommandRegister {
    
    private final ZalraNoIsland plugin;
    
    public CommandRegister(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }
    
    
    public void registerAllCommands() {
        try {
            registerIslandCommands();
            registerPvpCommands();
        } catch (Exception e) {
            LogManager.error(Lang.f("log-command-register-failed", Map.of("error", e.getMessage())));
            e.printStackTrace();
        }
    }
    
    
    private void registerIslandCommands() {
        IslandCommand islandCommand = new IslandCommand(plugin);
        // One IslandCommand instance serves both the is and island names, as executor and as tab
        // completer.
        registerCommand("is", islandCommand, islandCommand);
        registerCommand("island", islandCommand, islandCommand);
        // A null completer means only the executor is set for these names.
        registerCommand("islandlevel", new IslandLevelCommand(plugin), null);
        registerCommand("deleteisland", new DeleteIslandCommand(plugin, plugin.getPluginRegister().getWorldDataManager()), null);
    }

    private void registerPvpCommands() {
        try {
            PluginRegister pr = plugin.getPluginRegister();
            // The pvp command is bound only when the PvP config exists and is enabled and a PvP
            // manager exists, and any failure here is silent.
            if (pr == null || pr.getPvpConfig() == null || !pr.getPvpConfig().isEnabled() || pr.getPvpManager() == null) return;
            PvpCommand pvp = new PvpCommand(plugin);
            registerCommand("pvp", pvp, pvp);
        } catch (Throwable ignored) {}
    }
    
    
    private void registerCommand(String name, CommandExecutor executor, TabCompleter tabCompleter) {
        try {
            // getCommand returns null for a name not declared in the plugin description, so the
            // resulting exception is logged as an error for that name.
            plugin.getCommand(name).setExecutor(executor);
            
            
            if (tabCompleter != null) {
                plugin.getCommand(name).setTabCompleter(tabCompleter);
            }
            
            LogManager.info(Lang.f("log-command-register-success", Map.of("name", name)));
        } catch (Exception e) {
            LogManager.error(Lang.f("log-command-register-error", Map.of("name", name, "error", e.getMessage())));
        }
    }
}
