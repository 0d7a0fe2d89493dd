/*
 * Sets a player's maximum health, clamped to at least 1.0, first through the max-health attribute
 * and otherwise through a setMaxHealth(double) method found by reflection on the player's class.
 * The reflective path runs only when the attribute is missing or the first attempt throws. After
 * either path, current health above the new maximum is lowered to it, and the result tells whether
 * either path succeeded.
 */
package org.zalrano.ZalraNoIsland.nms;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/**
 * 兼容属性相关能力。
 * 统一设置最大生命值，优先使用 Bukkit 的属性接口，
 * 在不同版本间避免直接调用已移除的 setMaxHealth。
 */
public final class CompatAttribute {

    private CompatAttribute() {}

    /**
     * 设置玩家最大生命值（兼容实现）。
     *
     * @param player    目标玩家
     * @param maxHealth 目标最大血量（至少为 1.0）
     * @return 是否成功设置
     */
    public static boolean setMaxHealth(Player player, double maxHealth) {
        // A null player returns false without trying either path.
        if (player == null) return false;
        // Example: 0 or -5 becomes 1.0, while 30 stays 30.
        double value = Math.max(1.0, maxHealth);
        try {
            AttributeInstance attr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (attr != null) {
                attr.setBaseValue(value);
                // 如果当前血量高于新的最大血量，则下调血量以保证一致性
                if (player.getHealth() > value) {
                    player.setHealth(value);
                }
                return true;
            }
        } catch (Throwable ignored) {}

        // 回退：部分旧版本或混合环境下仍可尝试调用 setMaxHealth
        try {
            // 通过反射避免直接编译期依赖
            player.getClass().getMethod("setMaxHealth", double.class).invoke(player, value);
            // Same lowering of current health as in the attribute path.
            if (player.getHealth() > value) {
                player.setHealth(value);
            }
            return true;
        } catch (Throwable ignored) {
            // Reached when the method does not exist or the invocation fails.
            return false;
        }
    }
}
