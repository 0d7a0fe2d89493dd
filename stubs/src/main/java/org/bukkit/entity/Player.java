// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members the plug-in calls; the stand-in server implements it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WorldBorder;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();
    @Override
    boolean isOp();
    String getDisplayName();
    boolean performCommand(String command);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    /** Action-bar text, as servers with the Adventure API offer it. */
    void sendActionBar(String message);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean flying);
    boolean isSneaking();
    int getFoodLevel();
    void setFoodLevel(int level);
    void setSaturation(float saturation);
    void setExhaustion(float exhaustion);
    int getLevel();
    void setLevel(int level);
    void giveExp(int amount);
    void updateInventory();
    void kickPlayer(String message);
    void setBedSpawnLocation(Location location);
    void setBedSpawnLocation(Location location, boolean force);
    Location getBedSpawnLocation();
    WorldBorder getWorldBorder();
    void setWorldBorder(WorldBorder border);
}
