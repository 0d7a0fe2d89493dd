/*
 * Turns hits involving the spirit's follow target into assist targets. Both handlers watch the
 * same damage event: one reacts to a monster striking the target player, the other to the target
 * player striking a monster, and each hands that monster to the spirit manager for the island
 * owner. The owner is resolved from the player, FOLLOW mode is read from the shared data store,
 * and a missing follow target falls back to the owner.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.spirit.IslandSpiritManager;
import org.zalrano.ZalraNoIsland.spirit.SpiritDataStore;

/**
 * 监听主/成员行为触发协防逻辑（仅 FOLLOW 模式）。
 */
public class SpiritAssistListener implements Listener {
    private final ZalraNoIsland plugin;
    private final IslandSpiritManager spirits;
    private final SpiritDataStore store;

    public SpiritAssistListener(ZalraNoIsland plugin, IslandSpiritManager spirits) {
        this.plugin = plugin;
        this.spirits = spirits;
        // Fetched once here, so both handlers read modes and follow targets from this single store
        // reference.
        this.store = spirits.getStore();
    }

    @EventHandler(ignoreCancelled = true)
    public void onAllyDamaged(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        Entity damager = event.getDamager();
        if (!(victim instanceof Player player)) return;

        UUID owner = resolveOwnerOf(player);
        if (owner == null) return;

        // Only FOLLOW
        if (store.getMode(owner) != SpiritDataStore.Mode.FOLLOW) return;

        // Check if player is the master to follow
        UUID target = store.getFollowTarget(owner);
        // Example: member M of owner O's island is hit while O has no follow target set; target
        // becomes O, M's id differs, and the event is dropped.
        if (target == null) target = owner;
        if (!player.getUniqueId().equals(target)) return; // event not about master

        // Determine attacker mob
        if (!(damager instanceof LivingEntity)) return;
        // The damager is the entity that landed the hit, so a skeleton's shot arrives as the arrow
        // rather than a Monster and is passed over here.
        if (!(damager instanceof Monster)) return; // only monsters

        // Record assist target
        spirits.setAssistTarget(owner, (LivingEntity) damager);
    }

    @EventHandler(ignoreCancelled = true)
    public void onAllyAttack(EntityDamageByEntityEvent event) {
        Entity attacker = event.getDamager();
        if (!(attacker instanceof Player player)) return;
        UUID owner = resolveOwnerOf(player);
        if (owner == null) return;
        if (store.getMode(owner) != SpiritDataStore.Mode.FOLLOW) return;
        UUID target = store.getFollowTarget(owner);
        if (target == null) target = owner;
        if (!player.getUniqueId().equals(target)) return;

        Entity victim = event.getEntity();
        if (!(victim instanceof LivingEntity)) return;
        if (!(victim instanceof Monster)) return;

        spirits.setAssistTarget(owner, (LivingEntity) victim);
    }

    /**
     * Returns the player's own id when they hold an island, else the owner of the island they
     * belong to, which may be null. Any failure while reaching the database also yields null, so
     * callers skip the event.
     */
    private UUID resolveOwnerOf(Player player) {
        try {
            DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
            if (db.hasPlayerIsland(player.getUniqueId())) return player.getUniqueId();
            return db.getIslandOwnerUuidForMember(player.getUniqueId());
        } catch (Throwable t) {
            return null;
        }
    }
}
