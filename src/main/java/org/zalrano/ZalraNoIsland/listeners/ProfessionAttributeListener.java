package org.zalrano.ZalraNoIsland.listeners;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.talent.TalentService;

/**
 * 职业属性监听器
 * 进服和重生时重新应用职业基础属性（格斗家攻击力、坦克生命上限）。
 * TalentService 在监听器注册之后才创建，所以每次使用时再获取。
 */
public class ProfessionAttributeListener implements Listener {
    private final ZalraNoIsland plugin;

    public ProfessionAttributeListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        apply(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // 重生后属性会重置，延迟一刻再应用
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> apply(player), 1L);
    }

    private void apply(Player player) {
        TalentService talentService = plugin.getTalentService();
        if (talentService == null || !player.isOnline()) return;
        if (!plugin.getPluginRegister().getSettingsConfig().isProfessionEnabled()) return;
        talentService.applyProfessionBaseAttributes(player);
    }
}
