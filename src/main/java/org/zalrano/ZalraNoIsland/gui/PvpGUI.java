/*
 * Builds a three-row PVP menu that shows the two match modes, the bet terms, an exit button and
 * the viewer's stats. It also runs an in-memory matchmaking queue, held in a static map shared by
 * every instance. open creates the inventory with a Holder, and fill draws the items, so each
 * mode's lore shows whether the viewer is already queued. queueJoin pairs a joining player with an
 * online player found waiting in the same mode, takes the bet from both through Vault, and asks
 * PvpManager for a free arena to start the match; if no opponent is found, the player is queued.
 * leaveQueue removes the player and reports whether they were queued.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.PvpConfig;
import org.zalrano.ZalraNoIsland.pvp.PvpManager;
import org.zalrano.ZalraNoIsland.pvp.PvpStatsManager;

/**
 * PVP matchmaking GUI.
 * Provides 排位 (own gear) and 匹配 (generated kit) entries and optional bet display.
 */
public class PvpGUI {
    private final ZalraNoIsland plugin;

    /**
     * Marks an inventory as this menu; the holder keeps a reference to the inventory it owns, set
     * right after creation.
     */
    public static class Holder implements org.bukkit.inventory.InventoryHolder {
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inv) { this.inventory = inv; }
    }

    /**
     * Maps player UUID to the chosen mode key ("gen" for the generated kit, anything else is
     * treated as own gear). Being static, it is shared by every PvpGUI and lives only in memory,
     * so it is empty again after a restart.
     */
    private static final java.util.Map<java.util.UUID, String> waiting = new java.util.HashMap<>();

    public PvpGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        Holder holder = new Holder();
        // 27 slots, three rows of nine; every fixed slot fill uses (4, 11, 15, 22, 26) lies inside
        // this range.
        Inventory inv = Bukkit.createInventory(holder, 27, Lang.t("gui-pvp-title"));
        // The holder gets its inventory before the menu is drawn and opened, so getInventory
        // returns this menu while it is shown.
        holder.setInventory(inv);
        fill(inv, player);
        player.openInventory(inv);
    }

    private void fill(Inventory inv, Player viewer) {
        // The outer catch swallows any failure, so a partly filled menu still opens instead of
        // open failing.
        try {
            PvpConfig cfg = plugin.getPluginRegister().getPvpConfig();
            GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

            // Computed once so both mode buttons show the same queued or join hint; a null viewer
            // counts as not waiting.
            boolean waitingMe = isWaiting(viewer != null ? viewer.getUniqueId() : null);
                // Own gear (排位)
                if (cfg.modeOwnGearEnabled()) {
                    // Own-gear button in slot 11; the lore is description, optional bet line, then
                    // the queue hint.
                    ItemStack own = new ItemStack(Material.DIAMOND_SWORD);
                    var m = own.getItemMeta();
                    if (m != null) {
                        m.setDisplayName(cfg.modeOwnGearDisplay());
                        List<String> lore = new ArrayList<>();
                        lore.add(Lang.t("gui-pvp-own-gear-desc"));
                        // 显示下注说明
                        try {
                            // Bet lore is a min–max range when random bets are on, otherwise the
                            // fixed amount, each with two decimals in US format (12.5 shows as
                            // 12.50). A config failure here drops only the bet line.
                            if (plugin.getPluginRegister().getPvpConfig().isBetEnabled()) {
                                boolean rnd = plugin.getPluginRegister().getPvpConfig().isBetRandomEnabled();
                                if (rnd) {
                                    double min = plugin.getPluginRegister().getPvpConfig().getBetMinAmount();
                                    double max = plugin.getPluginRegister().getPvpConfig().getBetMaxAmount();
                                    lore.add(Lang.f("gui-pvp-bet-range", Lang.map("min", String.format(java.util.Locale.US, "%.2f", min), "max", String.format(java.util.Locale.US, "%.2f", max))));
                                } else {
                                    double amt = plugin.getPluginRegister().getPvpConfig().getBetAmount();
                                    lore.add(Lang.f("gui-pvp-bet-amount", Lang.map("amount", String.format(java.util.Locale.US, "%.2f", amt))));
                                }
                            }
                        } catch (Throwable ignored) {}
                        // The last lore line switches between the already-queued notice and the
                        // click-to-join hint.
                        lore.add(waitingMe ? Lang.t("gui-pvp-already-queued") : Lang.t("gui-pvp-left-click-join"));
                        m.setLore(lore);
                        own.setItemMeta(m);
                    }
                    // Placed even when the meta was null, in which case it is a plain sword.
                    inv.setItem(11, own);
                }

                // Generated kit (匹配)
                if (cfg.modeGeneratedEnabled()) {
                    // Generated-kit button in slot 15, built the same way as the own-gear button.
                    ItemStack gen = new ItemStack(Material.IRON_CHESTPLATE);
                    var m = gen.getItemMeta();
                    if (m != null) {
                        m.setDisplayName(cfg.modeGeneratedDisplay());
                        List<String> lore = new ArrayList<>();
                        lore.add(Lang.t("gui-pvp-generated-gear-desc"));
                        try {
                            if (plugin.getPluginRegister().getPvpConfig().isBetEnabled()) {
                                boolean rnd = plugin.getPluginRegister().getPvpConfig().isBetRandomEnabled();
                                if (rnd) {
                                    double min = plugin.getPluginRegister().getPvpConfig().getBetMinAmount();
                                    double max = plugin.getPluginRegister().getPvpConfig().getBetMaxAmount();
                                    lore.add(Lang.f("gui-pvp-bet-range", Lang.map("min", String.format(java.util.Locale.US, "%.2f", min), "max", String.format(java.util.Locale.US, "%.2f", max))));
                                } else {
                                    double amt = plugin.getPluginRegister().getPvpConfig().getBetAmount();
                                    lore.add(Lang.f("gui-pvp-bet-amount", Lang.map("amount", String.format(java.util.Locale.US, "%.2f", amt))));
                                }
                            }
                        } catch (Throwable ignored) {}
                        lore.add(waitingMe ? Lang.t("gui-pvp-already-queued") : Lang.t("gui-pvp-left-click-join"));
                        m.setLore(lore);
                        gen.setItemMeta(m);
                    }
                    inv.setItem(15, gen);
                }

                // Bet indicator (if enabled)
                try {
                    // Gold ingot in top-middle slot 4 summarises the bet using the config values
                    // as written; queueJoin clamps them before charging.
                    if (plugin.getPluginRegister().getPvpConfig().isBetEnabled()) {
                        double amt = plugin.getPluginRegister().getPvpConfig().getBetAmount();
                        ItemStack bet = new ItemStack(Material.GOLD_INGOT);
                        var bm = bet.getItemMeta();
                        boolean rnd = plugin.getPluginRegister().getPvpConfig().isBetRandomEnabled();
                        double min = plugin.getPluginRegister().getPvpConfig().getBetMinAmount();
                        double max = plugin.getPluginRegister().getPvpConfig().getBetMaxAmount();
                        if (bm != null) {
                            bm.setDisplayName(Lang.t("gui-pvp-bet-title"));
                            if (rnd) {
                                bm.setLore(List.of(
                                        Lang.f("gui-pvp-bet-range", Lang.map("min", String.format(java.util.Locale.US, "%.2f", min), "max", String.format(java.util.Locale.US, "%.2f", max))),
                                        Lang.t("gui-pvp-bet-random-note"),
                                        Lang.t("gui-pvp-bet-winner-takes-all")
                                ));
                            } else {
                                bm.setLore(List.of(
                                        Lang.f("gui-pvp-each-pay", Lang.map("amount", String.format(java.util.Locale.US, "%.2f", amt))),
                                        Lang.t("gui-pvp-bet-winner-takes-all")
                                ));
                            }
                            bet.setItemMeta(bm);
                        }
                        inv.setItem(4, bet);
                    }
                } catch (Throwable ignored) {}

                // Exit BARRIER
                ItemStack exit = new ItemStack(Material.BARRIER);
                var em = exit.getItemMeta();
                if (em != null) {
                    em.setDisplayName(Lang.t("gui-pvp-exit-title"));
                    em.setLore(List.of(
                        Lang.t("gui-pvp-exit-in-match-note"),
                        Lang.t("gui-pvp-exit-left-click")
                    ));
                    exit.setItemMeta(em);
                }
                // Exit button in bottom-middle slot 22; its lore carries the in-match note and the
                // left-click hint.
                inv.setItem(22, exit);

                // Stats corner block (simple)
                try {
                    // A new stats manager is created on each render; with no viewer the getters
                    // receive a null UUID.
                    PvpStatsManager stats = new PvpStatsManager(plugin);
                    java.util.UUID uid = viewer != null ? viewer.getUniqueId() : null;
                    int wins = stats.getWins(uid);
                    int losses = stats.getLosses(uid);
                    int kills = stats.getKills(uid);
                    int deaths = stats.getDeaths(uid);
                    // With zero deaths K/D equals the kill count; otherwise it is kills divided by
                    // deaths, so 7 kills and 2 deaths give 3.50. Math.max keeps the divisor at
                    // least 1 and forces floating-point division.
                    double kd = deaths == 0 ? kills : (kills / Math.max(1.0, deaths));
                    ItemStack info = new ItemStack(Material.PLAYER_HEAD);
                    var im = info.getItemMeta();
                    if (im != null) {
                        im.setDisplayName(Lang.t("gui-pvp-stats-title"));
                        String fWins = Lang.f("gui-pvp-stats-wins", Lang.map("wins", String.valueOf(wins)));
                        String fLosses = Lang.f("gui-pvp-stats-losses", Lang.map("losses", String.valueOf(losses)));
                        String fKills = Lang.f("gui-pvp-stats-kills", Lang.map("kills", String.valueOf(kills)));
                        String fDeaths = Lang.f("gui-pvp-stats-deaths", Lang.map("deaths", String.valueOf(deaths)));
                        String fKd = Lang.f("gui-pvp-stats-kd", Lang.map("kd", String.format(java.util.Locale.US, "%.2f", kd)));
                        im.setLore(List.of(fWins, fLosses, fKills, fDeaths, fKd));
                        info.setItemMeta(im);
                    }
                    // Bottom-right slot 26; any failure while building stats leaves that slot as
                    // background.
                    inv.setItem(26, info);
                } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        }

    // ====== Waiting queue logic (in-memory) ======
    public static boolean isWaiting(java.util.UUID uid) {
        // A null UUID never counts as queued, which keeps fill working without a viewer.
        if (uid == null) return false;
        return waiting.containsKey(uid);
    }

    public static void leaveQueue(Player player) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        // remove returns the stored mode, so a non-null result means the player was in the queue.
        if (waiting.remove(id) != null) {
            player.sendMessage(Lang.t("pvp-left-queue"));
        } else {
            player.sendMessage(Lang.t("pvp-not-in-queue"));
        }
    }

    /**
     * Scans the queue for another player in the same mode. A repeat join, or a join with a new
     * mode, by someone already waiting just overwrites their own entry at the end. Every path that
     * changes the map inside the loop returns right after, so iteration never continues over a
     * modified map.
     */
    public static void queueJoin(Player player, String mode) {
        // 查找同一模式的等待玩家
        for (java.util.Map.Entry<java.util.UUID, String> e : waiting.entrySet()) {
            // The joining player's own entry is skipped, and a waiting player who is offline is
            // passed over but stays in the map.
            if (e.getValue().equals(mode) && !e.getKey().equals(player.getUniqueId())) {
                Player other = Bukkit.getPlayer(e.getKey());
                if (other != null && other.isOnline()) {
                    // 匹配成功，移除并开赛
                    waiting.remove(e.getKey());
                    // This method is static, so the plugin instance is looked up from Bukkit
                    // instead of a field.
                    ZalraNoIsland plugin = org.bukkit.plugin.java.JavaPlugin.getPlugin(ZalraNoIsland.class);
                    PvpManager mgr = plugin.getPluginRegister().getPvpManager();
                    PvpManager.Instance ins = mgr.pickAvailableInstance();
                    if (ins != null) {
                        // Only the exact key "gen" selects the generated kit; every other mode
                        // fights in own gear.
                        ins.useGeneratedKit = mode.equals("gen");
                        // Bet handling: if enabled, withdraw bet from both players then set instance.betAmount
                        try {
                            PvpConfig pvpCfg = plugin.getPluginRegister().getPvpConfig();
                            Economy eco = plugin.getPluginRegister().getEconomy();
                            // With bets off or no economy registered, the match starts without
                            // touching balances or betAmount.
                            if (pvpCfg.isBetEnabled() && eco != null) {
                                double amt;
                                if (pvpCfg.isBetRandomEnabled()) {
                                    double min = Math.max(0.0, pvpCfg.getBetMinAmount());
                                    double max = Math.max(min, pvpCfg.getBetMaxAmount());
                                    // Uniform draw in [min, max): min 10, max 50 and a random
                                    // value of 0.25 give 20.00. Negative config values are raised
                                    // to 0, and a max below min collapses to min.
                                    amt = min + java.util.concurrent.ThreadLocalRandom.current().nextDouble() * (max - min);
                                } else {
                                    amt = Math.max(0.0, pvpCfg.getBetAmount());
                                }
                                // A zero amount skips every economy call.
                                if (amt > 0) {
                                    // Both balances are checked before anything is withdrawn. The
                                    // joining player is not queued, and the opponent, already
                                    // removed, is put back only if they can afford the bet.
                                    if (!eco.has(player, amt) || !eco.has(other, amt)) {
                                        String needMsg = Lang.f("pvp-bet-insufficient-both", Lang.map("amount", String.format(Locale.US, "%.2f", amt)));
                                        player.sendMessage(needMsg);
                                        other.sendMessage(needMsg);
                                        // An opponent who can pay keeps their place in the queue.
                                        if (eco.has(other, amt)) waiting.put(e.getKey(), mode);
                                        return;
                                    }
                                    EconomyResponse r1 = eco.withdrawPlayer(player, amt);
                                    EconomyResponse r2 = eco.withdrawPlayer(other, amt);
                                    // If either withdrawal fails, the one that succeeded is
                                    // refunded and neither player is queued again.
                                    if (!r1.transactionSuccess() || !r2.transactionSuccess()) {
                                        String failMsg = Lang.t("pvp-bet-withdraw-failed");
                                        player.sendMessage(failMsg);
                                        other.sendMessage(failMsg);
                                        // best-effort refund if one succeeded
                                        if (r1.transactionSuccess()) eco.depositPlayer(player, amt);
                                        if (r2.transactionSuccess()) eco.depositPlayer(other, amt);
                                        return;
                                    }
                                    // The charged amount is stored on the arena instance before
                                    // startMatch, only after both withdrawals succeeded.
                                    ins.betAmount = amt;
                                    String deducted = Lang.f("pvp-bet-deducted", Lang.map("amount", String.format(Locale.US, "%.2f", amt)));
                                    player.sendMessage(deducted);
                                    other.sendMessage(deducted);
                                }
                            }
                        } catch (Throwable ignored) {}

                        // Also reached when the bet block throws, because its catch is empty, so
                        // the match then starts with whatever bet was set up to that point.
                        mgr.startMatch(ins, player, other);
                        String modeName = Lang.t(mode.equals("gen") ? "pvp-mode-generated" : "pvp-mode-own");
                        Bukkit.broadcastMessage(Lang.f("pvp-broadcast-start", Lang.map("p1", player.getName(), "p2", other.getName(), "mode", modeName)));
                        String ok = Lang.t("pvp-match-success");
                        player.sendMessage(ok);
                        other.sendMessage(ok);
                    } else {
                        // No free arena: the opponent goes back into the queue with the same mode,
                        // while the joining player is not queued.
                        String noArena = Lang.t("pvp-no-arena");
                        player.sendMessage(noArena);
                        other.sendMessage(noArena);
                        waiting.put(e.getKey(), mode);
                    }
                    return;
                }
            }
        }
        // 未找到对手，加入等待
        waiting.put(player.getUniqueId(), mode);
        // Reached only when no online opponent waits in that mode; the join is announced to the
        // whole server.
        String modeName = Lang.t(mode.equals("gen") ? "pvp-mode-generated" : "pvp-mode-own");
        Bukkit.broadcastMessage(Lang.f("pvp-broadcast-queue-join", Lang.map("player", player.getName(), "mode", modeName)));
        player.sendMessage(Lang.t("pvp-queued-waiting"));
    }

    /**
     * Replaces the player's whole inventory with the configured kit. Armour names go through
     * Material.valueOf and must match an enum name exactly; a bad name skips only that slot. Item
     * entries use "MATERIAL:amount", so "ARROW:16" gives 16 arrows and "ARROW" or "ARROW:0" gives
     * 1, while unknown materials are skipped. A non-numeric amount throws into the outer catch,
     * which ends the loop and skips updateInventory.
     */
    private static void giveGeneratedKit(ZalraNoIsland plugin, Player p) {
        try {
            PvpConfig cfg = plugin.getPluginRegister().getPvpConfig();
            p.getInventory().clear();
            try { p.getInventory().setHelmet(new ItemStack(Material.valueOf(cfg.generatedKitHelmet()))); } catch (Throwable ignored) {}
            try { p.getInventory().setChestplate(new ItemStack(Material.valueOf(cfg.generatedKitChest()))); } catch (Throwable ignored) {}
            try { p.getInventory().setLeggings(new ItemStack(Material.valueOf(cfg.generatedKitLegs()))); } catch (Throwable ignored) {}
            try { p.getInventory().setBoots(new ItemStack(Material.valueOf(cfg.generatedKitBoots()))); } catch (Throwable ignored) {}
            for (String def : cfg.generatedKitItems()) {
                if (def == null || def.isEmpty()) continue;
                String[] sp = def.split(":");
                String mat = sp[0];
                int amt = sp.length > 1 ? Math.max(1, Integer.parseInt(sp[1])) : 1;
                Material m = Material.matchMaterial(mat);
                if (m != null) p.getInventory().addItem(new ItemStack(m, amt));
            }
            // Sends the rebuilt inventory to the client after all changes are made.
            p.updateInventory();
        } catch (Throwable ignored) {}
    }
}
