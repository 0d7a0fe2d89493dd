// Part of the stand-in server: a player. What is sent to the player prints as "[NAME] text".
package org.zalrano.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WorldBorder;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player with an inventory, one open screen, permissions and game state; messages, titles and
 * kicks go to the server output, and teleports, deaths, respawns and quits fire Bukkit events.
 */
public class SPlayer extends SEntity.SLiving implements Player {
    private final String name;
    private final SInventory.SPlayerInventory inventory = new SInventory.SPlayerInventory(this);
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private SInventory.SView view;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, allowFlight, flying, sneaking, playedBefore;
    boolean online;
    private int food = 20, level;
    private Location bedSpawn;
    private WorldBorder border;

    SPlayer(SWorld world, String name) {
        super(world, world.getSpawnLocation(), EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
        this.name = name;
    }

    void setPlayedBefore() { playedBefore = true; }
    void setSneaking(boolean s) { sneaking = s; }
    void setOp(boolean op) { this.op = op; }
    void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(), value); }
    SInventory.SView view() { return view; }

    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return name; }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase());
        return set != null ? set : server.pluginManager.permissionDefault(node, op);
    }

    @Override public void sendMessage(String message) { if (message != null) for (String l : message.split("\n")) server.out("[" + name + "] " + l); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.out("[" + name + " title] " + (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle));
    }

    @Override public void sendActionBar(String message) { server.out("[" + name + " actionbar] " + message); }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    /**
     * Sounds and particles have empty bodies here, so nothing is played or shown, where Bukkit
     * sends them to the client.
     */
    @Override public void playSound(Location l, Sound sound, float volume, float pitch) {}
    @Override public void spawnParticle(Particle particle, Location l, int count, double ox, double oy, double oz, double extra) {}

    @Override
    public boolean teleport(Location to, TeleportCause cause) {
        if (dead || to == null || to.getWorld() == null) return false;
        PlayerTeleportEvent e = server.pluginManager.fire(new PlayerTeleportEvent(this, getLocation(), to.clone(), cause));
        if (e.isCancelled() || e.getTo() == null) return false;
        moveTo(e.getTo(), e.getFrom());
        return true;
    }

    /** Moves the player and fires the world change when the world differs. */
    void moveTo(Location to, Location from) {
        super.moveTo(to);
        if (from.getWorld() != to.getWorld()) server.pluginManager.callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory inv) {
        // No InventoryOpenEvent fires here, unlike Bukkit, where a cancelled open event leaves the
        // screen unopened.
        if (view != null) closeInventory();
        view = new SInventory.SView(this, inv);
        ((SInventory) inv).viewers.add(this);
        String title = inv instanceof SInventory s ? s.title : "";
        server.out("[" + name + " opens] " + title + " (" + inv.getSize() + ")");
        return view;
    }

    /**
     * With nothing open, Bukkit returns the player's crafting view, whose top is the crafting
     * grid; this stub puts the player's own inventory on top instead.
     */
    @Override public InventoryView getOpenInventory() { return view != null ? view : new SInventory.SView(this, inventory); }

    @Override
    public void closeInventory() {
        SInventory.SView v = view;
        if (v == null) return;
        server.pluginManager.callEvent(new InventoryCloseEvent(v));
        ((SInventory) v.getTopInventory()).viewers.remove(this);
        if (view == v) view = null;
    }

    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean f) {
        allowFlight = f;
        if (!f) flying = false;
    }

    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean f) {
        if (f && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = f;
    }

    @Override public boolean isSneaking() { return sneaking; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int level) { food = level; }
    /**
     * Saturation, exhaustion and gained experience are ignored here, unlike Bukkit, which sets or
     * adds them.
     */
    @Override public void setSaturation(float s) {}
    @Override public void setExhaustion(float e) {}
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public void giveExp(int amount) {}
    @Override public void updateInventory() {}

    @Override
    public void kickPlayer(String message) {
        // No PlayerKickEvent fires here, unlike Bukkit, so a kick cannot be cancelled.
        server.out("[" + name + " kicked] " + message);
        quit(message);
    }

    @Override public void setBedSpawnLocation(Location l) { bedSpawn = l == null ? null : l.clone(); }
    @Override public void setBedSpawnLocation(Location l, boolean force) { setBedSpawnLocation(l); }
    @Override public Location getBedSpawnLocation() { return bedSpawn == null ? null : bedSpawn.clone(); }
    @Override public WorldBorder getWorldBorder() { return border; }
    @Override public void setWorldBorder(WorldBorder b) { border = b; }

    /** Leaves the server: the open screen closes, then the quit event fires. */
    void quit(String reason) {
        if (!online) return;
        closeInventory();
        server.pluginManager.callEvent(new PlayerQuitEvent(this));
        online = false;
        server.online.remove(this);
    }

    @Override
    void die() {
        dead = true;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack it : inventory.getContents()) if (it != null) drops.add(it);
        PlayerDeathEvent e = server.pluginManager.fire(new PlayerDeathEvent(this, drops, 0, name + " died"));
        if (!e.getKeepInventory()) inventory.clear();
        for (ItemStack it : drops) getWorld().dropItem(location, it);
        if (e.getDeathMessage() != null) server.out("[broadcast] " + e.getDeathMessage());
        closeInventory();
    }

    /** Comes back to life at the bed spawn or the first world's spawn, or where the respawn event says. */
    void respawn() {
        if (!dead) return;
        Location at = bedSpawn != null ? bedSpawn.clone() : server.getWorlds().get(0).getSpawnLocation();
        PlayerRespawnEvent e = server.pluginManager.fire(new PlayerRespawnEvent(this, at));
        dead = false;
        setHealth(getMaxHealth());
        food = 20;
        Location from = getLocation();
        moveTo(e.getRespawnLocation(), from);
    }

    @Override
    String describe() { return super.describe() + " " + name; }
}
