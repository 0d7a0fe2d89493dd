/*
 * Main control menu for an island's spirits, built as a 27-slot inventory whose buttons reflect
 * the state in SpiritDataStore and the spirit config. open draws the mode, follow target, upgrade,
 * hover height, amount, summon, dismiss and owner-only recall buttons, and handleClick dispatches
 * on the raw slot. Each action changes the store or the IslandSpiritManager and then mostly
 * reopens the menu to refresh its lore. Setting the hover height leaves the menu for a one-shot
 * chat prompt, a listener tracked per player in hoverPrompts and registered until the next chat
 * line or until the player quits. Spawning, stats and dismissal happen in IslandSpiritManager,
 * keyed by the owner's UUID.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.spirit.IslandSpiritManager;
import org.zalrano.ZalraNoIsland.spirit.SpiritDataStore;

public class SpiritGUI {
    private final ZalraNoIsland plugin;
    private final SpiritDataStore store;
    /** The chat prompt for the hover height that each player has open, at most one. */
    private final Map<UUID, Listener> hoverPrompts = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Marker type for this menu's inventories; handleClick ignores clicks in any inventory whose
     * holder is not one of these.
     */
    public static class Holder implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    public SpiritGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.store = plugin.getPluginRegister().getOrCreateSpiritManager().getStore();
    }

    public void open(Player player) {
        UUID owner = resolveOwner(player);
        if (owner == null) { player.sendMessage(Lang.t("no-island")); return; }
        // Three rows of 9: the buttons sit in the middle row at slots 10 to 16, and the recall
        // bell sits at 22 in the bottom row.
        Inventory inv = Bukkit.createInventory(new Holder(), 27, Lang.t("gui-spirit-title"));

        // The upgrade lore shows the price of the next level as (level + 1) × cost per level; at
        // level 2 with 50 per level it reads 150.00.
        int level = store.getLevel(owner);
        int count = store.getCount(owner);
        // Allowed slots come from the manager rather than the store, and are shown next to the
        // reserved count as its limit.
        int allowed = plugin.getPluginRegister().getOrCreateSpiritManager().getAllowedSlots(owner);
        // A null value means no fixed height is set, and the lore then shows the localized "auto"
        // text.
        Integer hoverY = store.getFixedHoverY(owner);

        // 工作模式
        inv.setItem(10, simpleItem(Material.LEAD,
                Lang.t("gui-spirit-mode-name"),
                List.of(
                        Lang.t("gui-spirit-left-click-toggle"),
                        Lang.f("gui-spirit-current-mode", Map.of("mode", modeDisplay(store.getMode(owner)))),
                        Lang.t("gui-spirit-mode-follow-desc"),
                        Lang.t("gui-spirit-mode-float-desc"),
                        Lang.t("gui-spirit-mode-hold-desc")
                )));

        // 跟随模式目标选择
        inv.setItem(11, simpleItem(Material.PLAYER_HEAD,
                Lang.t("gui-spirit-follow-target-name"),
                List.of(Lang.t("gui-spirit-follow-target-desc1"), Lang.t("gui-spirit-follow-target-desc2"))));

        // 升级
        inv.setItem(12, simpleItem(Material.DIAMOND_SWORD,
                Lang.t("gui-spirit-upgrade-name"),
                List.of(
                        Lang.f("gui-spirit-current-level", Map.of("level", String.valueOf(level))),
                        Lang.f("gui-spirit-next-cost", Map.of("cost", String.format(Locale.US, "%.2f", (level + 1) * plugin.getPluginRegister().getSpiritConfig().getUpgradeCostPerLevel())))
                )));

        // 数量
        inv.setItem(14, simpleItem(Material.NETHER_STAR,
                Lang.t("gui-spirit-amount-name"),
                List.of(
                        Lang.f("gui-spirit-amount-current", Map.of("count", String.valueOf(count))),
                        Lang.f("gui-spirit-amount-limit", Map.of("limit", String.valueOf(allowed))),
                        Lang.t("gui-spirit-amount-note")
                )));

        // 悬停高度
        ItemStack hoverItem = simpleItem(Material.FEATHER,
                Lang.t("gui-spirit-hover-name"),
                List.of(
                        Lang.f("gui-spirit-hover-current", Map.of("value", String.valueOf(hoverY != null ? hoverY : Lang.t("gui-spirit-hover-auto")))),
                        Lang.t("gui-spirit-hover-click-to-set")
                ));
        // Tags the feather with the localized name hover_y; if setting it throws, the item is
        // still placed, without the tag.
        try { var meta = hoverItem.getItemMeta(); if (meta != null) { meta.setLocalizedName("hover_y"); hoverItem.setItemMeta(meta); } } catch (Throwable ignored) {}
        inv.setItem(13, hoverItem);

        // 召唤与收回
        inv.setItem(15, simpleItem(Material.TOTEM_OF_UNDYING,
                Lang.t("gui-spirit-summon-name"),
                List.of(
                    Lang.t("gui-spirit-left-click-summon"),
                    Lang.f("gui-spirit-cooldown", Map.of("sec", String.valueOf(plugin.getPluginRegister().getSpiritConfig().getSummonCooldownSec()))),
                    Lang.f("gui-spirit-cost", Map.of("amount", String.format(Locale.US, "%.2f", plugin.getPluginRegister().getSpiritConfig().getSummonCost())))
                )));
        inv.setItem(16, simpleItem(Material.BARRIER,
                Lang.t("gui-spirit-dismiss-name"),
                List.of(Lang.t("gui-spirit-right-click-dismiss"), Lang.t("gui-spirit-dismiss-note"))));

        // 岛主：召回所有守灵兽（22号位）
        try {
            var db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
            // The bell is added only for the island owner; members never see slot 22, and
            // handleClick checks ownership again in case it is clicked.
            boolean isOwner = db.hasPlayerIsland(player.getUniqueId());
            if (isOwner) {
                inv.setItem(22, simpleItem(Material.BELL,
                        Lang.t("gui-spirit-recall-name"),
                        List.of(
                                Lang.t("gui-spirit-recall-desc"),
                                Lang.f("gui-spirit-cooldown", Map.of("sec", String.valueOf(plugin.getPluginRegister().getSpiritConfig().getRecallCooldownSec())))
                        )));
            }
        } catch (Throwable ignored) {}

        player.openInventory(inv);
    }

    /**
     * Maps each known mode to its localized name; a mode it doesn't know, or a failure in Lang,
     * falls back to String.valueOf, which gives "null" for a null mode.
     */
    private String modeDisplay(SpiritDataStore.Mode mode) {
        try {
            if (mode == SpiritDataStore.Mode.FOLLOW) return Lang.t("spirit-mode-follow");
            if (mode == SpiritDataStore.Mode.FLOAT) return Lang.t("spirit-mode-float");
            if (mode == SpiritDataStore.Mode.HOLD) return Lang.t("spirit-mode-hold");
        } catch (Throwable ignored) {}
        return String.valueOf(mode);
    }

    public void handleClick(Player player, InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof Holder)) return;
        // The click is cancelled before any checks, so no button can be taken out, even when the
        // player has no island.
        e.setCancelled(true);
        UUID owner = resolveOwner(player);
        if (owner == null) { player.sendMessage(Lang.t("no-island")); return; }
        int slot = e.getRawSlot();
        IslandSpiritManager mgr = plugin.getPluginRegister().getOrCreateSpiritManager();

        // Cycles FOLLOW to FLOAT, FLOAT to HOLD, and HOLD to FOLLOW; any other value, including
        // null, also lands on FOLLOW.
        if (slot == 10) {
            // Toggle mode
            SpiritDataStore.Mode mode = store.getMode(owner);
            if (mode == SpiritDataStore.Mode.FOLLOW) {
                store.setMode(owner, SpiritDataStore.Mode.FLOAT);
                player.sendMessage(Lang.t("spirit-mode-float"));
            } else if (mode == SpiritDataStore.Mode.FLOAT) {
                store.setMode(owner, SpiritDataStore.Mode.HOLD);
                player.sendMessage(Lang.t("spirit-mode-hold"));
            } else {
                store.setMode(owner, SpiritDataStore.Mode.FOLLOW);
                // Entering FOLLOW resets the target to the owner, so a target picked earlier
                // doesn't carry over.
                store.setFollowTarget(owner, owner); // 默认跟随岛主自己
                player.sendMessage(Lang.t("spirit-mode-follow-self"));
            }
            // Reopens the menu so the mode lore shows the new value.
            open(player);
        } else if (slot == 11) {
            // 进入跟随目标选择
            new SpiritFollowSelectGUI(plugin).open(player);
        } else if (slot == 13) {
            // 设置固定悬停高度：需要玩家输入
            player.closeInventory();
            player.sendMessage(Lang.t("gui-spirit-hover-input"));
            AsyncPlayerChatEvent.getHandlerList();
            // A new click replaces the prompt still waiting; it goes with the next chat line, or when the player leaves.
            Listener prompt = new Listener() {
                // Chat events arrive off the main thread; the listener takes only this player's
                // next line and cancels it so it isn't broadcast.
                @EventHandler public void onChat(AsyncPlayerChatEvent e2) {
                    if (!e2.getPlayer().getUniqueId().equals(player.getUniqueId())) return;
                    e2.setCancelled(true);
                    // The prompt removes itself before reading the input, so a blank, invalid or
                    // out-of-range answer still ends it and the player must click the feather
                    // again.
                    HandlerList.unregisterAll(this);
                    // The two-argument remove only drops the entry if it still points to this
                    // listener, so a newer prompt registered by a later click stays in the map.
                    hoverPrompts.remove(player.getUniqueId(), this);
                    String msg = e2.getMessage().trim();
                    // Accepts "cancel" in any case, or the Chinese word, to quit without changing
                    // the height.
                    if (msg.equalsIgnoreCase("cancel") || msg.equals("取消")) {
                        player.sendMessage(Lang.t("gui-spirit-hover-cancel"));
                        return;
                    }
                    int y;
                    // Anything that is not a whole number is rejected with a message, and the
                    // height stays as it was.
                    try { y = Integer.parseInt(msg); } catch (Exception ex) { player.sendMessage(Lang.t("invalid-minutes")); return; }
                    final int yVal = y;
                    // World limits, the store update and opening the menu run on the main thread
                    // through runTask, since this handler may run asynchronously.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        World w = player.getWorld();
                        int minY = w.getMinHeight();
                        // The top bound is the world's max height minus 2; for a world from -64 to
                        // 320, heights from -64 to 318 are accepted.
                        int maxY = w.getMaxHeight() - 2;
                        // The range is judged against whatever world the player is in when the
                        // task runs, not the island's world.
                        if (yVal < minY || yVal > maxY) {
                            player.sendMessage(Lang.f("gui-spirit-hover-out-of-range", Map.of("min", String.valueOf(minY), "max", String.valueOf(maxY))));
                            return;
                        }
                        store.setFixedHoverY(owner, yVal);
                        player.sendMessage(Lang.f("gui-spirit-hover-set", Map.of("value", String.valueOf(yVal))));
                        new SpiritGUI(plugin).open(player);
                    });
                }
                // Drops the prompt when its player leaves, so the listener doesn't stay
                // registered.
                @EventHandler public void onQuit(PlayerQuitEvent e2) {
                    if (!e2.getPlayer().getUniqueId().equals(player.getUniqueId())) return;
                    HandlerList.unregisterAll(this);
                    hoverPrompts.remove(player.getUniqueId(), this);
                }
            };
            // put returns any prompt this player still had waiting; it is unregistered, so only
            // the latest prompt answers.
            Listener waiting = hoverPrompts.put(player.getUniqueId(), prompt);
            if (waiting != null) HandlerList.unregisterAll(waiting);
            Bukkit.getPluginManager().registerEvents(prompt, plugin);
        } else if (slot == 12) {
            // 升级
            Economy eco = plugin.getPluginRegister().getEconomy();
            // Unlike summoning, upgrading needs an economy; without one it is refused.
            if (eco == null) { player.sendMessage(Lang.t("no-economy")); return; }
            int next = store.getLevel(owner) + 1;
            // Level 2 with 50 per level makes next 3 and the cost 150.0, the same figure the
            // button's lore showed.
            double cost = next * plugin.getPluginRegister().getSpiritConfig().getUpgradeCostPerLevel();
            if (!eco.has(player, cost)) { player.sendMessage(Lang.f("not-enough-money", Map.of("amount", String.valueOf(cost)))); return; }
            eco.withdrawPlayer(player, cost);
            // The level is stored against the owner, so it applies to the whole island whoever
            // pays.
            store.setLevel(owner, next);
            // 升级后刷新属性
            for (org.bukkit.entity.Wither w : mgr.getSpirits(owner)) {
                mgr.applyStats(owner, w);
            }
            player.sendMessage(Lang.f("spirit-upgraded", Map.of("level", String.valueOf(next))));
            open(player);
        } else if (slot == 15) {
            // 召唤
            // 检查岛屿世界
            var wdm = plugin.getPluginRegister().getWorldDataManager();
            // Summoning requires the owner's island world to exist, not just an island record.
            if (wdm == null || !wdm.hasPlayerWorld(owner)) { player.sendMessage(Lang.t("no-island")); return; }
            // 岛屿等级限制
            try {
                // The island-level gate looks up the owner again through the plugin's database
                // manager; if anything here throws, the gate is skipped and summoning goes on.
                var db = plugin.getDatabaseManager();
                var cfg = plugin.getPluginRegister().getSpiritConfig();
                var ownerUuid = db.hasPlayerIsland(player.getUniqueId()) ? player.getUniqueId() : db.getIslandOwnerUuidForMember(player.getUniqueId());
                var info = ownerUuid != null ? db.getPlayerIsland(ownerUuid) : null;
                int needLv = cfg.getRequireMinIslandLevel();
                // Missing island info counts as level 0, so any positive requirement then blocks
                // the summon.
                int curLv = info != null ? info.getIslandLevel() : 0;
                if (curLv < needLv) {
                    player.sendMessage(Lang.f("spirit-need-island-level", Map.of("level", String.valueOf(needLv))));
                    return;
                }
            } catch (Throwable ignored) {}
            // 槽位检查：当前配额数量（非在线实体）
            int allowed = mgr.getAllowedSlots(owner);
            // Compares the reserved quota, not live entities; with 2 allowed and a count of 2 the
            // summon is refused.
            int reserved = store.getCount(owner);
            if (reserved >= allowed) { player.sendMessage(Lang.f("spirit-slot-limit", Map.of("limit", String.valueOf(allowed)))); return; }
            // 调用冷却与费用
            try {
                var cfg = plugin.getPluginRegister().getSpiritConfig();
                long now = System.currentTimeMillis();
                long last = store.getLastSummonMillis(owner);
                // A negative cooldown is clamped to 0, which turns the check off; multiplying by
                // 1000L keeps the milliseconds in long arithmetic.
                long cdMs = Math.max(0, cfg.getSummonCooldownSec()) * 1000L;
                if (cdMs > 0 && (now - last) < cdMs) {
                    // Remaining seconds are truncated; with a 30 s cooldown and 12.5 s gone, 17500
                    // ms leaves 17.
                    long remain = (cdMs - (now - last)) / 1000;
                    player.sendMessage(Lang.f("spirit-summon-cooldown", Map.of("sec", String.valueOf(remain))));
                    return;
                }
                // 费用
                double cost = Math.max(0, cfg.getSummonCost());
                Economy eco = plugin.getPluginRegister().getEconomy();
                // With no economy or a zero cost, summoning is free.
                if (eco != null && cost > 0) {
                    if (!eco.has(player, cost)) { player.sendMessage(Lang.f("not-enough-money", Map.of("amount", String.valueOf(cost)))); return; }
                    var ok = eco.withdrawPlayer(player, cost);
                    // The transaction result is checked, so a failed withdrawal stops the summon
                    // before the quota or timestamp change.
                    if (!ok.transactionSuccess()) { player.sendMessage(Lang.t("withdraw-failed")); return; }
                }
                // The cooldown clock starts only after the cooldown and payment checks have
                // passed.
                store.setLastSummonMillis(owner, now);
            } catch (Throwable ignored) {}
            // 登记配额
            store.setCount(owner, reserved + 1);
            // 立即确保存在
            mgr.ensurePresence(owner);
            // The quota is raised and ensurePresence is called before this message, so the spirit
            // may appear before the menu refreshes.
            player.sendMessage(Lang.t("spirit-summoned"));
            open(player);
        } else if (slot == 16) {
            // dismiss works from the clicking player; the reserved quota drops only when it
            // reports success.
            if (mgr.dismiss(player)) {
                mgr.decReserved(owner);
                player.sendMessage(Lang.t("spirit-dismissed"));
            } else {
                player.sendMessage(Lang.t("spirit-dismiss-failed"));
            }
            open(player);
        } else if (slot == 22) {
            // 召回所有守灵兽到岛主身边（岛主权限）
            try {
                var db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
                // Ownership is checked again here, since a click on slot 22 isn't limited to the
                // owner's menu.
                boolean isOwner = db.hasPlayerIsland(player.getUniqueId());
                if (!isOwner) { player.sendMessage(Lang.t("spirit-only-owner-call")); return; }
                // 召回冷却
                var cfg = plugin.getPluginRegister().getSpiritConfig();
                long now = System.currentTimeMillis();
                long last = store.getLastRecallMillis(owner);
                // Same cooldown arithmetic as summoning, using the recall cooldown and the
                // separate recall timestamp.
                long cdMs = Math.max(0, cfg.getRecallCooldownSec()) * 1000L;
                if (cdMs > 0 && (now - last) < cdMs) {
                    long remain = (cdMs - (now - last)) / 1000;
                    player.sendMessage(Lang.f("spirit-recall-cooldown", Map.of("sec", String.valueOf(remain))));
                    return;
                }
                // Spirits are made present before gathering them, so a spirit owed by the quota
                // can be recalled too.
                mgr.ensurePresence(owner);
                List<org.bukkit.entity.Wither> list = mgr.getSpirits(owner);
                // If none exist yet, the retry waits 10 ticks; that task sends the count and
                // starts the cooldown even if it still finds zero.
                if (list.isEmpty()) {
                    // 若刚召唤，延迟10 tick再尝试召回
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        List<org.bukkit.entity.Wither> later = mgr.getSpirits(owner);
                        for (org.bukkit.entity.Wither w : later) {
                            // Clearing the target stops a spirit from chasing what it was
                            // attacking; any failure is ignored and it is still teleported.
                            try { w.setTarget(null); } catch (Throwable ignored) {}
                            // Uses the player's location when the delayed task runs, one block
                            // above it.
                            w.teleport(player.getLocation().add(0, 1, 0));
                        }
                        player.sendMessage(Lang.f("spirit-recalled-count", Map.of("count", String.valueOf(later.size()))));
                        store.setLastRecallMillis(owner, System.currentTimeMillis());
                    }, 10L);
                } else {
                    for (org.bukkit.entity.Wither w : list) {
                        try { w.setTarget(null); } catch (Throwable ignored) {}
                        // 简单召回：直接传送到玩家位置上方
                        w.teleport(player.getLocation().add(0, 1, 0));
                    }
                    player.sendMessage(Lang.f("spirit-recalled-count", Map.of("count", String.valueOf(list.size()))));
                    // The recall cooldown starts after the spirits have been moved.
                    store.setLastRecallMillis(owner, System.currentTimeMillis());
                }
            } catch (Throwable ignored) {}
            // Reached after a recall or a swallowed error; the early returns above leave the menu
            // as it was, without a refresh.
            open(player);
        }
    }

    /**
     * Returns the player's UUID if they own an island, otherwise their island's owner, and null if
     * there is none or the lookup throws.
     */
    private UUID resolveOwner(Player player) {
        try {
            DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
            if (db.hasPlayerIsland(player.getUniqueId())) return player.getUniqueId();
            return db.getIslandOwnerUuidForMember(player.getUniqueId());
        } catch (Throwable t) { return null; }
    }

    /**
     * Builds a named item with a mutable copy of the lore; an item without meta comes back plain.
     */
    private ItemStack simpleItem(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        org.bukkit.inventory.meta.ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(new ArrayList<>(lore));
            it.setItemMeta(meta);
        }
        return it;
    }
}
