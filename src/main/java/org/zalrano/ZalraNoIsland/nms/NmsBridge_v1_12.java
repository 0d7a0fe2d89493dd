/*
 * Implements NmsBridge with one-line delegations to the same static helpers as NmsBridgeGeneric.
 * Each call is passed on unchanged, so this class adds no checks or state, and its results are
 * those of NmsAdapter, CompatAttribute, CompatMaterial, CompatSound, CompatPotion and CompatSkull.
 */
package org.zalrano.ZalraNoIsland.nms;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class NmsBridge_v1_12 implements NmsBridge {
    /**
     * NmsAdapter picks a 3D world, 2D world or chunk setBiome method by reflection at run time.
     */
    @Override public boolean setBiome(World world, int x, int y, int z, Biome biome) { return NmsAdapter.setBiome(world, x, y, z, biome); }
    @Override public void setBiomeArea(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Biome biome) { NmsAdapter.setBiomeArea(world, minX, minY, minZ, maxX, maxY, maxZ, biome); }
    @Override public boolean setMaxHealth(Player player, double maxHealth) { return CompatAttribute.setMaxHealth(player, maxHealth); }
    /**
     * Null when neither XSeries nor Bukkit knows the name.
     */
    @Override public Material parseMaterial(String name) { return CompatMaterial.parse(name); }
    @Override public Sound parseSound(String name, Sound fallback) { return CompatSound.parse(name, fallback); }
    /**
     * Returns null for an unknown potion name.
     */
    @Override public PotionEffect createPotionEffect(String typeName, int amplifier, int durationTicks) { return CompatPotion.createEffect(typeName, amplifier, durationTicks); }
    @Override public ItemStack createPlayerSkull(String ownerName, String textureUrl, Integer amount) { return CompatSkull.createSkull(ownerName, textureUrl, amount); }
}
