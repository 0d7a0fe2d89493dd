package org.zalrano.ZalraNoIsland.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

/**
 * 岛屿区域清理：把岛屿中心周围的正方形（含边界屏障墙）在整个世界高度内清空为空气，
 * 并移除区域内的非玩家实体，使回收的中心可以直接用于下一个岛屿。
 */
public final class IslandClearer {
    /** Blocks checked per tick once the core square is done. */
    private static final int BLOCKS_PER_TICK = 32768;

    private IslandClearer() {}

    /**
     * The core square (centre ± coreRadius) is cleared at once; the rest of the square out to
     * boundaryRadius follows column by column over the next ticks. Fluids in the square stay still
     * until the clearing ends.
     */
    public static void clearIslandAreaCompletely(ZalraNoIsland plugin, World world, Location center, int coreRadius, int boundaryRadius) {
        int cx = center.getBlockX();
        int cz = center.getBlockZ();
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;
        int side = 2 * boundaryRadius + 1;
        int columnsPerTick = Math.max(1, BLOCKS_PER_TICK / (maxY - minY + 1));
        long ticks = (long) side * side / columnsPerTick + 2;
        FluidSuppressor.get().suppress(plugin, world, cx - boundaryRadius, cx + boundaryRadius, minY, maxY,
                cz - boundaryRadius, cz + boundaryRadius, ticks);

        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (!(e instanceof Player) && Math.abs(l.getBlockX() - cx) <= boundaryRadius && Math.abs(l.getBlockZ() - cz) <= boundaryRadius) {
                e.remove();
            }
        }

        for (int x = cx - coreRadius; x <= cx + coreRadius; x++) {
            for (int z = cz - coreRadius; z <= cz + coreRadius; z++) clearColumn(world, x, z, minY, maxY);
        }

        new BukkitRunnable() {
            private int next;

            @Override
            public void run() {
                for (int done = 0; done < columnsPerTick && next < side * side; next++) {
                    int dx = next / side - boundaryRadius;
                    int dz = next % side - boundaryRadius;
                    if (Math.abs(dx) <= coreRadius && Math.abs(dz) <= coreRadius) continue;
                    clearColumn(world, cx + dx, cz + dz, minY, maxY);
                    done++;
                }
                if (next >= side * side) cancel();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private static void clearColumn(World world, int x, int z, int minY, int maxY) {
        for (int y = minY; y <= maxY; y++) {
            if (world.getBlockAt(x, y, z).getType() != Material.AIR) world.getBlockAt(x, y, z).setType(Material.AIR, false);
        }
    }
}
