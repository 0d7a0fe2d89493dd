// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity).
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, Attributable, Damageable, ProjectileSource {
    boolean addPotionEffect(PotionEffect effect);
    boolean addPotionEffect(PotionEffect effect, boolean force);
    void removePotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    int getRemainingAir();
    void setRemainingAir(int ticks);
    int getMaximumAir();
    int getNoDamageTicks();
    void setNoDamageTicks(int ticks);
    Player getKiller();
    void setAI(boolean ai);
    boolean hasAI();
    void setRemoveWhenFarAway(boolean remove);
    void setCanPickupItems(boolean pickup);
    EntityEquipment getEquipment();
    org.bukkit.Location getEyeLocation();
}
