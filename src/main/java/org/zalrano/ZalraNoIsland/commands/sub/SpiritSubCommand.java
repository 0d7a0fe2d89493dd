/*
 * Handles the spirit subcommand, which manages the Wither spirits kept for a player's island.
 * summon checks island membership, island level, free slots, cooldown and cost in that order, then
 * reserves a slot and asks the spirit manager to spawn. dismiss frees a slot when a removal
 * succeeds, call teleports the owner's spirits to them, and gui opens the menu. All actions share
 * one IslandSpiritManager fetched at construction, whose store holds the per-player summon and
 * recall timestamps.
 */
package org.zalrano.ZalraNoIsland.commands.sub;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.framework.SubCommand;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.gui.SpiritGUI;
import org.zalrano.ZalraNoIsland.spirit.IslandSpiritManager;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

public class SpiritSubCommand implements SubCommand {
    private final ZalraNoIsland plugin;
    /**
     * Fetched once in the constructor, so the plugin register must be able to create the spirit
     * manager before this command is built.
     */
    private final IslandSpiritManager spiritManager;

    public SpiritSubCommand(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.spiritManager = plugin.getPluginRegister().getOrCreateSpiritManager();
    }

    @Override public String getName() { return "spirit"; }
    @Override public List<String> getAliases() { return Arrays.asList("guardian", "ling"); }
    @Override public String getPermission() { return "guyueisland.spirit.use"; }
    @Override public String getDescription() { return Lang.t("spirit-cmd-desc"); }

