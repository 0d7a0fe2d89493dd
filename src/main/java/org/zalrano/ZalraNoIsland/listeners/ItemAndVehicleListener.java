package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/**
 * 载具与拾取保护：岛屿规则 vehicle 关闭时访客不能乘坐、打坏载具；pickup_protect 开启时访客不能拾取岛上的掉落物。
 * 岛主与成员不受限制。
 */
public class ItemAndVehicleListener implements Listener {
    private final ZalraNoIsland plugin;
    public ItemAndVehicleListener(ZalraNoIsland plugin) { this.plugin = plugin; }

    @EventHandler(ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent e) {
        if (blockVehicle(asPlayer(e.getEntered()), e.getVehicle().getLocation())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent e) {
        if (blockVehicle(asPlayer(e.getAttacker()), e.getVehicle().getLocation())) e.setCancelled(true);
    }

    /**
     * Fires every tick while a player stands next to an item, so a refusal sends no message.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        UUID owner = plugin.getPluginRegister().getWorldDataManager().findIslandOwnerAt(e.getItem().getLocation());
        if (owner == null) return;
        if (!plugin.getDatabaseManager().getIslandSettings(owner).pickupProtect) return;
        if (!isMember(owner, p)) e.setCancelled(true);
    }

    /** True when a visitor uses a vehicle on an island whose vehicle rule is off; the visitor is told. */
    private boolean blockVehicle(Player p, Location at) {
        if (p == null) return false;
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        UUID owner = wdm.findIslandOwnerAt(at);
        if (owner == null) return false;
        if (plugin.getDatabaseManager().getIslandSettings(owner).vehicleAllowed) return false;
        if (isMember(owner, p)) return false;
        p.sendMessage(Lang.t("visitor-vehicle-blocked"));
        return true;
    }

    private boolean isMember(UUID owner, Player p) {
        DatabaseManager db = plugin.getDatabaseManager();
        return owner.equals(p.getUniqueId()) || owner.equals(db.getIslandOwnerUuidForMember(p.getUniqueId()));
    }

    /** The player behind the entity: the player itself or the shooter of a projectile; else null. */
    private Player asPlayer(Entity e) {
        if (e instanceof Player p) return p;
        if (e instanceof Projectile pr && pr.getShooter() instanceof Player p) return p;
        return null;
    }
}
