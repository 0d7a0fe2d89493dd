// Stand-in for the Bukkit API (org.bukkit.block.Block): one block position of a world; the stand-in server implements it.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Chunk getChunk();
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockState getState();
    Block getRelative(BlockFace face);
    Block getRelative(int dx, int dy, int dz);
    Biome getBiome();
    void setBiome(Biome biome);
    boolean isEmpty();
    boolean isLiquid();
}