    @Override
    public boolean execute(Player player, String[] args) {
        // The feature switch is read on every call, so turning spirits off in settings blocks
        // every action, including dismiss.
        if (!plugin.getPluginRegister().getSettingsConfig().isSpiritEnabled()) {
            player.sendMessage(Lang.t("feature-disabled"));
            return true;
        }
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        if (wdm == null || !wdm.hasPlayerWorld(player.getUniqueId())) {
            player.sendMessage(Lang.t("no-island"));
            return true;
        }
        if (args.length == 0) {
            player.sendMessage(Lang.t("spirit-usage"));
            return true;
        }
        String op = args[0].toLowerCase();
        switch (op) {
            case "summon" -> {
                var db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
                boolean islandOwner = db.hasPlayerIsland(player.getUniqueId());
                // A player passes if they own an island or are listed as a member under some
                // owner.
                boolean islandMember = db.getIslandOwnerUuidForMember(player.getUniqueId()) != null;
                if (!islandOwner && !islandMember) { player.sendMessage(Lang.t("no-island")); return true; }
                // Both the slot limit and the reserved count are keyed by the caller's UUID, not
                // by the island owner's.
                int allowed = spiritManager.getAllowedSlots(player.getUniqueId());
                // 岛屿等级门槛校验
                try {
                    var cfg = plugin.getPluginRegister().getSpiritConfig();
                    UUID ownerUuid = db.hasPlayerIsland(player.getUniqueId()) ? player.getUniqueId() : db.getIslandOwnerUuidForMember(player.getUniqueId());
                    var island = (ownerUuid != null) ? db.getPlayerIsland(ownerUuid) : null;
                    int needLv = cfg.getRequireMinIslandLevel();
                    // With no island record the level counts as 0, so any positive requirement
                    // blocks the summon.
                    int curLv = island != null ? island.getIslandLevel() : 0;
                    if (curLv < needLv) {
                        player.sendMessage(Lang.f("spirit-need-island-level", Map.of("level", String.valueOf(needLv))));
                        return true;
                    }
                } catch (Throwable ignored) {}
                int reserved = spiritManager.getReservedCount(player.getUniqueId());
                // The limit is compared with the reserved count, so with 2 slots allowed and 2
                // reserved the summon is refused.
                if (reserved >= allowed) {
                    player.sendMessage(Lang.f("spirit-slot-limit", Map.of("limit", String.valueOf(allowed))));
                    return true;
                }
                // 召唤前检查CD与费用
                try {
                    var cfg = plugin.getPluginRegister().getSpiritConfig();
                    var store = spiritManager.getStore();
                    long now = System.currentTimeMillis();
                    long last = store.getLastSummonMillis(player.getUniqueId());
                    // Negative config values clamp to 0, which turns the cooldown off. With 60 s
                    // configured and the last summon 45.5 s ago, remain is (60000 - 45500) / 1000
                    // = 14, because integer division drops the fraction.
                    long cdMs = Math.max(0, cfg.getSummonCooldownSec()) * 1000L;
                    if (cdMs > 0 && now - last < cdMs) {
                        long remain = (cdMs - (now - last)) / 1000L;
                        player.sendMessage(Lang.f("spirit-summon-cooldown", Map.of("sec", String.valueOf(remain))));
                        return true;
                    }
                    double cost = Math.max(0, cfg.getSummonCost());
                    var eco = plugin.getPluginRegister().getEconomy();
                    // Money is taken only when an economy hook exists and the cost is above 0; the
                    // balance check comes first, and a withdrawal that fails also refuses the
                    // summon.
                    if (eco != null && cost > 0) {
                        if (!eco.has(player, cost)) {
                            player.sendMessage(Lang.f("not-enough-money", Map.of("amount", String.valueOf(cost))));
                            return true;
                        }
                        if (!eco.withdrawPlayer(player, cost).transactionSuccess()) {
                            player.sendMessage(Lang.t("withdraw-failed"));
                            return true;
                        }
                    }
                    // The timestamp is stored only after every check and the payment have passed,
                    // so a refused summon does not start the cooldown.
                    store.setLastSummonMillis(player.getUniqueId(), now);
                } catch (Throwable ignored) {}
                // The reservation comes first and ensurePresence second, so the spawn request runs
                // after the reserved count has been raised.
                spiritManager.incReserved(player.getUniqueId());
                // 立即在线生成一次存在
                spiritManager.ensurePresence(player.getUniqueId());
                player.sendMessage(Lang.t("spirit-summoned"));
                return true;
            }
            case "dismiss" -> {
                boolean removed = spiritManager.dismiss(player);
                if (removed) {
                    // The reserved count falls only when dismiss reports a removal, so a failed
                    // dismiss keeps the slot.
                    spiritManager.decReserved(player.getUniqueId());
                }
                player.sendMessage(Lang.t(removed ? "spirit-dismissed" : "spirit-dismiss-failed"));
                // 尝试补到仍可存在的数量
                spiritManager.ensurePresence(player.getUniqueId());
                return true;
            }
            case "call" -> {
                // 仅岛主可用
                var db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
                // Members under another owner fail this check, because only holding an island
                // record counts here.
                boolean isOwner = db.hasPlayerIsland(player.getUniqueId());
                if (!isOwner) { player.sendMessage(Lang.t("spirit-only-owner-call")); return true; }
                // CD 校验
                var cfg = plugin.getPluginRegister().getSpiritConfig();
                var store = spiritManager.getStore();
                long now = System.currentTimeMillis();
                long last = store.getLastRecallMillis(player.getUniqueId());
                // Uses the same clamping and remaining-seconds arithmetic as the summon cooldown,
                // but keyed on the recall timestamp.
                long cdMs = Math.max(0, cfg.getRecallCooldownSec()) * 1000L;
                if (cdMs > 0 && now - last < cdMs) {
                    long remain = (cdMs - (now - last)) / 1000L;
                    player.sendMessage(Lang.f("spirit-recall-cooldown", Map.of("sec", String.valueOf(remain))));
                    return true;
                }
                // 先补齐并尝试现有，如为空则延迟后再传送
                UUID owner = player.getUniqueId();
                // ensurePresence runs before the list is read, so spirits it spawns can be
                // recalled in the same call.
                spiritManager.ensurePresence(owner);
                var list = spiritManager.getSpirits(owner);
                if (list.isEmpty()) {
                    // 延迟数 tick 再传送
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        var later = spiritManager.getSpirits(owner);
                        // Targets are cleared before teleporting, and each spirit lands one block
                        // above where the player stands when the delayed task runs.
                        for (Wither w : later) {
                            try { w.setTarget(null); } catch (Throwable ignored) {}
                            w.teleport(player.getLocation().add(0, 1, 0));
                        }
                        player.sendMessage(Lang.f("spirit-recalled-count", Map.of("count", String.valueOf(later.size()))));
                        store.setLastRecallMillis(owner, System.currentTimeMillis());
                    }, 10L);
                } else {
                    // Same handling as the delayed path: clear each target, then teleport the
                    // spirit one block above the player's current position.
                    for (Wither w : list) {
                        try { w.setTarget(null); } catch (Throwable ignored) {}
                        w.teleport(player.getLocation().add(0, 1, 0));
                    }
                    player.sendMessage(Lang.f("spirit-recalled-count", Map.of("count", String.valueOf(list.size()))));
                    store.setLastRecallMillis(owner, System.currentTimeMillis());
                }
                return true;
            }
            case "gui" -> {
                try { new SpiritGUI(plugin).open(player); }
                catch (Throwable t) { player.sendMessage(Lang.t("feature-disabled")); }
                return true;
            }
            // Any unrecognised action shows the usage line and still returns true.
            default -> { player.sendMessage(Lang.t("spirit-usage")); return true; }
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) return Arrays.asList("summon", "dismiss", "call");
        return Collections.emptyList();
    }
}
