// Stand-in for the Bukkit API (org.bukkit.boss.BossBar).
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Bukkit's style and flag methods are absent here.
 */
public interface BossBar {
    String getTitle();
    void setTitle(String title);
    double getProgress();
    void setProgress(double progress);
    BarColor getColor();
    void setColor(BarColor color);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
    void setVisible(boolean visible);
    boolean isVisible();
}
