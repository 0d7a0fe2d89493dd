/*
 * Player-only island level command: with no arguments it asks IslandLevelManager to send the
 * player their level info, "reload" from a guyueisland.admin holder reloads the manager's
 * configuration, and anything else shows help.
 */
package org.zalrano.ZalraNoIsland.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.island.IslandLevelManager;

/**
 * 岛屿等级命令
 */
public class IslandLevelCommand implements CommandExecutor {
    
    private final ZalraNoIsland plugin;
    private final IslandLevelManager levelManager;
    
    public IslandLevelCommand(ZalraNoIsland plugin) {
        this.plugin = plugin;
        // The manager reference is taken once at construction, so the plugin must have created it
        // before this command is built.
        this.levelManager = plugin.getIslandLevelManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Lang.t("cmd-only-player"));
            return true;
        }
        
    Player player = (Player) sender;
        
        if (args.length == 0) {
            // 无参数 - 显示岛屿等级信息
            levelManager.sendLevelInfo(player);
            return true;
        }
        
        // A player without admin permission who types "reload" gets no permission message and
        // falls through to the help text instead.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload") && player.hasPermission("guyueisland.admin")) {
            // reload - 重新加载配置
            levelManager.reloadConfig();
            player.sendMessage(Lang.t("level-reload-success"));
            return true;
        }
        
        // 显示帮助信息
        showHelp(player);
        return true;
    }
    
    /**
     * 显示帮助信息
     */
    private void showHelp(Player player) {
    player.sendMessage(Lang.t("level-help-title"));
    player.sendMessage(Lang.t("level-help-line-1"));
        
        // The reload line is listed only for players who would pass the permission check above.
        if (player.hasPermission("guyueisland.admin")) {
            player.sendMessage(Lang.t("level-help-admin-reload"));
        }
    }
}
