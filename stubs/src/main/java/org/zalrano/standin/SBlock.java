// Part of the stand-in server: a block position of a stand-in world, and the states read from it.
package org.zalrano.standin;

import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.inventory.Inventory;

public record SBlock(SWorld world, int x, int y, int z) implements Block {
    private static final Set<Material> CONTAINERS = Set.of(Material.CHEST, Material.TRAPPED_CHEST, Material.FURNACE, Material.HOPPER,
            Material.DISPENSER, Material.DROPPER, Material.BREWING_STAND);

    static boolean isContainer(Material m) { return CONTAINERS.contains(m); }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    /**
     * applyPhysics is ignored, so this acts the same as setType(type); in Bukkit, passing false
     * places the block without triggering physics updates on it or its neighbours.
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.setTypeAt(x, y, z, type); }
    @Override public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }
    @Override public Block getRelative(int dx, int dy, int dz) { return new SBlock(world, x + dx, y + dy, z + dz); }
    @Override public Biome getBiome() { return world.getBiome(x, y, z); }
    @Override public void setBiome(Biome biome) { world.setBiome(x, y, z, biome); }
    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }

    @Override
    public BlockState getState() {
        Material m = getType();
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new SChest(this, m);
        if (isContainer(m)) return new SContainer(this, m);
        if (m.name().endsWith("SIGN")) return new SSign(this, m);
        return new SState(this, m);
    }

    /** The inventory kept for a container block, made on first use. */
    Inventory inventory(Material m) {
        return (Inventory) world.tiles.computeIfAbsent(SWorld.key(x, y, z), k -> {
            SContainer holder = new SContainer(this, m);
            // A hopper gets 9 slots and every other container 27 here, whereas in Minecraft a
            // hopper holds 5, a furnace 3, a dispenser or dropper 9 and a brewing stand 5.
            return new SInventory(holder, m == Material.HOPPER ? 9 : 27, m == Material.TRAPPED_CHEST ? "Chest" : pretty(m));
        });
    }

    private static String pretty(Material m) {
        String s = m.name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z + " " + getType(); }

    /** A snapshot of a block's type, written back by update. */
    static class SState implements BlockState {
        final SBlock block;
        private final Material original;
        Material type;

        SState(SBlock block, Material type) { this.block = block; this.original = type; this.type = type; }

        @Override public Block getBlock() { return block; }
        @Override public Material getType() { return type; }
        @Override public void setType(Material type) { this.type = type; }
        @Override public World getWorld() { return block.world; }
        @Override public Location getLocation() { return block.getLocation(); }
        @Override public int getX() { return block.x; }
        @Override public int getY() { return block.y; }
        @Override public int getZ() { return block.z; }
        @Override public boolean update() { return update(false); }
        @Override public boolean update(boolean force) { return update(force, true); }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!force && block.getType() != original) return false;
            block.setType(type);
            return true;
        }
    }

    static class SContainer extends SState implements Container {
        SContainer(SBlock block, Material type) { super(block, type); }

        @Override public Inventory getInventory() { return block.inventory(type); }
    }

    static class SChest extends SContainer implements Chest {
        SChest(SBlock block, Material type) { super(block, type); }
    }

    static class SSign extends SState implements Sign {
        private final String[] lines;

        SSign(SBlock block, Material type) {
            super(block, type);
            Object t = block.world.tiles.get(SWorld.key(block.x, block.y, block.z));
            lines = t instanceof String[] s ? s.clone() : new String[] {"", "", "", ""};
        }

        @Override public String getLine(int i) { return lines[i]; }
        @Override public void setLine(int i, String line) { lines[i] = line == null ? "" : line; }
        @Override public String[] getLines() { return lines.clone(); }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            block.world.tiles.put(SWorld.key(block.x, block.y, block.z), lines.clone());
            return true;
        }
    }
}
