// Stand-in for the Bukkit API (org.bukkit.GameRule): the world rules the plug-in sets.
package org.bukkit;

/**
 * Unlike Bukkit's GameRule, no value type is kept, so getType, getByName and values are absent.
 */
public final class GameRule<T> {
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements");
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    public static final GameRule<Boolean> DO_ENTITY_DROPS = new GameRule<>("doEntityDrops");
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning");
    public static final GameRule<Boolean> DO_PATROL_SPAWNING = new GameRule<>("doPatrolSpawning");
    public static final GameRule<Boolean> DO_TRADER_SPAWNING = new GameRule<>("doTraderSpawning");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle");
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory");
    public static final GameRule<Boolean> NATURAL_REGENERATION = new GameRule<>("naturalRegeneration");
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fallDamage");

    private final String name;

    private GameRule(String name) { this.name = name; }

    public String getName() { return name; }
}
