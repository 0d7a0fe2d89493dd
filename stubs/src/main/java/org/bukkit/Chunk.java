// Stand-in for the Bukkit API (org.bukkit.Chunk).
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * Unlike Bukkit's Chunk, declares no getChunkSnapshot.
 */
public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Block getBlock(int x, int y, int z);
    boolean isLoaded();
    boolean load();
    boolean load(boolean generate);
    boolean unload();
    Entity[] getEntities();
}
