/*
 * Handles the boss subcommand by branching on its first argument. start parses a level and hands
 * it to the boss manager, surrender ends the fight of the island the player belongs to, and gui
 * opens the boss menu. Every path replies with a message and returns true, and a missing or
 * unknown action shows the usage line.
 */
package org.zalrano.ZalraNoIsland.commands.sub;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.framework.SubCommand;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.gui.BossGUI;

public class BossSubCommand implements SubCommand {
    private final ZalraNoIsland plugin;

    public BossSubCommand(ZalraNoIsland plugin) { this.plugin = plugin; }

    @Override public String getName() { return "boss"; }
    @Override public List<String> getAliases() { return Collections.emptyList(); }
    @Override public String getPermission() { return null; }
    @Override public String getDescription() { return "Boss战指令"; }

    @Override
    public boolean execute(Player player, String[] args) {
        if (args.length < 1) {
            player.sendMessage(Lang.t("boss-cmd-usage"));
            return true;
        }
        String sub = args[0].toLowerCase();
        if (sub.equals("start")) {
            if (args.length < 2) { player.sendMessage(Lang.t("boss-cmd-start-usage")); return true; }
            int level;
            // A non-numeric level such as "abc" stops here with a message, before the boss manager
            // is looked up.
            try { level = Integer.parseInt(args[1]); } catch (NumberFormatException e) { player.sendMessage(Lang.t("boss-cmd-level-nan")); return true; }
            var mgr = plugin.getPluginRegister().getBossManager();
            if (mgr == null) { player.sendMessage(Lang.t("boss-system-not-init")); return true; }
            // startFight reports failure by returning a ready-to-send message and reports success
            // by returning null.
            String err = mgr.startFight(player, level);
            if (err != null) player.sendMessage(err);
            return true;
        } else if (sub.equals("surrender")) {
            var mgr = plugin.getPluginRegister().getBossManager();
            if (mgr == null) { player.sendMessage(Lang.t("boss-system-not-init")); return true; }
            // 尝试定位成员所属岛主
            UUID owner = plugin.getDatabaseManager().hasPlayerIsland(player.getUniqueId()) ? player.getUniqueId() : plugin.getDatabaseManager().getIslandOwnerUuidForMember(player.getUniqueId());
            // The owner is the player when they own an island, otherwise the owner they are a
            // member under; null means neither.
            if (owner == null) { player.sendMessage(Lang.t("boss-no-island-self")); return true; }
            boolean ok = mgr.surrender(owner);
            player.sendMessage(ok ? Lang.t("boss-surrender-ok") : Lang.t("boss-surrender-none"));
            return true;
        } else if (sub.equals("gui")) {
            // Any error while building or opening the menu is shown to the player as the
            // not-initialised message.
            try { new BossGUI(plugin).open(player); }
            catch (Throwable t) { player.sendMessage(Lang.t("boss-system-not-init")); }
            return true;
        }
        player.sendMessage(Lang.t("boss-cmd-usage"));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) return List.of("start","surrender","gui");
        if (args.length == 2 && "start".equalsIgnoreCase(args[0])) {
            // Levels are sorted as strings, so 2, 10 and 3 are suggested as 10, 2, 3; any error
            // falls through to the empty list.
            try { var cfg = plugin.getPluginRegister().getBossConfig(); if (cfg != null) return cfg.getDefinedLevels().stream().map(String::valueOf).sorted().toList(); } catch (Throwable ignored) {}
        }
        return Collections.emptyList();
    }
}
