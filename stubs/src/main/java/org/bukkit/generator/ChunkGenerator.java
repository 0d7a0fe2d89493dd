// Stand-in for the Bukkit API (org.bukkit.generator.ChunkGenerator): tells the server how to make a world's chunks.
package org.bukkit.generator;

/**
 * The stand-in server makes its plain flat ground in a new chunk unless the generator turns that
 * off; the steps after the ground add nothing in the stand-in.
 */
public abstract class ChunkGenerator {
    public boolean shouldGenerateNoise() { return true; }
    public boolean shouldGenerateSurface() { return true; }
    public boolean shouldGenerateCaves() { return true; }
    public boolean shouldGenerateDecorations() { return true; }
    public boolean shouldGenerateMobs() { return true; }
    public boolean shouldGenerateStructures() { return true; }
}
