/*
 * Deletes the player's island only after an explicit confirm argument; without it the player gets
 * the confirmation prompt. Owners and holders of guyueisland.admin may go ahead, and the removal
 * itself is delegated to a new DeleteIslandCommand.
 */
package org.zalrano.ZalraNoIsland.commands.sub;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.DeleteIslandCommand;
import org.zalrano.ZalraNoIsland.commands.framework.SubCommand;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

public class DeleteSubCommand implements SubCommand {
    private final ZalraNoIsland plugin;
    public DeleteSubCommand(ZalraNoIsland plugin) { this.plugin = plugin; }

    @Override public String getName() { return "delete"; }
    @Override public List<String> getAliases() { return List.of(); }
    @Override public String getPermission() { return "guyueisland.delete"; }
    @Override public String getDescription() { return Lang.t("delete-cmd-desc"); }

    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission(getPermission())) { player.sendMessage(Lang.t("no-permission-delete")); return true; }
        WorldDataManager worldDataManager = plugin.getPluginRegister().getWorldDataManager();
        UUID playerId = player.getUniqueId();
        DatabaseManager dbm = worldDataManager.getDatabaseManager();
        UUID belongOwner = dbm.getIslandOwnerUuidForMember(playerId);
        // A player counts as owner only if they have an island record and are not listed as a
        // member under someone else, so owning an island while belonging to another owner's island
        // makes isOwner false.
        boolean isOwner = dbm.hasPlayerIsland(playerId) && (belongOwner == null || belongOwner.equals(playerId));
        // Holders of guyueisland.admin pass even when they own nothing, and the delete call below
        // is still made with their own player.
        if (!isOwner && !player.hasPermission("guyueisland.admin")) {
            player.sendMessage(Lang.t("not-owner-cannot-delete"));
            return true;
        }
        // confirm is matched case-insensitively, so "CONFIRM" also deletes, while any other
        // argument just repeats the prompt.
        if (args.length >= 1 && args[0].equalsIgnoreCase("confirm")) {
            new DeleteIslandCommand(plugin, worldDataManager).confirmDeleteIsland(player);
            return true;
        }
        player.sendMessage(Lang.t("delete-confirm-ask"));
        player.sendMessage(Lang.t("delete-confirm-usage"));
        player.sendMessage(Lang.t("delete-confirm-warning"));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) return List.of("confirm");
        return Collections.emptyList();
    }
}
