// Part of the stand-in server: the in-memory economy that its Vault entry provides; `money NAME AMOUNT` sets a balance.
package org.zalrano.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

public class SEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override public String getName() { return "StandInEconomy"; }
    @Override public String currencyNamePlural() { return "coins"; }
    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    void set(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double bal = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, bal, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (bal < amount) return new EconomyResponse(0, bal, ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), bal - amount);
        return new EconomyResponse(amount, bal - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double bal = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, bal, ResponseType.FAILURE, "Cannot deposit negative funds");
        balances.put(player.getUniqueId(), bal + amount);
        return new EconomyResponse(amount, bal + amount, ResponseType.SUCCESS, null);
    }
}
