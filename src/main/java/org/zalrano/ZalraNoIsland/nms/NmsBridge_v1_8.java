/*
 * Every method passes its arguments unchanged to a static helper, exactly as NmsBridgeGeneric
 * does. Which biome, health and constructor routes actually run is decided inside those helpers at
 * run time, by reflection and by catching failures.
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
 * 1.8 适配器，依赖 NmsAdapter 及各 Compat 工具的通用兼容逻辑。
 */
public class NmsBridge_v1_8 implements NmsBridge {
    /**
     * Uses whichever of the 3D world, 2D world or chunk setBiome methods the running server
     * exposes.
     */
    @Override public boolean setBiome(World world, int x, int y, int z, Biome biome) { return NmsAdapter.setBiome(world, x, y, z, biome); }
    @Override public void setBiomeArea(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Biome biome) { NmsAdapter.setBiomeArea(world, minX, minY, minZ, maxX, maxY, maxZ, biome); }
    /**
     * Tries the attribute first and the reflective setMaxHealth second; the value is clamped to at
     * least 1.0.
     */
    @Override public boolean setMaxHealth(Player player, double maxHealth) { return CompatAttribute.setMaxHealth(player, maxHealth); }
    @Override public Material parseMaterial(String name) { return CompatMaterial.parse(name); }
    @Override public Sound parseSound(String name, Sound fallback) { return CompatSound.parse(name, fallback); }
    /**
     * Returns null for an unknown potion name; otherwise the richest PotionEffect constructor that
     * works is used.
     */
    @Override public PotionEffect createPotionEffect(String typeName, int amplifier, int durationTicks) { return CompatPotion.createEffect(typeName, amplifier, durationTicks); }
    @Override public ItemStack createPlayerSkull(String ownerName, String textureUrl, Integer amount) { return CompatSkull.createSkull(ownerName, textureUrl, amount); }
}
