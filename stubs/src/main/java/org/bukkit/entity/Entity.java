// Stand-in for the Bukkit API (org.bukkit.entity.Entity): only the members the plug-in calls; the stand-in server implements it.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, PersistentDataHolder {
    UUID getUniqueId();
    int getEntityId();
    EntityType getType();
    String getName();
    Server getServer();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean teleport(Location location, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause cause);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean isOnGround();
    void setFallDistance(float distance);
    float getFallDistance();
    void setFireTicks(int ticks);
    int getFireTicks();
    List<Entity> getNearbyEntities(double x, double y, double z);
    boolean isDead();
    boolean isValid();
    void remove();
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    boolean removeScoreboardTag(String tag);
    String getCustomName();
    void setCustomName(String name);
    void setCustomNameVisible(boolean visible);
    void setInvulnerable(boolean invulnerable);
    boolean isInvulnerable();
    void setGravity(boolean gravity);
    boolean hasGravity();
    void setSilent(boolean silent);
    EntityDamageEvent getLastDamageCause();
    void setLastDamageCause(EntityDamageEvent event);
    /**
     * Declared directly: in Bukkit, Entity extends CommandSender, but this stub's Entity does not,
     * so it is not a CommandSender here.
     */
    void sendMessage(String message);
}
