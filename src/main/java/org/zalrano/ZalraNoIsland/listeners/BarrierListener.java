/*
 * Keeps players inside the square area of the island they stand on and builds a coloured wall
 * along that square's edge. WorldDataManager resolves islands: findIslandOwnerAt gives the owner
 * of the area holding a location, and getPlayerWorld gives that island's stored centre, radius and
 * world. A move or teleport that stays inside records the player's last legal location and
 * rebuilds the wall. One leading outside is undone by a teleport, scheduled for a later tick, to
 * that location, the island spawn, or the centre. Break and place events protect glass on the edge
 * columns. Worlds named with "_nether" or "_end" after the island world count as the same island,
 * and there the wall is made of BARRIER blocks.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.SchematicConfig;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/**
 * 屏障监听：
 * - 防破坏/放置
 * - 岛屿边界检测与传送回岛屿（不更新岛数据）
 * - 在岛屿范围内时，按配置颜色建造屏障
 * - 注意：岛屿位置/中心/边界来自数据库保存的 PlayerWorldData，不被屏障方块影响
 */
public class BarrierListener implements Listener {
    private final WorldDataManager worldDataManager;
    private final ZalraNoIsland plugin;

    /**
     * Last in-island location of each player, used as the pull-back target. It is removed on quit
     * and replaced or removed on a world change.
     */
    private final Map<UUID, Location> lastLegalLocation = new ConcurrentHashMap<>();
    /**
     * Players who already have a pull-back teleport scheduled, so a burst of events queues only
     * one. Entries are removed in the task's finally block, on quit and on world change.
     */
    private final Set<UUID> pendingTeleport = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<String> barrierBuilt = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public BarrierListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.worldDataManager = plugin.getPluginRegister().getWorldDataManager();
    }

    /**
     * The ten glass colours that resolveMaterialByColor and pickRainbow can produce for the wall.
     */
    private boolean isBarrier(Material type) {
        switch (type) {
            case RED_STAINED_GLASS:
            case ORANGE_STAINED_GLASS:
            case YELLOW_STAINED_GLASS:
            case LIME_STAINED_GLASS:
            case LIGHT_BLUE_STAINED_GLASS:
            case BLUE_STAINED_GLASS:
            case PURPLE_STAINED_GLASS:
            case MAGENTA_STAINED_GLASS:
            case PINK_STAINED_GLASS:
            case WHITE_STAINED_GLASS:
                return true;
            default:
                return false;
        }
    }

    /**
     * The wall's glass stands on an island's edge columns; the same glass anywhere else is
     * ordinary building glass.
     */
    private boolean isWallBlock(Block b) {
        if (!isBarrier(b.getType())) return false;
        PlayerWorldData data = islandAt(b.getLocation());
        // A block is wall when it is glass in one of the edge columns or rows. With centre x 100
        // and radius 50, glass at x 150 or x 50 qualifies at any z inside the island.
        return data != null && (Math.abs(b.getX() - data.getIslandX()) == data.getIslandRadius() || Math.abs(b.getZ() - data.getIslandZ()) == data.getIslandRadius());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Applies to every player, bypass included, but only to the wall on an island's edge.
        if (isWallBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Placing wall-coloured glass onto an edge column is refused for everyone as well.
        if (isWallBlock(event.getBlockPlaced())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location to = event.getTo();
        Location from = event.getFrom();
        // The move tests below need a destination.
        if (to == null) return;

        // The island is looked up where the step starts, so a step out of it is pulled back. Where
        // no island is found, movement is not limited at all.
        UUID ownerAt = worldDataManager.findIslandOwnerAt(from);
        if (ownerAt == null) return;
        PlayerWorldData data = worldDataManager.getPlayerWorld(ownerAt);
        if (data == null) return;

        // 仅处理岛屿所在世界（含其下界/末地）
        if (!matchesIslandWorld(player.getWorld().getName(), data.getWorldName())) return;

        // 防抖：未跨方块不处理
        if (to.getBlockX() == from.getBlockX() && to.getBlockZ() == from.getBlockZ()) return;

        boolean inside = isInsideIsland(data, to);
        if (inside) {
            // 记录合法位置，并建造屏障（按颜色）
            tryBuildBarrierOnce(data, player.getWorld());
            // The location is cloned so that later changes to the event's object do not alter the
            // stored fallback.
            lastLegalLocation.put(player.getUniqueId(), to.clone());
            if (player.hasPermission("guyueisland.boundary.bypass") || player.isOp()) {
                return;
            }
            return;
        }

        // 对有管理权限的玩家，不执行“拉回”逻辑
        if (player.hasPermission("guyueisland.boundary.bypass") || player.isOp()) {
            return;
        }

        UUID uid = player.getUniqueId();
        // If a pull-back is already queued, it will handle this player, so no second one is
        // scheduled.
        if (pendingTeleport.contains(uid)) return;

        pendingTeleport.add(uid);
        // The teleport runs from the scheduler on a later server tick, outside this event's
        // handling.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                Location fallback = lastLegalLocation.get(uid);
                if (fallback == null) {
                    fallback = data.getSpawnLocation();
                    if (fallback == null) {
                        // Last resort: the centre block's middle (+0.5), one block above the
                        // island's Y, keeping the player's current facing.
                        fallback = new Location(
                                player.getWorld(),
                                data.getIslandX() + 0.5,
                                data.getIslandY() + 1,
                                data.getIslandZ() + 0.5,
                                player.getLocation().getYaw(),
                                player.getLocation().getPitch()
                        );
                    }
                }
                if (fallback.getWorld() != null) {
                    // 传送前加载目标区块
                    fallback.getWorld().getChunkAt(fallback.getBlockX() >> 4, fallback.getBlockZ() >> 4).load();
                }
                player.teleport(fallback);
            } finally {
                // finally clears the flag even if the teleport throws, so later pull-backs are not
                // blocked.
                pendingTeleport.remove(uid);
            }
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // 对于拥有管理权限的玩家，不拦截传送
        Player pl = event.getPlayer();
        // Only the permission exempts a player here. Unlike the move handler, op status alone does
        // not.
        if (pl.hasPermission("guyueisland.boundary.bypass")) {
            return;
        }
        Location to = event.getTo();
        if (to == null) return;

        UUID ownerAt = worldDataManager.findIslandOwnerAt(to);
        // Where the destination holds no island, the island the player leaves in the same world.
        if (ownerAt == null && to.getWorld() == event.getFrom().getWorld()) ownerAt = worldDataManager.findIslandOwnerAt(event.getFrom());
        if (ownerAt == null) return;
        PlayerWorldData data = worldDataManager.getPlayerWorld(ownerAt);
        if (data == null) return;

        // 仅处理岛屿所在世界（含其下界/末地）
        if (!matchesIslandWorld(to.getWorld().getName(), data.getWorldName())) return;

        if (!isInsideIsland(data, to)) {
            // 对外部的传送一律取消，防止通过末影珍珠、命令等方式跨区
            event.setCancelled(true);
            // 把玩家送回合法位置
            UUID uid = event.getPlayer().getUniqueId();
            // add returns false when a pull-back is already pending, so the check and the insert
            // happen in one step.
            if (pendingTeleport.add(uid)) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try {
                        Location fallback = lastLegalLocation.get(uid);
                        if (fallback == null) fallback = data.getSpawnLocation();
                        if (fallback == null) {
                            fallback = new Location(
                                    pl.getWorld(),
                                    data.getIslandX() + 0.5,
                                    data.getIslandY() + 1,
                                    data.getIslandZ() + 0.5,
                                    pl.getLocation().getYaw(),
                                    pl.getLocation().getPitch()
                            );
                        }
                        if (fallback.getWorld() != null) {
                            fallback.getWorld().getChunkAt(fallback.getBlockX() >> 4, fallback.getBlockZ() >> 4).load();
                        }
                        pl.teleport(fallback);
                    } finally {
                        pendingTeleport.remove(uid);
                    }
                });
            }
        } else {
            // 在岛内传送时，也尝试建造屏障（颜色按配置）
            tryBuildBarrierOnce(data, to.getWorld());
            lastLegalLocation.put(event.getPlayer().getUniqueId(), to.clone());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uid = event.getPlayer().getUniqueId();
        lastLegalLocation.remove(uid);
        pendingTeleport.remove(uid);
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        UUID uid = event.getPlayer().getUniqueId();
        pendingTeleport.remove(uid);
        // Where the player arrives after a world change becomes the fallback only inside an
        // island; an arrival outside drops the old one, so a pull-back goes to the island.
        Location at = event.getPlayer().getLocation();
        PlayerWorldData data = islandAt(at);
        if (data != null && isInsideIsland(data, at)) lastLegalLocation.put(uid, at.clone()); else lastLegalLocation.remove(uid);
    }

    /** The island whose area holds loc, or null. */
    private PlayerWorldData islandAt(Location loc) {
        UUID ownerAt = worldDataManager.findIslandOwnerAt(loc);
        return ownerAt == null ? null : worldDataManager.getPlayerWorld(ownerAt);
    }

    /**
     * The island is an inclusive square. With centre x 100 and radius 50, x 50 to 150 is inside
     * and 151 is outside, so the edge columns themselves count as inside.
     */
    private boolean isInsideIsland(PlayerWorldData data, Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // 允许在同一岛屿的下界/末地版本中也判定为“在岛内”
        if (!matchesIslandWorld(loc.getWorld().getName(), data.getWorldName())) return false;
        int dx = Math.abs(loc.getBlockX() - data.getIslandX());
        int dz = Math.abs(loc.getBlockZ() - data.getIslandZ());
        return dx <= data.getIslandRadius() && dz <= data.getIslandRadius();
    }

    private void tryBuildBarrierOnce(PlayerWorldData data, World world) {
        // 允许在主世界及其下界/末地版本上建造/刷新屏障
        if (world == null) return;
        if (!matchesIslandWorld(world.getName(), data.getWorldName())) return;

        // 读取岛屿屏障颜色；读取失败则默认 WHITE
        String color = "WHITE";
        // Any failure while reading settings, including a Throwable from the database, leaves the
        // colour at WHITE.
        try {
            DatabaseManager.IslandSettings settings =
                    plugin.getDatabaseManager().getIslandSettings(data.getPlayerUUID());
            if (settings != null) {
                if (settings.barrierColor != null) color = settings.barrierColor;
            }
        } catch (Throwable ignored) {
            // 数据库访问失败时忽略错误，使用默认颜色
        }

        // Rainbow is detected from the raw colour string, since resolveMaterialByColor maps it to
        // plain white glass.
        boolean rainbow = "RAINBOW".equalsIgnoreCase(color);
        Material wallMat = resolveMaterialByColor(color);
        // 下界/末地仅使用 BARRIER 方块
        try {
            if (world.getEnvironment() == World.Environment.NETHER || world.getEnvironment() == World.Environment.THE_END) {
                wallMat = Material.BARRIER;
                rainbow = false;
            }
        } catch (Throwable ignored) {}

        int radius = data.getIslandRadius();
        int cx = data.getIslandX();
        int cz = data.getIslandZ();
        int xMin = cx - radius, xMax = cx + radius;
        int zMin = cz - radius, zMax = cz + radius;

        // 屏障底部 Y 取岛屿中心附近的地形最高点
        int groundY = pickBarrierBaseY(world, cx, cz, data.getIslandY());
        // 下界/末地保持最小高度 y=64
        if (world.getEnvironment() == World.Environment.NETHER || world.getEnvironment() == World.Environment.THE_END) {
            // In the nether and the end the base is raised to at least y 64.
            groundY = Math.max(64, groundY);
        }
        // 屏障层数来自配置，默认 3 层，至少 1 层
        int heightLayers = 3;
        try {
            SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
            if (cfg != null) {
                heightLayers = Math.max(1, cfg.getBarrierHeight());
            }
        } catch (Throwable ignored) {}
        // 顶端 = 基础 + (层数-1)，并限制不超过建筑高度
        int topY = Math.min(world.getMaxHeight() - 2, groundY + (heightLayers - 1));

        // 预加载边界区块
        loadEdgeChunks(world, xMin, xMax, zMin, zMax);

        // 先放置一圈底部环
        placeRingLayer(world, xMin, xMax, zMin, zMax, groundY, wallMat);

        // 然后按列从地面到顶端，填充四个边的墙面
        for (int x = xMin; x <= xMax; x++) {
            // Walls span groundY to topY. groundY 70 with 3 layers gives 70–72, capped at
            // maxHeight-2. Corners are visited by both loops; the second pass colours them again.
            Material mat = rainbow ? pickRainbow(x, zMin) : wallMat;
            placeColumnIfAir(world, x, zMin, groundY, topY, mat);
            mat = rainbow ? pickRainbow(x, zMax) : wallMat;
            placeColumnIfAir(world, x, zMax, groundY, topY, mat);
        }
        for (int z = zMin; z <= zMax; z++) {
            Material mat = rainbow ? pickRainbow(xMin, z) : wallMat;
            placeColumnIfAir(world, xMin, z, groundY, topY, mat);
            mat = rainbow ? pickRainbow(xMax, z) : wallMat;
            placeColumnIfAir(world, xMax, z, groundY, topY, mat);
        }
    }

    /**
     * Only air and the wall's own glass are replaced, and the false flag skips physics updates.
     */
    private void placeColumnIfAir(World world, int x, int z, int yFrom, int yTo, Material mat) {
        for (int y = yFrom; y <= yTo; y++) {
            Block b = world.getBlockAt(x, y, z);
            if (b.getType() == Material.AIR || isBarrier(b.getType())) b.setType(mat, false);
        }
    }

    /**
     * Like columns, the ring replaces only air and the wall's own glass, without physics updates.
     */
    private void placeRingLayer(World world, int xMin, int xMax, int zMin, int zMax, int y, Material mat) {
        // 在指定高度放置一圈边框
        for (int x = xMin; x <= xMax; x++) {
            placeColumnIfAir(world, x, zMin, y, y, mat);
            placeColumnIfAir(world, x, zMax, y, y, mat);
        }
        for (int z = zMin; z <= zMax; z++) {
            placeColumnIfAir(world, xMin, z, y, y, mat);
            placeColumnIfAir(world, xMax, z, y, y, mat);
        }
    }

    /**
     * The chunk range covers the whole square, not just its edges. Centre x 100 and z 100 with
     * radius 50 spans chunks 3 to 9 on each axis, which is 49 chunks. Any failure while loading is
     * ignored.
     */
    private void loadEdgeChunks(World w, int xMin, int xMax, int zMin, int zMax) {
        try {
            int cMinX = xMin >> 4;
            int cMaxX = xMax >> 4;
            int cMinZ = zMin >> 4;
            int cMaxZ = zMax >> 4;
            for (int cx = cMinX; cx <= cMaxX; cx++) {
                for (int cz = cMinZ; cz <= cMaxZ; cz++) {
                    w.getChunkAt(cx, cz).load();
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The base is the highest of the four diagonal neighbours of the centre, but not below islandY
     * - 2 or minHeight + 1, and not above maxHeight - 2. For example, islandY 64 with neighbours
     * up to 70 gives 70.
     */
    private int pickBarrierBaseY(World world, int cx, int cz, int islandY) {
        try {
            // 取中心周围四个对角点的最高点，且不低于岛屿高度 - 2
            int around = Math.max(world.getMinHeight() + 1, islandY - 2);
            int y1 = world.getHighestBlockYAt(cx - 1, cz - 1);
            int y2 = world.getHighestBlockYAt(cx + 1, cz - 1);
            int y3 = world.getHighestBlockYAt(cx - 1, cz + 1);
            int y4 = world.getHighestBlockYAt(cx + 1, cz + 1);
            int base = Math.max(around, Math.max(Math.max(y1, y2), Math.max(y3, y4)));
            return Math.min(world.getMaxHeight() - 2, base);
        } catch (Throwable t) {
            // If the world lookups throw, the base falls back to islandY - 1, kept above
            // minHeight.
            return Math.max(world.getMinHeight() + 1, islandY - 1);
        }
    }

    /**
     * Only these names are recognised, case-insensitively, and GREEN maps to lime glass. Unknown
     * names and null give white glass.
     */
    private Material resolveMaterialByColor(String color) {
        String c = color == null ? "WHITE" : color.toUpperCase(Locale.ROOT);
        switch (c) {
            case "RED": return Material.RED_STAINED_GLASS;
            case "BLUE": return Material.BLUE_STAINED_GLASS;
            case "GREEN": return Material.LIME_STAINED_GLASS;
            case "YELLOW": return Material.YELLOW_STAINED_GLASS;
            case "RAINBOW": return Material.WHITE_STAINED_GLASS; // 占位，按方块切换
            case "WHITE":
            default: return Material.WHITE_STAINED_GLASS;
        }
    }

    private Material pickRainbow(int x, int z) {
        // floorMod keeps negative sums in the range 0 to 4. For example, x -3 and z 1 give -2,
        // which maps to 3, lime, so the colours run diagonally across the wall.
        int idx = Math.floorMod(x + z, 5);
        switch (idx) {
            case 0: return Material.RED_STAINED_GLASS;
            case 1: return Material.ORANGE_STAINED_GLASS;
            case 2: return Material.YELLOW_STAINED_GLASS;
            case 3: return Material.LIME_STAINED_GLASS;
            default: return Material.LIGHT_BLUE_STAINED_GLASS;
        }
    }

    /**
     * Names must match exactly. For a stored world "world", only "world", "world_nether" and
     * "world_end" are accepted.
     */
    private boolean matchesIslandWorld(String currentWorldName, String storedMainWorldName) {
        if (currentWorldName == null || storedMainWorldName == null) return false;
        if (currentWorldName.equals(storedMainWorldName)) return true;
        // 允许下界/末地版本也匹配到主岛屿世界
        if (currentWorldName.equals(storedMainWorldName + "_nether")) return true;
        if (currentWorldName.equals(storedMainWorldName + "_end")) return true;
        return false;
    }

    /**
     * Limits value to the range from min to max; clamp(5, 0, 3) gives 3.
     */
    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
