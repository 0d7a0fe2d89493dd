/*
 * Prints the help text from language keys: a title, numbered lines help-line-1 through
 * help-line-19, then the admin line.
 */
package org.zalrano.ZalraNoIsland.commands.sub;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.framework.SubCommand;
import org.zalrano.ZalraNoIsland.config.Lang;

public class HelpSubCommand implements SubCommand {
    private final ZalraNoIsland plugin;
    public HelpSubCommand(ZalraNoIsland plugin) { this.plugin = plugin; }

    @Override public String getName() { return "help"; }
    @Override public List<String> getAliases() { return List.of("?","h"); }
    @Override public String getPermission() { return null; }
    @Override public String getDescription() { return Lang.t("help-cmd-desc"); }

    @Override
    public boolean execute(Player player, String[] args) {
        player.sendMessage(Lang.t("help-title"));
        // Each of the 19 lines is sent in its own try, so a lookup that throws for one key skips
        // only that line and the rest still print; adding a line means raising the bound.
        for (int i = 1; i <= 19; i++) {
            try { player.sendMessage(Lang.t("help-line-" + i)); } catch (Throwable ignored) {}
        }
        player.sendMessage(Lang.t("help-admin-line"));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
