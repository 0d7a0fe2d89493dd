/*
 * Teleports a player who has an island world to their stored island coordinates. The world is
 * looked up by its stored name, with the shared islands world as the fallback when no loaded world
 * has that name. The player's current yaw and pitch are kept, so only their position changes.
 */
package org.zalrano.ZalraNoIsland.commands.sub;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.framework.SubCommand;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

public class HomeSubCommand implements SubCommand {
    private final ZalraNoIsland plugin;
    public HomeSubCommand(ZalraNoIsland plugin) { this.plugin = plugin; }

    @Override public String getName() { return "home"; }
    @Override public List<String> getAliases() { return List.of(); }
    @Override public String getPermission() { return "guyueisland.island.home"; }
    @Override public String getDescription() { return Lang.t("home-cmd-desc"); }

    @Override
    public boolean execute(Player player, String[] args) {
        WorldDataManager worldDataManager = plugin.getPluginRegister().getWorldDataManager();
        if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
            player.sendMessage(Lang.t("no-island"));
            return true;
        }
        PlayerWorldData data = worldDataManager.getPlayerWorld(player.getUniqueId());
        if (data == null) { player.sendMessage(Lang.t("get-data-failed")); return true; }
        World world = Bukkit.getWorld(data.getWorldName());
        // A null from Bukkit.getWorld means no loaded world has that name; the command gives up
        // only if the fallback is also null.
        if (world == null) world = worldDataManager.getWorldManager().getIslandsWorld();
        if (world == null) { player.sendMessage(Lang.t("world-not-exist")); return true; }
        // X and Z get 0.5 added to land in the block centre, and Y is raised to at least 64, so
        // stored coordinates 10, 40, -3 give 10.5, 64, -2.5.
        Location spawn = new Location(world,
                data.getIslandX() + 0.5,
                Math.max(64, data.getIslandY()),
                data.getIslandZ() + 0.5,
                player.getLocation().getYaw(),
                player.getLocation().getPitch());
        player.teleport(spawn);
        player.sendMessage(Lang.t("home-teleport"));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
