/*
 * Lists the schematic names the island generator reports. It prints a title, one bulleted line per
 * name and a usage hint, or a single "empty" message when there is no generator or it returns no
 * names.
 */
package org.zalrano.ZalraNoIsland.commands.sub;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.framework.SubCommand;
import org.zalrano.ZalraNoIsland.config.Lang;

public class ListSubCommand implements SubCommand {
    private final ZalraNoIsland plugin;
    public ListSubCommand(ZalraNoIsland plugin) { this.plugin = plugin; }

    @Override public String getName() { return "list"; }
    @Override public List<String> getAliases() { return List.of(); }
    /**
     * A null permission makes the registry dispatch this command to any player without a
     * permission check.
     */
    @Override public String getPermission() { return null; }
    @Override public String getDescription() { return Lang.t("list-cmd-desc"); }

    @Override
    public boolean execute(Player player, String[] args) {
        // Without a generator there is nothing to list.
        List<String> schematics = plugin.getIslandGenerator() != null
                ? plugin.getIslandGenerator().getAvailableSchematics() : Collections.emptyList();
        if (schematics.isEmpty()) {
            player.sendMessage(Lang.t("list-empty"));
            return true;
        }
        player.sendMessage(Lang.t("list-title"));
        for (String schematic : schematics) {
            // Each name gets a fixed gray bullet and white text, built from section-sign colour
            // codes instead of a language key.
            player.sendMessage("§7• §f" + schematic);
        }
        player.sendMessage(Lang.t("list-usage"));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // The command takes no arguments, so nothing is offered after its name.
        return Collections.emptyList();
    }
}
