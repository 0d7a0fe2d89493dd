// Stand-in for the Bukkit API (org.bukkit.World): only the members the plug-in calls; the stand-in server implements it.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit's World also declares getSeed and getDifficulty, among many more; this stub does not.
 */
public interface World {
    /**
     * Bukkit's Environment also has CUSTOM, absent here.
     */
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();
    UUID getUID();
    Environment getEnvironment();
    ChunkGenerator getGenerator();
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(Location location);
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location location);
    Chunk getChunkAt(Block block);
    boolean isChunkLoaded(int x, int z);
    boolean loadChunk(int x, int z, boolean generate);
    void loadChunk(int x, int z);
    boolean unloadChunk(int x, int z);
    void setChunkForceLoaded(int x, int z, boolean forced);
    Location getSpawnLocation();
    boolean setSpawnLocation(int x, int y, int z);
    <T> boolean setGameRule(GameRule<T> rule, T value);
    <T> T getGameRuleValue(GameRule<T> rule);
    List<Player> getPlayers();
    List<Entity> getEntities();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Entity spawnEntity(Location location, EntityType type);
    <T extends Entity> T spawn(Location location, Class<T> type);
    Item dropItemNaturally(Location location, ItemStack item);
    Item dropItem(Location location, ItemStack item);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    void playSound(Location location, Sound sound, float volume, float pitch);
    boolean hasStorm();
    void setStorm(boolean storm);
    Biome getBiome(int x, int y, int z);
    Biome getBiome(int x, int z);
    void setBiome(int x, int y, int z, Biome biome);
    void setBiome(int x, int z, Biome biome);
    void setTime(long time);
    long getTime();
    boolean createExplosion(Location location, float power);
    WorldBorder getWorldBorder();
}
