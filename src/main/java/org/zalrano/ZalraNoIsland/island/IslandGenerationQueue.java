/*
 * Runs island generation requests one at a time, in the order they were submitted. submit adds a
 * Task to a FIFO queue and records the player in enqueuedPlayers to block duplicate requests. A
 * repeating task polls one Task per tick while nothing is running and schedules a main-thread run,
 * which charges the configured price when purchases are enabled and then calls IslandGenerator.
 * The running flag and the player's enqueuedPlayers entry stay set until that run's finally block
 * clears them.
 */
package org.zalrano.ZalraNoIsland.island;

import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.SchematicConfig;
import org.zalrano.ZalraNoIsland.config.SettingsConfig;
import org.zalrano.ZalraNoIsland.log.LogManager;

/**
 * 排队生成岛屿：逐个处理玩家提交的生成请求。
 */
public class IslandGenerationQueue {
    private final ZalraNoIsland plugin;
    private final IslandGenerator islandGenerator;

    private final Queue<Task> queue = new ConcurrentLinkedQueue<>();
    private final Set<UUID> enqueuedPlayers = ConcurrentHashMap.newKeySet();
    private volatile boolean running = false;
    private BukkitTask pumpTask;

    public IslandGenerationQueue(ZalraNoIsland plugin, IslandGenerator islandGenerator) {
        this.plugin = plugin;
        this.islandGenerator = islandGenerator;
        // The pump starts as soon as the queue is built, and shutdown must be called to stop it.
        start();
    }

    /**
     * 玩家提交岛屿生成请求。
     */
    public void submit(Player player, String schematicName) {
        if (player == null || !player.isOnline()) {
            return;
        }
        UUID pid = player.getUniqueId();
        // A player whose task is already being processed is no longer in the queue but is still in
        // enqueuedPlayers, so positionOf returns -1 and the message reports position 1.
        if (enqueuedPlayers.contains(pid)) {
            int pos = positionOf(pid);
            player.sendMessage(Lang.f("queue-already-in-queue", Map.of("position", String.valueOf(pos >= 1 ? pos : 1))));
            return;
        }
        Task task = new Task(pid, schematicName);
        queue.add(task);
        enqueuedPlayers.add(pid);
        // The count sent is the queue length just after adding, which equals this player's
        // position unless another task was polled or removed in between.
        player.sendMessage(Lang.f("queue-joined", Map.of("count", String.valueOf(queue.size()))));
    }

    public void cancel(UUID playerId) {
        if (playerId == null) return;
        // Removing the player from enqueuedPlayers lets them submit again at once; a Task that has
        // already been polled is not affected and still runs.
        queue.removeIf(t -> t.playerId.equals(playerId));
        enqueuedPlayers.remove(playerId);
    }

    private int positionOf(UUID playerId) {
        int i = 1;
        for (Task t : queue) {
            if (t.playerId.equals(playerId)) return i;
            i++;
        }
        return -1;
    }

    private void start() {
        // This guard keeps a second start call from creating another timer.
        if (pumpTask != null) return;
        // tryPumpOnce runs every tick on the server thread, starting one tick after start.
        pumpTask = new BukkitRunnable() {
            @Override public void run() {
                tryPumpOnce();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    public void shutdown() {
        if (pumpTask != null) {
            pumpTask.cancel();
            pumpTask = null;
        }
    }

    private void tryPumpOnce() {
        // While a task is in flight nothing is polled, which keeps generation strictly one at a
        // time.
        if (running) return;
        Task next = queue.poll();
        if (next == null) return; // 空闲，无需队列提示
        // running is set before scheduling, so the following ticks skip polling until the
        // scheduled run's finally block resets it, even when that run returns early.
        running = true;

        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                Player p = Bukkit.getPlayer(next.playerId);
                if (p == null || !p.isOnline()) {
                    return; // 玩家离线，丢弃任务
                }
                p.sendMessage(Lang.t("queue-generating"));
                // 在队列执行时进行购买与扣费
                try {
                    SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
                    SettingsConfig sc = plugin.getPluginRegister().getSettingsConfig();
                    Economy eco = plugin.getPluginRegister().getEconomy();
                    // Charging happens only when all three registry objects are present and
                    // purchases are enabled; otherwise generation goes ahead without payment.
                    if (cfg != null && sc != null && eco != null && sc.isPurchaseEnabled()) {
                        SchematicConfig.IslandConfig ic = null;
                        for (Map.Entry<String, SchematicConfig.IslandConfig> e : cfg.getIslands().entrySet()) {
                            // The requested name is compared case-insensitively with each island's
                            // schematic value or its config key, and the first match in map
                            // iteration order is used; with no match, nothing is charged.
                            if (next.schematicName.equalsIgnoreCase(e.getValue().getSchematic()) || next.schematicName.equalsIgnoreCase(e.getKey())) {
                                ic = e.getValue();
                                break;
                            }
                        }
                        if (ic != null) {
                            double price = ic.getPrice();
                            // A price of zero or less skips the economy calls entirely.
                            if (price > 0) {
                                // Insufficient funds or a failed withdrawal returns before
                                // generateIsland, so the island is not built; the finally block
                                // still frees the player and the queue.
                                if (!eco.has(p, price)) {
                                    p.sendMessage(Lang.f("not-enough-money", Map.of("amount", String.format(Locale.US, "%.2f", price))));
                                    return;
                                }
                                EconomyResponse rsp = eco.withdrawPlayer(p, price);
                                if (!rsp.transactionSuccess()) {
                                    p.sendMessage(Lang.t("economy-withdraw-failed"));
                                    return;
                                }
                                p.sendMessage(Lang.f("island-purchase-success", Map.of("amount", String.format(Locale.US, "%.2f", price))));
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any exception during the payment step is logged, reported to the player as a
                    // failed withdrawal, and ends this request.
                    LogManager.error(Lang.t("log-queue-execution-failed").replace("{error}", String.valueOf(t.getMessage())));
                    p.sendMessage(Lang.t("economy-withdraw-failed"));
                    return;
                }
                // Generation is reached only after payment succeeded or was not required.
                islandGenerator.generateIsland(p, next.schematicName);
            } catch (Throwable t) {
                LogManager.error(Lang.t("log-queue-execution-failed").replace("{error}", String.valueOf(t.getMessage())));
            } finally {
                // 完成或失败后移除对该玩家的占位并标记空闲
                enqueuedPlayers.remove(next.playerId);
                running = false;
            }
        });
    }

    /** 队列任务对象。 */
    private static class Task {
        final UUID playerId;
        final String schematicName;
        final long enqueuedAt;
        Task(UUID playerId, String schematicName) {
            this.playerId = playerId;
            this.schematicName = schematicName;
            this.enqueuedAt = System.currentTimeMillis();
        }
    }
}
