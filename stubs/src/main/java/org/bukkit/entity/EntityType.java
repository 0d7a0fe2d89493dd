// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): the entity kinds the plug-in, its bosses and its rewards spawn or name.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, DROPPED_ITEM, ARROW, FIREWORK, PRIMED_TNT, EXPERIENCE_ORB,
    ZOMBIE, HUSK, DROWNED, SKELETON, STRAY, WITHER_SKELETON, CREEPER, SPIDER, CAVE_SPIDER, SILVERFISH, ENDERMITE, ENDERMAN,
    BLAZE, WITCH, PHANTOM, PILLAGER, VINDICATOR, EVOKER, ILLUSIONER, RAVAGER, VEX, WITHER, ENDER_DRAGON, SLIME,
    IRON_GOLEM, COW, PIG, SHEEP, CHICKEN, HORSE, LLAMA, CAMEL, WOLF, CAT, FOX, VILLAGER, BOAT, MINECART;

    public boolean isAlive() {
        return ordinal() >= ZOMBIE.ordinal() && this != BOAT && this != MINECART || this == PLAYER;
    }
}
