// Part of the stand-in server: a boss bar and the players who see it.
package org.zalrano.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class SBossBar implements BossBar {
    private String title;
    private BarColor color;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new CopyOnWriteArrayList<>();

    SBossBar(String title, BarColor color) { this.title = title; this.color = color; }

    @Override public String getTitle() { return title; }
    @Override public void setTitle(String title) { this.title = title; }
    @Override public double getProgress() { return progress; }

    @Override
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    @Override public BarColor getColor() { return color; }
    @Override public void setColor(BarColor color) { this.color = color; }
    /**
     * Stores a null player, which Bukkit's boss bar rejects.
     */
    @Override public void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }
    @Override public void removePlayer(Player player) { players.remove(player); }
    @Override public void removeAll() { players.clear(); }
    @Override public List<Player> getPlayers() { return List.copyOf(players); }
    /**
     * Only stores the flag and shows or hides nothing to players.
     */
    @Override public void setVisible(boolean visible) { this.visible = visible; }
    @Override public boolean isVisible() { return visible; }
}
