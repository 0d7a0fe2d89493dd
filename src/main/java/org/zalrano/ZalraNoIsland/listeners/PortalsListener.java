package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.SchematicConfig;
import org.zalrano.ZalraNoIsland.config.SettingsConfig;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;
import org.zalrano.ZalraNoIsland.island.IslandGenerator;
import org.zalrano.ZalraNoIsland.register.PluginRegister;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldManager;

/**
 * 传送门监听器
 * 从岛屿世界进入传送门：岛屿等级达到 portal.require-level.* 后，传送到下界/末地岛屿世界的相同 X/Z，
 * 首次前往时在那里粘贴岛屿的下界/末地版本（schematics.yml 的 nether/end）。
 * 从下界/末地岛屿世界进入传送门：回到岛屿出生点。成员使用岛主的岛屿和等级。
 */
public class PortalsListener implements Listener {
    private final ZalraNoIsland plugin;

    public PortalsListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        World from = event.getFrom().getWorld();
        PluginRegister pr = plugin.getPluginRegister();
        WorldManager wm = pr.getWorldManager();
        World nether = wm.getIslandsNetherWorld();
        World end = wm.getIslandsEndWorld();
        boolean fromIslands = from.equals(wm.getIslandsWorld());
        if (!fromIslands && !from.equals(nether) && !from.equals(end)) return;

        Player player = event.getPlayer();
        DatabaseManager db = plugin.getDatabaseManager();
        UUID id = player.getUniqueId();
        UUID owner = db.hasPlayerIsland(id) ? id : db.getIslandOwnerUuidForMember(id);
        PlayerWorldData data = owner != null ? pr.getWorldDataManager().getPlayerWorld(owner) : null;
        if (data == null) {
            event.setCancelled(true);
            player.sendMessage(Lang.t("no-island"));
            return;
        }

        // 下界/末地 -> 岛屿出生点
        if (!fromIslands) {
            event.setTo(data.getSpawnLocation());
            return;
        }

        boolean toEnd = event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL;
        SettingsConfig settings = pr.getSettingsConfig();
        int required = toEnd ? settings.getEndMinIslandLevel() : settings.getNetherMinIslandLevel();
        PlayerIslandData island = db.getPlayerIsland(owner);
        int level = island != null ? island.getIslandLevel() : 0;
        if (level < required) {
            event.setCancelled(true);
            player.sendMessage(Lang.f("portal-level-required", Lang.map("level", String.valueOf(level), "required", String.valueOf(required))));
            return;
        }

        World target = toEnd ? end : nether;
        int x = data.getIslandX();
        int z = data.getIslandZ();
        Location spot = null;
        if (target != null) {
            spot = standingSpot(target, x, z);
            if (spot == null && pasteVariant(pr, data, toEnd, new Location(target, x, data.getIslandY(), z))) {
                spot = standingSpot(target, x, z);
            }
        }
        if (spot == null) {
            event.setCancelled(true);
            player.sendMessage(Lang.t("portal-no-variant"));
            return;
        }
        event.setTo(spot);
    }

    /**
     * 首次前往：粘贴 schematics.yml 中该岛屿类型的 nether/end 模板。
     */
    private boolean pasteVariant(PluginRegister pr, PlayerWorldData data, boolean toEnd, Location center) {
        SchematicConfig cfg = pr.getSchematicConfig();
        IslandGenerator generator = pr.getIslandGenerator();
        String name = toEnd ? cfg.getIslandEndVersion(data.getIslandType()) : cfg.getIslandNetherVersion(data.getIslandType());
        IslandGenerator.SchematicData schematic = name != null ? generator.getSchematic(name) : null;
        return schematic != null && generator.generateFromSchematic(schematic, center);
    }

    /**
     * 中心附近（3 格内）最高的实心方块上方；都找不到（尚未粘贴）时返回 null。
     */
    private Location standingSpot(World world, int x, int z) {
        for (int r = 0; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int top = world.getHighestBlockYAt(x + dx, z + dz);
                    if (world.getBlockAt(x + dx, top, z + dz).getType().isSolid()) {
                        return new Location(world, x + dx + 0.5, top + 1, z + dz + 0.5);
                    }
                }
            }
        }
        return null;
    }
}
