/*
 * Shows, without changing anything, an island's level, its experience progress and the configured
 * experience sources. The opener is mapped to an island owner: themselves if they own an island,
 * otherwise the owner of the island they belong to. If no owner or no island data is found, a
 * message is sent and no inventory opens. IslandLevelManager supplies the max level, the next
 * threshold, the remaining experience, the percentage and all source chances and amounts. Items go
 * in slots 10 (level), 12 (sources and tips), 13 (experience range) and 16 (back). The other slots
 * are left empty, because no background is filled.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;
import org.zalrano.ZalraNoIsland.island.IslandLevelManager;

/**
 * 岛屿等级 GUI
 *
 * 设计简介：
 *  - 展示当前岛屿的 等级(level) 与 经验(exp)；
 *  - 通过 27 格的小尺寸界面，将“当前等级”“经验明细”“提示信息”分区展示；
 *  - 说明部分使用 i18n Lang 进行翻译，支持占位符；
 *  - 该界面不直接修改数据，只承担 展示与信息聚合 职责。
 */
public class IslandLevelGUI {
    private final ZalraNoIsland plugin;

    public IslandLevelGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    /**
     * 打开岛屿等级 GUI
     *
     * 逻辑步骤：
     *  1) 解析岛主（如果玩家是成员，回溯到岛主）；
     *  2) 读取岛屿等级与经验；
     *  3) 创建 27 格只读界面（居中展示关键信息）；
     *  4) 组合经验区间、下一等级门槛与占比等辅助信息；
     *  5) 展示界面给玩家。
     */
    public void open(Player player) {
        DatabaseManager db = plugin.getDatabaseManager();
        UUID playerId = player.getUniqueId();
        // An owner is checked first, so a player who owns an island is never resolved through a
        // membership lookup.
        UUID ownerUuid = db.hasPlayerIsland(playerId) ? playerId : db.getIslandOwnerUuidForMember(playerId);
        if (ownerUuid == null) {
            player.sendMessage(Lang.t("not-in-any-island"));
            return;
        }

        PlayerIslandData islandData = db.getPlayerIsland(ownerUuid);
        // An owner UUID can resolve while the island row is missing, and that case gets its own
        // message.
        if (islandData == null) {
            player.sendMessage(Lang.t("get-data-failed"));
            return;
        }

        // 2) 构建界面
        Holder holder = new Holder(ownerUuid);
        // Unlike the invite and effects screens, this inventory gets no background fill, so unused
        // slots stay empty.
        Inventory inv = Bukkit.createInventory(holder, 27, Lang.t("gui-level-title"));
        holder.setInventory(inv);

        // 3) 展示等级物品（经验瓶）
        ItemStack levelItem = new ItemStack(Material.EXPERIENCE_BOTTLE);
        ItemMeta levelMeta = levelItem.getItemMeta();
        int currentLevel = islandData.getIslandLevel();
        long currentExp = islandData.getIslandExp();

        IslandLevelManager levelManager = plugin.getIslandLevelManager();
        int maxLevel = levelManager.getMaxLevel();
        // A null threshold means there is no next level. Both the level item and the experience
        // item switch to the max-level lines in that case.
        Long nextThreshold = levelManager.getNextLevelThreshold(currentLevel);
        // Remaining and percent are always computed, but they are displayed only when
        // nextThreshold is not null.
        long remaining = levelManager.getRemainingToNext(currentLevel, currentExp);
        int percent = levelManager.getProgressPercent(currentLevel, currentExp);
        
        // 等级显示在物品名称中
        levelMeta.setDisplayName(Lang.f("gui-level-current-level-name", Map.of("level", String.valueOf(currentLevel))));
        List<String> levelLore = new ArrayList<>();
        levelLore.add(Lang.f("gui-level-lore-level", Map.of("level", String.valueOf(currentLevel))));
        levelLore.add(Lang.f("gui-level-lore-exp", Map.of("exp", String.valueOf(currentExp))));
        // For example, at level 3 with a next threshold of 500, the lore shows the level, the
        // current experience, 500, the remaining experience and the percentage.
        if (nextThreshold != null) {
            levelLore.add(Lang.f("gui-level-lore-next", Map.of("next", String.valueOf(nextThreshold))));
            levelLore.add(Lang.f("gui-level-lore-remain", Map.of("remain", String.valueOf(remaining))));
            levelLore.add(Lang.f("gui-level-lore-progress", Map.of("percent", String.valueOf(percent))));
        } else {
            levelLore.add(Lang.t("gui-level-lore-max"));
        }
        levelMeta.setLore(levelLore);
        levelItem.setItemMeta(levelMeta);
        inv.setItem(10, levelItem);

        // 4) 中部经验明细（金锭）
        ItemStack expItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta expMeta = expItem.getItemMeta();
        expMeta.setDisplayName(Lang.t("gui-level-exp-title"));
        List<String> expLore = new ArrayList<>();
        // The range base is the exp needed for the stored level; null falls back to 0.
        Long curBase = levelManager.getExpForLevel(currentLevel);
        if (curBase == null) curBase = 0L;
        // Shows the range base..next with the current experience. At max level it shows only the
        // raw experience plus the max line.
        if (nextThreshold != null) {
            // 提供区间占位：cur、base、next
            expLore.add(Lang.f("gui-level-lore-exp-range",
                    Map.of("cur", String.valueOf(currentExp),
                           "base", String.valueOf(curBase),
                           "next", String.valueOf(nextThreshold))));
            expLore.add(Lang.f("gui-level-lore-remain", Map.of("remain", String.valueOf(remaining))));
            expLore.add(Lang.f("gui-level-lore-progress", Map.of("percent", String.valueOf(percent))));
        } else {
            expLore.add(Lang.f("gui-level-lore-exp", Map.of("exp", String.valueOf(currentExp))));
            expLore.add(Lang.t("gui-level-lore-max"));
        }
        expMeta.setLore(expLore);
        expItem.setItemMeta(expMeta);
        inv.setItem(13, expItem);

        // 5) 信息说明
        ItemStack infoItem = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = infoItem.getItemMeta();
        infoMeta.setDisplayName(Lang.t("gui-level-info-title"));
        List<String> infoLore = new ArrayList<>();
        // 动态展示经验来源数值
        IslandLevelManager lm = plugin.getIslandLevelManager();

        // 来源：整体来源
        infoLore.add(Lang.t("gui-level-tip-exp-sources"));
        // Each chance is stored as a fraction and shown as a rounded whole percent. For example,
        // 0.125 becomes 12.5, then 13 after Math.round, whose long result is cast to int.
        infoLore.add(Lang.f("gui-level-source-global",
                Map.of("chance", String.valueOf((int)Math.round(lm.getGlobalBreakChance()*100)))));
        // 钓鱼
        infoLore.add(Lang.f("gui-level-source-fishing",
                Map.of("chance", String.valueOf((int)Math.round(lm.getFishingChance()*100)),
                        "treasure", String.valueOf(lm.getFishingTreasureExp()),
                        "fish", String.valueOf(lm.getFishingFishExp()),
                        "junk", String.valueOf(lm.getFishingJunkExp()))));
        // 繁殖
        infoLore.add(Lang.f("gui-level-source-breed",
                Map.of("chance", String.valueOf((int)Math.round(lm.getBreedChance()*100)),
                        "common", String.valueOf(lm.getBreedCommonExp()),
                        "mount", String.valueOf(lm.getBreedMountExp()),
                        "pet", String.valueOf(lm.getBreedPetExp()))));
        // 合成
        infoLore.add(Lang.f("gui-level-source-craft",
                Map.of("chance", String.valueOf((int)Math.round(lm.getCraftChance()*100)),
                        "key", String.valueOf(lm.getCraftRedstoneKeyExp()),
                        "diamond", String.valueOf(lm.getCraftDiamondToolsExp()),
                        "def", String.valueOf(lm.getCraftDefaultExp()))));
        // 附魔
        infoLore.add(Lang.f("gui-level-source-enchant",
                Map.of("chance", String.valueOf((int)Math.round(lm.getEnchantChance()*100)),
                        "min", String.valueOf(lm.getEnchantMinExp()),
                        "max", String.valueOf(lm.getEnchantMaxExp()))));
        // 酿造
        infoLore.add(Lang.f("gui-level-source-brew",
                Map.of("chance", String.valueOf((int)Math.round(lm.getBrewChance()*100)),
                        "exp", String.valueOf(lm.getBrewExp()))));
        // 放置（一次）
        infoLore.add(Lang.f("gui-level-source-place-once",
                Map.of("chance", String.valueOf((int)Math.round(lm.getPlaceOnceChance()*100)),
                        "exp", String.valueOf(lm.getPlaceOnceExp()))));
        // 击杀（通用）
        infoLore.add(Lang.f("gui-level-source-kill",
                Map.of("chance", String.valueOf((int)Math.round(lm.getKillChance()*100)),
                        "base", String.valueOf(lm.getKillDefaultExp()))));

        // 解锁提示（效果）
        int effectsUnlock = levelManager.getEffectsUnlockLevel();
        // Reaching the unlock level exactly counts as unlocked. For example, unlock level 5 at
        // level 5 picks the ok line.
        if (currentLevel >= effectsUnlock) {
            infoLore.add(Lang.f("gui-level-tip-unlock-effects-ok", Map.of("level", String.valueOf(effectsUnlock))));
        } else {
            infoLore.add(Lang.f("gui-level-tip-unlock-effects-wait", Map.of("level", String.valueOf(effectsUnlock))));
        }
        // 到达上限提示
        if (currentLevel >= maxLevel) {
            // This is added only when currentLevel is at or above maxLevel, alongside the unlock
            // tip above.
            infoLore.add(Lang.f("gui-level-tip-max", Map.of("level", String.valueOf(maxLevel))));
        }
        infoMeta.setLore(infoLore);
        infoItem.setItemMeta(infoMeta);
        inv.setItem(12, infoItem);

        // 6) 返回按钮
        ItemStack backItem = new ItemStack(Material.BARRIER);
        // This back item has a name only, with no lore and no localized "back" tag, unlike the
        // back buttons in the invite and effects screens.
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName(Lang.t("gui-level-back"));
        backItem.setItemMeta(backMeta);
        // The back item sits in slot 16 rather than the last slot, which is 26.
        inv.setItem(16, backItem);

        // 7) 展示界面
        player.openInventory(inv);
    }

    /**
     * 界面持有者，记录对应岛主的 UUID。
     */
    public static class Holder implements InventoryHolder {
        /**
         * Keeps the resolved owner, which may differ from the viewing member, next to the
         * inventory.
         */
        public final UUID ownerUuid;
        private Inventory inventory;
        public Holder(UUID ownerUuid) { this.ownerUuid = ownerUuid; }
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }
}
