// Part of the stand-in server: a world kept in memory. Blocks that were never set come from its
// ground (flat ground, or nothing where the generator turns the ground off); biomes are per column.
package org.zalrano.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;

public class SWorld implements World {
    final StandInServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Environment env;
    private final ChunkGenerator generator;
    private final boolean ground;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Biome> biomes = new ConcurrentHashMap<>();
    /** Chest inventories and sign lines, by block position. */
    final Map<Long, Object> tiles = new ConcurrentHashMap<>();
    final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> rules = new ConcurrentHashMap<>();
    private final WorldBorder border = new SWorldBorder();
    private Location spawn;
    private boolean storm;
    private long time;

    SWorld(StandInServer server, String name, Environment env, ChunkGenerator generator) {
        this.server = server; this.name = name; this.env = env; this.generator = generator;
        this.ground = generator == null || generator.shouldGenerateNoise();
        this.spawn = new Location(this, 0.5, ground ? groundTop() + 1 : 64, 0.5);
    }

    static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    /** The top of the flat ground. */
    private int groundTop() { return env == Environment.NORMAL ? 64 : 40; }

    private Material groundAt(int y) {
        if (!ground || y < getMinHeight() || y > groundTop()) return Material.AIR;
        if (y == getMinHeight()) return Material.BEDROCK;
        return switch (env) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> y == groundTop() ? Material.GRASS_BLOCK : y > groundTop() - 4 ? Material.DIRT : Material.STONE;
        };
    }

    Material typeAt(int x, int y, int z) {
        Material m = blocks.get(key(x, y, z));
        return m != null ? m : groundAt(y);
    }

    void setTypeAt(int x, int y, int z, Material m) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        long k = key(x, y, z);
        if (m == groundAt(y)) blocks.remove(k); else blocks.put(k, m);
        if (m != Material.CHEST && m != Material.TRAPPED_CHEST && !SBlock.isContainer(m) && !m.name().endsWith("SIGN")) tiles.remove(k);
        loadedChunks.add(chunkKey(x >> 4, z >> 4));
    }

    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    Entity track(Entity e) { entities.add(e); return e; }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return env; }
    @Override public ChunkGenerator getGenerator() { return generator; }
    @Override public int getMinHeight() { return env == Environment.NORMAL ? -64 : 0; }
    @Override public int getMaxHeight() { return env == Environment.NORMAL ? 320 : 256; }
    @Override public Block getBlockAt(int x, int y, int z) { return new SBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!typeAt(x, y, z).isAir()) return y;
        return getMinHeight();
    }

    @Override public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }
    @Override public Chunk getChunkAt(int x, int z) { loadedChunks.add(chunkKey(x, z)); return new SChunk(this, x, z); }
    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    @Override public Chunk getChunkAt(Block b) { return getChunkAt(b.getX() >> 4, b.getZ() >> 4); }
    @Override public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(chunkKey(x, z)); }
    /**
     * Always returns true and ignores generate, whereas Bukkit returns false when generate is
     * false and the chunk was never generated.
     */
    @Override public boolean loadChunk(int x, int z, boolean generate) { loadedChunks.add(chunkKey(x, z)); return true; }
    @Override public void loadChunk(int x, int z) { loadChunk(x, z, true); }
    @Override public boolean unloadChunk(int x, int z) { return loadedChunks.remove(chunkKey(x, z)); }
    @Override public void setChunkForceLoaded(int x, int z, boolean forced) { if (forced) loadChunk(x, z); }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public boolean setSpawnLocation(int x, int y, int z) { spawn = new Location(this, x, y, z); return true; }
    @Override public <T> boolean setGameRule(GameRule<T> rule, T value) { rules.put(rule.getName(), value); return true; }

    /**
     * A rule that was never set gives null here, whereas Bukkit returns the rule's default value.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.get(rule.getName()); }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (SPlayer p : server.online) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities);
        out.addAll(getPlayers());
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location o = e.getLocation();
            if (Math.abs(o.getX() - l.getX()) <= dx && Math.abs(o.getY() - l.getY()) <= dy && Math.abs(o.getZ() - l.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    @Override
    public Entity spawnEntity(Location l, EntityType type) {
        Entity e = SEntity.create(this, l, type);
        if (e instanceof LivingEntity le) {
            if (server.pluginManager.fire(new CreatureSpawnEvent(le, CreatureSpawnEvent.SpawnReason.CUSTOM)).isCancelled()) return e;
        }
        return track(e);
    }

    @Override
    public <T extends Entity> T spawn(Location l, Class<T> type) {
        for (EntityType t : EntityType.values()) {
            Entity probe = SEntity.create(this, l, t);
            if (type.isInstance(probe)) return type.cast(spawnEntity(l, t));
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    @Override
    public Item dropItem(Location l, ItemStack item) {
        SEntity.SItem it = new SEntity.SItem(this, l, item);
        track(it);
        return it;
    }

    /**
     * Drops at exactly the given location, whereas Bukkit adds a small random offset.
     */
    @Override public Item dropItemNaturally(Location l, ItemStack item) { return dropItem(l, item); }
    /**
     * Particles and sounds (the next line too) do nothing here, whereas Bukkit sends them to
     * nearby players.
     */
    @Override public void spawnParticle(Particle particle, Location l, int count, double ox, double oy, double oz, double extra) {}
    @Override public void playSound(Location l, Sound sound, float volume, float pitch) {}
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean storm) { this.storm = storm; }

    /**
     * y is ignored, so biomes are kept per column, whereas Bukkit stores biomes in three
     * dimensions.
     */
    @Override
    public Biome getBiome(int x, int y, int z) { return getBiome(x, z); }

    @Override
    public Biome getBiome(int x, int z) {
        Biome b = biomes.get(key(x, 0, z));
        if (b != null) return b;
        return switch (env) { case NETHER -> Biome.NETHER_WASTES; case THE_END -> Biome.THE_END; default -> Biome.PLAINS; };
    }

    /**
     * y is ignored here too, so setting the biome at any height changes the whole column.
     */
    @Override public void setBiome(int x, int y, int z, Biome biome) { setBiome(x, z, biome); }
    @Override public void setBiome(int x, int z, Biome biome) { biomes.put(key(x, 0, z), biome); }
    @Override public void setTime(long time) { this.time = time; }
    @Override public long getTime() { return time; }

    @Override
    public boolean createExplosion(Location l, float power) {
        server.lines.explode(this, l, power, null, null);
        return true;
    }

    @Override public WorldBorder getWorldBorder() { return border; }

    @Override
    public String toString() { return "SWorld{" + name + "}"; }

    /** A chunk of a stand-in world: a view of 16x16 columns. */
    record SChunk(SWorld world, int x, int z) implements Chunk {
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
        @Override public Block getBlock(int bx, int y, int bz) { return world.getBlockAt((x << 4) + bx, y, (z << 4) + bz); }
        @Override public boolean isLoaded() { return world.isChunkLoaded(x, z); }
        @Override public boolean load() { return world.loadChunk(x, z, true); }
        @Override public boolean load(boolean generate) { return world.loadChunk(x, z, generate); }
        @Override public boolean unload() { return world.unloadChunk(x, z); }

        @Override
        public Entity[] getEntities() {
            return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
        }
    }
}
