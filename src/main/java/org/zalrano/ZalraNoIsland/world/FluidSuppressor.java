/*
 * A process-wide singleton that holds temporary 3D boxes in which fluid flow should be blocked.
 * Other code asks contains() about a block and gets true while any live box in that world covers
 * it. Boxes expire by wall-clock time. They are pruned both by a task scheduled after each window
 * and at the start of every contains() call, and all of this happens under the list's own lock.
 */
package org.zalrano.ZalraNoIsland.world;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

/**
    临时抑制指定区域内的液体流动。
 */
public final class FluidSuppressor {
    private static final FluidSuppressor INSTANCE = new FluidSuppressor();
    public static FluidSuppressor get() { return INSTANCE; }

    private final List<SuppressedRegion> regions = new ArrayList<>();

    private FluidSuppressor() {}

    /**
            登记抑制区域，并在到期后调度一次过期区域清理。
     */
    public void suppress(Plugin plugin, World world, int minX, int maxX, int minY, int maxY, int minZ, int maxZ, long ticks) {
        // Converts ticks at the nominal 50 ms per tick, so 40 ticks gives a deadline 2000 ms from
        // now. The cleanup task is scheduled one tick past the window so the deadline has normally
        // passed by the time it runs.
        long expireAtMillis = System.currentTimeMillis() + ticks * 50L; // Approx ticks -> ms
        synchronized (regions) {
            regions.add(new SuppressedRegion(world, minX, maxX, minY, maxY, minZ, maxZ, expireAtMillis));
        }
        // 计划清理 - 在抑制窗口之后执行
        plugin.getServer().getScheduler().runTaskLater(plugin, this::cleanupExpired, ticks + 1);
    }

    /**
            检查抑制区域中的块
     */
    public boolean contains(World w, Block b) {
        cleanupExpired();
        synchronized (regions) {
            for (SuppressedRegion r : regions) {
                // Worlds are compared by reference, and the bounds are inclusive on all six sides.
                if (r.world == w && r.contains(b)) return true;
            }
        }
        return false;
    }

    private void cleanupExpired() {
        long now = System.currentTimeMillis();
        synchronized (regions) {
            Iterator<SuppressedRegion> it = regions.iterator();
            while (it.hasNext()) {
                SuppressedRegion r = it.next();
                if (r.expireAtMillis <= now) it.remove();
            }
        }
    }

    private static final class SuppressedRegion {
        final World world;
        final int minX, maxX, minY, maxY, minZ, maxZ;
        final long expireAtMillis;
        SuppressedRegion(World w, int minX, int maxX, int minY, int maxY, int minZ, int maxZ, long expireAtMillis) {
            this.world = w; this.minX = minX; this.maxX = maxX; this.minY = minY; this.maxY = maxY; this.minZ = minZ; this.maxZ = maxZ; this.expireAtMillis = expireAtMillis;
        }
        boolean contains(Block b) {
            int x = b.getX();
            int y = b.getY();
            int z = b.getZ();
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }
}
