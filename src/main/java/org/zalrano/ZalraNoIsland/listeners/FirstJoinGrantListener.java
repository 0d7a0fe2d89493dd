/*
 * On a player's first join, deposits a configured starting balance through the Vault economy and
 * tells the player the amount.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.SettingsConfig;
import org.zalrano.ZalraNoIsland.log.LogManager;

public class FirstJoinGrantListener implements Listener {
    private final ZalraNoIsland plugin;
    public FirstJoinGrantListener(ZalraNoIsland plugin) { this.plugin = plugin; }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        try {
            SettingsConfig settings = plugin.getPluginRegister().getSettingsConfig();
            Economy eco = plugin.getPluginRegister().getEconomy();
            // Without settings or an economy provider, nothing is granted. The check is made again
            // on every join.
            if (settings == null || eco == null) return;
            if (!settings.isFirstJoinGrantEnabled()) return;
            Player p = e.getPlayer();
            if (p.hasPlayedBefore()) return; // 仅首次
            // A negative configured amount is treated as 0, so it is skipped instead of
            // withdrawing money.
            double amount = Math.max(0.0, settings.getFirstJoinGrantAmount());
            if (amount <= 0) return;
            EconomyResponse rsp = eco.depositPlayer(p, amount);
            // An unsuccessful deposit sends no message and writes no log entry.
            if (rsp.transactionSuccess()) {
                p.sendMessage(Lang.f("first-join-grant", Map.of("amount", String.format(Locale.US, "%.2f", amount))));
            }
        } catch (Throwable t) {
            // String.valueOf turns a null exception message into the text "null".
            LogManager.warning(Lang.f("log-first-join-grant-failed", Map.of("error", String.valueOf(t.getMessage()))));
        }
    }
}
