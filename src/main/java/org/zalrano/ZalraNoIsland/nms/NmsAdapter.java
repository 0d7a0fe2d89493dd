package org.zalrano.ZalraNoIsland.nms;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Biome;

/**
 * Lightweight NMS/Bukkit API compatibility helpers.
 * Avoids hard dependency on vendor-internal APIs that differ between versions.
 *
 * 设计目标：
 * - 在不同服务端版本下提供稳定的行为
 * - 优先使用 Bukkit 官方 API；若缺失，则回退到反射调用以保持兼容
 * - 对少数必须依赖内部实现的场景（如按 y 层批量写入生物群系），采用谨慎的分支
 */
public final class NmsAdapter {

    private NmsAdapter() {}

    // 反射句柄缓存，避免重复反射造成的性能开销
    private static final Map<Class<?>, Method> WORLD_SET_BIOME_3D = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> WORLD_SET_BIOME_2D = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> CRAFT_CHUNK_SET_BIOME_2D = new ConcurrentHashMap<>();
    
    /**
     * 简单的服务端版本检测（仅用于调试与兼容分支判断）。
     * 返回服务端类所在包名的最后一段；无法识别时返回 "unknown"。
     */
    public static String detectServerVersion() {
        try {
            String pkg = Bukkit.getServer().getClass().getPackage().getName();
            int i = pkg.lastIndexOf('.');
            // E.g. package "a.b.c" gives "c". A package without dots is returned whole.
            return i >= 0 ? pkg.substring(i + 1) : pkg;
        } catch (Throwable t) {
            return "unknown";
        }
    }
    
    /**
     * 兼容设置区块生物群系。
     * 逻辑：
     * - 若存在 3D API（world.setBiome(x,y,z, biome)），优先使用；
     * - 退化到 2D API（world.setBiome(x,z, biome)）；
     * - 再退化到区块的 2D API（chunk.setBiome(cx,cz, biome)）。
     */
    public static boolean setBiome(World world, int x, int y, int z, Biome biome) {
        if (world == null || biome == null) return false;

        // 优先：3D 世界 API
        try {
            Method m3d = WORLD_SET_BIOME_3D.computeIfAbsent(world.getClass(), cls -> {
                try { return cls.getMethod("setBiome", int.class, int.class, int.class, Biome.class); } catch (Throwable ignored) { return null; }
            });
            if (m3d != null) {
                // Only the 3D path uses y. The 2D paths below ignore it.
                m3d.invoke(world, x, y, z, biome);
                return true;
            }
        } catch (Throwable ignored) {}

        // 次优：2D 世界 API
        try {
            Method m2d = WORLD_SET_BIOME_2D.computeIfAbsent(world.getClass(), cls -> {
                try { return cls.getMethod("setBiome", int.class, int.class, Biome.class); } catch (Throwable ignored) { return null; }
            });
            if (m2d != null) {
                m2d.invoke(world, x, z, biome);
                return true;
            }
        } catch (Throwable ignored) {}

        // 回退：区块 2D API（区块内坐标）
        try {
            // Arithmetic shift floors, so x = -1 lands in chunk -1, not chunk 0.
            Chunk chunk = world.getChunkAt(x >> 4, z >> 4);
            Method m = CRAFT_CHUNK_SET_BIOME_2D.computeIfAbsent(chunk.getClass(), cls -> {
                try { return cls.getMethod("setBiome", int.class, int.class, Biome.class); } catch (Throwable ignored) { return null; }
            });
            if (m == null) return false;
            // Block to in-chunk coordinate, e.g. x = 37 gives chunk 2, local 5; x = -1 gives local
            // 15.
            int cx = x & 15, cz = z & 15;
            m.invoke(chunk, cx, cz, biome);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
    
    /**
     * 批量设置区域生物群系。
     * 当存在 3D API 时，按每 4 格一层进行填充以折中精度与性能；
     * 当仅有 2D API 时，对每个 (x,z) 进行一次调用即可（y 层无效）。
     */
    public static void setBiomeArea(World world,
                                    int minX, int minY, int minZ,
                                    int maxX, int maxY, int maxZ,
                                    Biome biome) {
        if (world == null || biome == null) return;
        // Bounds are normalised so corners may be passed in either order.
        final int _minX = Math.min(minX, maxX), _maxX = Math.max(minX, maxX);
        final int _minZ = Math.min(minZ, maxZ), _maxZ = Math.max(minZ, maxZ);
        final int _minY = Math.min(minY, maxY), _maxY = Math.max(minY, maxY);

        // Decided once per call, so every column in the area uses the same path.
        boolean used3D = hasWorldSetBiome3D(world);
        if (!used3D) {
            // 仅 2D: 调用一次即可覆盖整个竖直列
            for (int x = _minX; x <= _maxX; x++) {
                for (int z = _minZ; z <= _maxZ; z++) {
                    // 使用 0 作为占位 y（2D 实现将忽略）
                    setBiome(world, x, 0, z, biome);
                }
            }
        } else {
            // 有 3D: 以 4 格为步进填充
            for (int x = _minX; x <= _maxX; x++) {
                for (int z = _minZ; z <= _maxZ; z++) {
                    // Steps of 4 from minY rounded down to a multiple of 4, so every 4-block
                    // biome cell the area touches is set: minY 1 and maxY 10 touch y = 0, 4, 8.
                    for (int y = _minY & ~3; y <= _maxY; y += 4) {
                        setBiome(world, x, y, z, biome);
                    }
                }
            }
        }
    }
    
    /**
     * 判断该世界类是否提供 3D setBiome，并缓存结果。
     */
    private static boolean hasWorldSetBiome3D(World world) {
        // May already hold an entry put by setBiome's computeIfAbsent. Only a found method is
        // cached here.
        Method m = WORLD_SET_BIOME_3D.get(world.getClass());
        if (m != null) return true;
        try {
            m = world.getClass().getMethod("setBiome", int.class, int.class, int.class, Biome.class);
        } catch (Throwable ignored) {
            m = null;
        }
        if (m != null) WORLD_SET_BIOME_3D.put(world.getClass(), m);
        return m != null;
    }
}
