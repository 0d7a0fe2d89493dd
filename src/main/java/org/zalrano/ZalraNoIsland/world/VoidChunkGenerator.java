package org.zalrano.ZalraNoIsland.world;

import org.bukkit.generator.ChunkGenerator;

/**
 * 虚空世界生成器：岛屿世界与 PvP 世界的区块全部为空。
 */
public class VoidChunkGenerator extends ChunkGenerator {
    @Override public boolean shouldGenerateNoise() { return false; }
    @Override public boolean shouldGenerateSurface() { return false; }
    @Override public boolean shouldGenerateCaves() { return false; }
    @Override public boolean shouldGenerateDecorations() { return false; }
    @Override public boolean shouldGenerateMobs() { return false; }
    @Override public boolean shouldGenerateStructures() { return false; }
}
