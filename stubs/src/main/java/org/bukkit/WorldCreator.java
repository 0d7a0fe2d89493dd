// Stand-in for the Bukkit API (org.bukkit.WorldCreator): the options for a new world.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private WorldType type = WorldType.NORMAL;

    /**
     * A null name is accepted here, while Bukkit throws IllegalArgumentException.
     */
    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public WorldCreator environment(World.Environment env) { this.environment = env; return this; }
    public World.Environment environment() { return environment; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator type(WorldType type) { this.type = type; return this; }
    public WorldType type() { return type; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
