/*
 * Starts island creation for a player who has no island world yet. With a type argument the
 * request goes straight to the generation queue; otherwise the island selection menu opens. Tab
 * completion offers schematic names from the island generator.
 */
package org.zalrano.ZalraNoIsland.commands.sub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.framework.SubCommand;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.gui.IslandSelectionGUI;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

public class CreateSubCommand implements SubCommand {
    private final ZalraNoIsland plugin;
    public CreateSubCommand(ZalraNoIsland plugin) { this.plugin = plugin; }

    @Override public String getName() { return "create"; }
    @Override public List<String> getAliases() { return List.of(); }
    @Override public String getPermission() { return "guyueisland.create"; }
    @Override public String getDescription() { return Lang.t("create-cmd-desc"); }

    @Override
    public boolean execute(Player player, String[] args) {
        // The permission is checked inside execute as well, so players without it are refused
        // however the command is reached.
        if (!player.hasPermission(getPermission())) {
            player.sendMessage(Lang.t("no-permission-create"));
            return true;
        }
        WorldDataManager worldDataManager = plugin.getPluginRegister().getWorldDataManager();
        // Ownership is judged by the world data manager, so a player with an existing world must
        // delete it first, as the second message tells them.
        if (worldDataManager.hasPlayerWorld(player.getUniqueId())) {
            player.sendMessage(Lang.t("already-has-island"));
            player.sendMessage(Lang.t("create-tip-delete"));
            return true;
        }
        if (args.length >= 1) {
            String islandType = args[0];
            // The type string goes to the queue exactly as typed.
            plugin.getPluginRegister().getGenerationQueue().submit(player, islandType);
            return true;
        }
        // 打开选择 GUI
        new IslandSelectionGUI(plugin).openGUI(player);
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1 && plugin.getIslandGenerator() != null) {
            List<String> list = new ArrayList<>();
            for (String n : plugin.getIslandGenerator().getAvailableSchematics()) {
                // Matching is a case-insensitive prefix test, so "de" suggests "Desert" and an
                // empty argument suggests every schematic.
                if (n.toLowerCase().startsWith(args[0].toLowerCase())) list.add(n);
            }
            return list;
        }
        return Collections.emptyList();
    }
}
