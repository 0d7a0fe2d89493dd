/*
 * Opens the leaderboard menu for the category given as the first argument, lowercased, or for
 * level when no argument is given.
 */
package org.zalrano.ZalraNoIsland.commands.sub;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.framework.SubCommand;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.gui.LeaderboardGUI;

public class TopSubCommand implements SubCommand {
    private final ZalraNoIsland plugin;
    public TopSubCommand(ZalraNoIsland plugin) { this.plugin = plugin; }

    @Override public String getName() { return "top"; }
    @Override public List<String> getAliases() { return List.of("rank", "排行榜"); }
    @Override public String getPermission() { return null; }
    @Override public String getDescription() { return Lang.t("top-cmd-desc"); }

    @Override
    public boolean execute(Player player, String[] args) {
        String cat = (args != null && args.length > 0) ? args[0].toLowerCase() : "level";
        try {
            // Any error while opening is caught and its message shown; an exception without a
            // message prints as the text null through String.valueOf.
            new LeaderboardGUI(plugin).open(player, cat);
        } catch (Throwable t) {
            player.sendMessage(Lang.f("top-open-failed", Map.of("error", String.valueOf(t.getMessage()))));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Only level and wealth are suggested, but any word typed is passed on to LeaderboardGUI
        // as the category.
        if (args.length == 1) return List.of("level", "wealth");
        return Collections.emptyList();
    }
}
