/*
 * Handles /pvp, where quit, leave and exit all take a player out of a PVP world. handleQuit
 * requires the PVP config and manager to exist with PVP enabled, and the player's world name to
 * start with the configured prefix plus "_". It then notifies the PvpManager and teleports the
 * player to the first loaded world's spawn. Tab completion offers the three aliases for the first
 * argument.
 */
package org.zalrano.ZalraNoIsland.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.PvpConfig;
import org.zalrano.ZalraNoIsland.pvp.PvpManager;
import org.zalrano.ZalraNoIsland.register.PluginRegister;

/**
 * /pvp 子命令: quit 用于从PVP世界退出并回到主世界
 */
public class PvpCommand implements CommandExecutor, TabCompleter {

    private final ZalraNoIsland plugin;

    public PvpCommand(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Lang.t("pvp-cmd-only-player"));
            return true;
        }
        Player p = (Player) sender;
        if (args.length == 0) {
            p.sendMessage(Lang.t("pvp-cmd-usage"));
            return true;
        }
        // Lower-casing makes matching case-insensitive, so "QUIT" and "Exit" also work.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "quit":
            case "leave":
            case "exit":
                handleQuit(p);
                return true;
            default:
                p.sendMessage(Lang.t("pvp-cmd-unknown"));
                return true;
        }
    }

    private void handleQuit(Player p) {
        PluginRegister pr = plugin.getPluginRegister();
        PvpConfig pvpCfg = pr != null ? pr.getPvpConfig() : null;
        PvpManager pvpMgr = pr != null ? pr.getPvpManager() : null;
        // A missing registry, config or manager is reported the same way as PVP being disabled.
        if (pvpCfg == null || pvpMgr == null || !pvpCfg.isEnabled()) {
            p.sendMessage(Lang.t("pvp-not-enabled-2"));
            return;
        }
        World w = p.getWorld();
        // Example with prefix "pvp": "pvp_1" matches, while "pvp" alone or "pvparena" does not,
        // because the "_" is required.
        if (w == null || !w.getName().startsWith(pvpCfg.getWorldNamePrefix() + "_")) {
            p.sendMessage(Lang.t("pvp-not-in-world"));
            return;
        }
        // Errors from the manager are swallowed so the teleport is still attempted.
        try { pvpMgr.handlePlayerQuit(p); } catch (Throwable ignored) {}
        // 传送回主世界出生点
        try { p.teleport(Bukkit.getWorlds().get(0).getSpawnLocation()); } catch (Throwable ignored) {}
    // This message is sent even if the manager call or the teleport threw, since both errors are
    // ignored.
    p.sendMessage(Lang.t("pvp-quit-success"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> list = new ArrayList<>();
        // The three aliases are offered only for the first argument and are not filtered by what
        // has already been typed.
        if (args.length == 1) {
            list.add("quit");
            list.add("leave");
            list.add("exit");
        }
        return list;
    }
}
