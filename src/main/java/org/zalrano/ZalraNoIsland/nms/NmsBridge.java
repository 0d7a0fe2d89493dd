/*
 * Declares the version-neutral operations the plug-in needs: biome writes, maximum health, parsing
 * of material, sound and potion names, and player-skull items. Callers hold an NmsBridge, and the
 * implementing class decides how each call is carried out. In this package, every implementation
 * hands each call to the same static helpers.
 */
package org.zalrano.ZalraNoIsland.nms;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * 跨版本的引导接口，统一抽象各版本能力。
 * 通过接口将不同版本的 NMS & Bukkit API 差异抽离，
 * 使调用方与版本无关，仅依赖本接口。
 */
public interface NmsBridge {
    // 世界/生物群系相关
    boolean setBiome(World world, int x, int y, int z, Biome biome);
    /**
     * Corners may be given in any order; the implementations here pass them to NmsAdapter, which
     * sorts each axis.
     */
    void setBiomeArea(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Biome biome);

    // 玩家/属性相关
    boolean setMaxHealth(Player player, double maxHealth);

    // 材料/声音/药水
    Material parseMaterial(String name);
    /**
     * In the implementations here, the fallback is returned for a name that can't be resolved.
     */
    Sound parseSound(String name, Sound fallback);
    /**
     * In the implementations here, the result is null for an unknown type name.
     */
    PotionEffect createPotionEffect(String typeName, int amplifier, int durationTicks);

    // 皮肤/物品
    ItemStack createPlayerSkull(String ownerName, String textureUrl, Integer amount);
}
