/*
 * Gives one player a personal world border sized to their island's protection square and leaves
 * the world's own border untouched. Any Throwable from the server API is swallowed, so a border
 * problem does not propagate to the caller.
 */
package org.zalrano.ZalraNoIsland.world;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;

/**
 * 维护每位玩家可见的世界边界（WorldBorder）。
 * 使用玩家本地边界（Player#setWorldBorder），避免更改全局边界。
 */
public class BorderManager {
    /**
     * 应用（或更新）玩家的边界，使其匹配保护半径。
     * 保护半径：data.getIslandRadius()（以方块为单位）。
     * 边界大小：2 * 半径 + 1。
     * 中心：岛屿中心偏移 +0.5。
     */
    public void applyForPlayer(Player player, PlayerWorldData data) {
        try {
            WorldBorder border = Bukkit.createWorldBorder();
            Location center = new Location(
                player.getWorld(),
                data.getIslandX() + 0.5,
                data.getIslandY(),
                data.getIslandZ() + 0.5
            );
            border.setCenter(center);
            // With radius r the width is 2r+1, which puts r blocks on each side of the centre
            // block; for example r=96 gives 193. The max keeps the size at least 1.
            double diameter = Math.max(1, (data.getIslandRadius() * 2.0) + 1.0);
            border.setSize(diameter);
            // 没有伤害或缓冲 - 只是一个边界
            border.setDamageAmount(0.0);
            border.setDamageBuffer(0.0);
            border.setWarningDistance(2);
            player.setWorldBorder(border);
        } catch (Throwable ignored) {}
    }

    public void clearForPlayer(Player player) {
        try {
            player.setWorldBorder(null);
        } catch (Throwable ignored) {}
    }
}
