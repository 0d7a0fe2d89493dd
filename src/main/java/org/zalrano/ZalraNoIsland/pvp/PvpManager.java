/*
 * Runs a fixed pool of one-on-one PvP arenas, each in its own world, with the arena pasted from a
 * bundled schematic at startup and again after every match. startMatch saves each fighter's
 * inventory, may hand out a configured kit, and runs a 20-second protected countdown followed by a
 * 180-second timed fight. The match ends through endMatchWithWinner, endMatchAsDraw or surrender.
 * cleanupInstance later restores inventories, unloads the world without saving and rebuilds it.
 * Per-arena state lives in Instance, every timer is a scheduler task, and bets are paid or
 * refunded through the economy service.
 */
package org.zalrano.ZalraNoIsland.pvp;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.PvpConfig;
import org.zalrano.ZalraNoIsland.island.SchematicLoader;
import org.zalrano.ZalraNoIsland.world.VoidChunkGenerator;

public class PvpManager {
    private final ZalraNoIsland plugin;
    private final PvpConfig cfg;

    /**
     * Mutable state of one arena world. running is true from startMatch until cleanupInstance. The
     * two task fields are non-null only while their countdown is active, and surrender relies on
     * that.
     */
    public static class Instance {
        public String worldName;
        public World world;
        public final UUID id = UUID.randomUUID();
        public final Set<UUID> players = new HashSet<>();
        public boolean running = false;
        public Location spawnA;
        public Location spawnB;
        public Location center;
        public BukkitTask invulnTask;
        public BukkitTask matchTask;
        public boolean invulnerable = false;
        /**
         * Inventory snapshot per fighter, taken at match start. An entry is removed when it is
         * restored, so each snapshot is given back at most once.
         */
        public final Map<UUID, SavedInv> saved = new HashMap<>();
        /**
         * Takes effect only when the configured generated-kit mode is also enabled.
         */
        public boolean useGeneratedKit = true;
        /**
         * Zero or less means payouts and refunds use the configured bet amount instead.
         */
        public double betAmount = 0.0;
        public BossBar bossBar;
        public int countdownTotal;
        public int countdownLeft;
        
    }

    /**
     * Holds copies of the main, armor and extra inventory slots as they were before the match.
     */
    public static class SavedInv {
        public ItemStack[] contents;
        public ItemStack[] armor;
        public ItemStack[] extra;
    }

    /**
     * Holds one entry per arena world that could be loaded or created, in world-index order, so
     * pickAvailableInstance prefers lower-numbered arenas.
     */
    private final List<Instance> instances = new ArrayList<>();
    private final PvpStatsManager stats = new PvpStatsManager(ZalraNoIsland.getPlugin(ZalraNoIsland.class));
    
    /**
     * Both durations are in seconds and are counted by tasks that run once every 20 ticks.
     */
    private final int PREPARE_SECONDS = 20;
    private final int MATCH_SECONDS = 180;

    public PvpManager(ZalraNoIsland plugin, PvpConfig cfg) {
        this.plugin = plugin;
        this.cfg = cfg;
        // Every arena world is loaded or generated, and its schematic pasted, before the
        // constructor returns.
        ensureInstances();
    }

    public List<Instance> getInstances() { return instances; }

    private void ensureInstances() {
        // Worlds are named prefix_1 to prefix_n; for example, prefix "pvp" with 3 instances gives
        // pvp_1, pvp_2 and pvp_3. A world that is already loaded is reused as is, so game rules
        // are applied only to worlds created here. A world that fails to create is skipped, so the
        // pool can hold fewer than n arenas.
        int n = cfg.getInstances();
        for (int i = 1; i <= n; i++) {
            String name = cfg.getWorldNamePrefix() + "_" + i;
            World w = Bukkit.getWorld(name);
            if (w == null) {
                WorldCreator creator = new WorldCreator(name);
                if (cfg.isVoidGenerator()) {
                    creator.generator(new VoidChunkGenerator());
                }
                w = creator.createWorld();
                if (w != null) {
                    applyGameRules(w);
                }
            }
            if (w != null) {
                Instance ins = new Instance();
                ins.worldName = name;
                ins.world = w;
                bootstrapWorld(ins);
                instances.add(ins);
            }
        }
    }

    private void applyGameRules(World w) {
        // Each rule has its own try, so a rule the server rejects does not stop the remaining
        // rules from being set.
        try { w.setGameRule(GameRule.KEEP_INVENTORY, cfg.getGameRuleKeepInventory()); } catch (Throwable ignored) {}
        try { w.setGameRule(GameRule.DO_MOB_SPAWNING, cfg.getGameRuleDoMobSpawning()); } catch (Throwable ignored) {}
        try { w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, cfg.getGameRuleDoDaylightCycle()); } catch (Throwable ignored) {}
        
        try { w.setGameRule(GameRule.DO_WEATHER_CYCLE, cfg.getGameRuleDoWeatherCycle()); } catch (Throwable ignored) {}
    }

    private void bootstrapWorld(Instance ins) {
        try {
            // The bundled schematic is copied into the data folder on first use. getResource is
            // checked first because saving a resource that is not bundled throws.
            String resourcePath = resolveResourcePath(cfg.getSchematicPath());
            File file = new File(plugin.getDataFolder(), resourcePath);
            if (!file.exists()) {
                try {
                    InputStream in = plugin.getResource(resourcePath);
                    if (in != null) { in.close(); plugin.saveResource(resourcePath, false); }
                } catch (Throwable ignored) {}
            }
            SchematicLoader loader = new SchematicLoader();
            // If no schematic can be loaded, the method returns with center and both spawns left
            // as they were.
            if (!file.exists() || !loader.loadSchematic(file)) return;

            // The arena is pasted 8 blocks above the highest block at the origin, but never below
            // y 60. For example, a highest block at 70 gives y 78, and anything at or below 52
            // gives 60.
            int y = Math.max(60, ins.world.getHighestBlockYAt(0, 0) + 8);
            Location center = new Location(ins.world, 0, y, 0);
            paste(loader, center);
            ins.center = center.clone();

            // The spawns are the two sampled standing spots furthest apart. When fewer than two
            // spots are found, they fall back to three blocks either side of the center, one block
            // up.
            java.util.List<Location> candidates = scanLandCandidates(ins.world, center, cfg.getSpawnSearchRadius(), cfg.getSpawnSearchMinY(), cfg.getSpawnSearchMaxY());
            Location[] best = pickFurthestPair(candidates);
            if (best[0] != null && best[1] != null) {
                ins.spawnA = best[0].clone().add(0, cfg.getSpawnYOffset(), 0);
                ins.spawnB = best[1].clone().add(0, cfg.getSpawnYOffset(), 0);
            } else {
                ins.spawnA = center.clone().add(3, 1, 0);
                ins.spawnB = center.clone().add(-3, 1, 0);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Normalises the configured path and returns the first variant that is bundled in the plugin
     * jar. For example, "@/arena.schem" becomes "arena.schem", and the candidates tried are
     * "arena.schem", "schematics/arena.schem" and then "pvp/arena.schem". The "pvp/" variant is
     * tried only for bare file names without a slash.
     */
    private String resolveResourcePath(String rawPath) {
        String p = rawPath == null ? "" : rawPath.trim();
        if (p.startsWith("@")) p = p.substring(1).trim();
        p = p.replace('\\', '/');
        if (p.startsWith("/")) p = p.substring(1);
        java.util.List<String> candidates = new java.util.ArrayList<>();
        candidates.add(p);
        if (!p.startsWith("schematics/")) candidates.add("schematics/" + p);
        if (!p.contains("/") && !p.startsWith("pvp/")) candidates.add("pvp/" + p);
        for (String c : candidates) {
            try {
                InputStream in = plugin.getResource(c);
                if (in == null) continue;
                in.close();
                return c;
            } catch (Throwable ignored) {}
        }
        // If no candidate is bundled, the cleaned path itself is returned, so a file already
        // placed in the data folder under that path can still be found.
        return p;
    }

    /**
     * Centres the schematic footprint on center in x and z, with its bottom at center's y. For
     * example, a width of 31 at x 0 gives ox -15. Air entries are skipped, so blocks already in
     * the world stay wherever the schematic has air. Passing false to setType places blocks
     * without physics updates.
     */
    private void paste(SchematicLoader loader, Location center) {
        int w = Math.max(1, loader.getWidth());
        int l = Math.max(1, loader.getLength());
        int ox = center.getBlockX() - w / 2;
        int oy = center.getBlockY();
        int oz = center.getBlockZ() - l / 2;
        // Chunks are force-loaded before any block is written. The finally block schedules their
        // release for the next tick, even when pasting returns early or throws.
        java.util.List<int[]> forced = forceLoadChunksForArea(center.getWorld(), ox, oz, ox + w, oz + l);
        Map<String, List<SchematicLoader.BlockInfo>> groups = loader.getBlockInfos();
        try {
            if (groups == null || groups.isEmpty()) return;
            for (List<SchematicLoader.BlockInfo> list : groups.values()) {
                for (SchematicLoader.BlockInfo bi : list) {
                    Material m = bi.getMaterial();
                    if (m == null || m == Material.AIR) continue;
                    int rx = bi.getX();
                    int ry = bi.getY();
                    int rz = bi.getZ();
                    Location at = new Location(center.getWorld(), ox + rx, oy + ry, oz + rz);
                    at.getBlock().setType(m, false);
                }
            }
        } finally {
            java.util.List<int[]> toRelease = new java.util.ArrayList<>(forced);
            new BukkitRunnable() {
                @Override
                public void run() {
                    try {
                        for (int[] c : toRelease) {
                            try { center.getWorld().setChunkForceLoaded(c[0], c[1], false); } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            }.runTask(plugin);
        }
    }

    /**
     * Converts the block rectangle to chunk coordinates with floor division, so negative
     * coordinates land in the right chunk. For example, x from -15 to 16 covers chunks -1 to 1.
     * Every chunk is added to the list even if force-loading it failed, so the later release
     * covers them all.
     */
    private java.util.List<int[]> forceLoadChunksForArea(World world, int minX, int minZ, int maxX, int maxZ) {
        java.util.List<int[]> list = new java.util.ArrayList<>();
        if (world == null) return list;
        try {
            int minCx = Math.floorDiv(minX, 16);
            int maxCx = Math.floorDiv(maxX, 16);
            int minCz = Math.floorDiv(minZ, 16);
            int maxCz = Math.floorDiv(maxZ, 16);
            for (int cx = minCx; cx <= maxCx; cx++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    try { world.setChunkForceLoaded(cx, cz, true); } catch (Throwable ignored) {}
                    try { world.getChunkAt(cx, cz); } catch (Throwable ignored) {}
                    list.add(new int[]{cx, cz});
                }
            }
        } catch (Throwable ignored) {}
        return list;
    }

    /**
     * Samples every second column in a square around the center; a radius of 10 checks 11 by 11,
     * that is 121 columns. A column is kept when its highest block height lies within minY to maxY
     * and the block just below that height is solid. The spot returned is centred in the block at
     * x+0.5 and z+0.5.
     */
    private java.util.List<Location> scanLandCandidates(World w, Location center, int radius, int minY, int maxY) {
        java.util.List<Location> list = new java.util.ArrayList<>();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();
        for (int x = cx - radius; x <= cx + radius; x += 2) {
            for (int z = cz - radius; z <= cz + radius; z += 2) {
                int y = w.getHighestBlockYAt(x, z);
                if (y < minY || y > maxY) continue;
                Material top = w.getBlockAt(x, y - 1, z).getType();
                if (top == Material.AIR || !top.isSolid()) continue;
                list.add(new Location(w, x + 0.5, y, z + 0.5));
            }
        }
        return list;
    }

    /**
     * Compares every pair, so n spots cost n(n-1)/2 distance checks. Squared distance keeps the
     * ordering without square roots. The strict comparison keeps the first pair found when
     * distances tie. With fewer than two spots, both entries stay null.
     */
    private Location[] pickFurthestPair(java.util.List<Location> locs) {
        Location[] best = new Location[]{null, null};
        double bestDist = -1;
        for (int i = 0; i < locs.size(); i++) {
            for (int j = i + 1; j < locs.size(); j++) {
                double d = locs.get(i).distanceSquared(locs.get(j));
                if (d > bestDist) {
                    bestDist = d;
                    best[0] = locs.get(i);
                    best[1] = locs.get(j);
                }
            }
        }
        return best;
    }

    /**
     * Returns the first idle instance with room, or null when there is none.
     */
    public Instance pickAvailableInstance() {
        for (Instance ins : instances) {
            // An arena counts as available only while it is not running and holds fewer players
            // than the configured maximum.
            if (!ins.running && ins.players.size() < cfg.getMatchMaxPlayers()) return ins;
        }
        return null;
    }

    public void startMatch(Instance ins, Player a, Player b) {
        // Any previous player set is replaced by exactly these two fighters.
        ins.players.clear();
        ins.players.add(a.getUniqueId());
        ins.players.add(b.getUniqueId());
        ins.running = true;

        // Snapshots are taken and the kit applied before teleporting, so the saved inventory is
        // what each player carried outside.
        saveAndApplyMode(ins, a);
        saveAndApplyMode(ins, b);

        // Both fighters are placed on the same center block. The two spawn points are used only
        // when no center was recorded.
        if (ins.center != null) {
            Location c = ins.center.clone().add(0.5, 0, 0.5);
            a.teleport(c);
            b.teleport(c);
        } else {
            if (ins.spawnA != null) a.teleport(ins.spawnA);
            if (ins.spawnB != null) b.teleport(ins.spawnB);
        }

        // Protection, titles and the boss bar come after the player set is filled, because all
        // three reach only online players listed there.
        setInstanceInvulnerable(ins, true);
        sendTitleToInstance(ins, Lang.t("pvp-title-start-soon"), Lang.f("pvp-title-seconds", Lang.map("seconds", String.valueOf(PREPARE_SECONDS))), 0, 20, 0);
        
        setupOrUpdateBossBar(ins, Lang.t("pvp-bossbar-prepare"), PREPARE_SECONDS, PREPARE_SECONDS, BarColor.YELLOW);
        
        // Cancels any countdown left over on this arena, so two countdowns never tick for the same
        // instance.
        if (ins.invulnTask != null) { try { ins.invulnTask.cancel(); } catch (Throwable ignored) {} }
        // The first run is one second after start. Each run shows left and then decrements it, so
        // the titles count from 20 down to 1. On the 21st run, protection lifts and the fight
        // timer starts.
        ins.invulnTask = new BukkitRunnable() {
            private int left = PREPARE_SECONDS;
            @Override
            public void run() {
                // Stops quietly if the match was ended or cleaned up in the meantime.
                if (!ins.running) { cancel(); return; }
                if (left <= 0) {
                    setInstanceInvulnerable(ins, false);
                    sendTitleToInstance(ins, Lang.t("pvp-title-begin"), Lang.t("pvp-title-good-luck"), 5, 20, 5);
                    
                    try { 
                        playSoundToInstance(ins, 
                            Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.6f); 
                    } catch (Throwable ignored) {}
                    
                    if (ins.matchTask != null) { try { ins.matchTask.cancel(); } catch (Throwable ignored) {} }
                    setupOrUpdateBossBar(ins, Lang.t("pvp-bossbar-remain"), MATCH_SECONDS, MATCH_SECONDS, BarColor.RED);
                    // remain is decremented before it is checked, so the bar first shows 179, and
                    // the match is decided after 180 runs. Exactly one online fighter wins; zero
                    // or two online fighters end in a draw.
                    ins.matchTask = new BukkitRunnable() {
                        private int remain = MATCH_SECONDS;
                        @Override
                        public void run() {
                            if (!ins.running) { cancel(); return; }
                            remain--;
                            if (remain <= 0) {
                                java.util.List<Player> list = getOnlinePlayers(ins);
                                int alive = list.size();
                                if (alive == 1) {
                                    endMatchWithWinner(ins, list.get(0));
                                } else {
                                    endMatchAsDraw(ins);
                                }
                                cancel();
                                return;
                            }
                            
                            updateBossBarProgress(ins, Lang.t("pvp-bossbar-remain"), MATCH_SECONDS, remain, BarColor.RED);
                        }
                    }.runTaskTimer(plugin, 20L, 20L);
                    // The countdown cancels itself and clears its field, so from now on only
                    // matchTask marks the match as in progress.
                    cancel();
                    ins.invulnTask = null;
                    return;
                }
                
                sendTitleToInstance(ins, Lang.t("pvp-title-start-soon"), Lang.f("pvp-title-seconds", Lang.map("seconds", String.valueOf(left))), 0, 20, 0);
                
                try { playSoundToInstance(ins, Sound.UI_BUTTON_CLICK, 0.6f, 1.2f); } catch (Throwable ignored) {}
                
                updateBossBarProgress(ins, Lang.t("pvp-bossbar-prepare"), PREPARE_SECONDS, left, BarColor.YELLOW);
                left--;
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    public void endMatchWithWinner(Instance ins, Player winner) { endMatchWithWinner(ins, winner, null); }

    /**
     * Timers are cancelled first, so no countdown tick can end the same match a second time, and
     * surrender's guard then refuses further surrenders. A configured delay of 0 schedules the
     * cleanup for the next tick.
     */
    public void endMatchWithWinner(Instance ins, Player winner, String loserName) {
        int delay = Math.max(0, cfg.getWinEndDelaySeconds());
        cancelTimers(ins);
        
        try {
            // A given loser name is used when it is non-empty. Otherwise, the first listed UUID
            // that is not the winner's is looked up, online first and then offline. The name stays
            // "?" when nothing is found.
            String winnerName = winner != null ? winner.getName() : "?";
            String opponentName = loserName != null && !loserName.isEmpty() ? loserName : "?";
            try {
                if (opponentName.equals("?")) {
                    UUID opp = null;
                    for (UUID uid : ins.players) {
                        if (winner == null || !uid.equals(winner.getUniqueId())) { opp = uid; break; }
                    }
                    if (opp != null) {
                        Player oppOnline = Bukkit.getPlayer(opp);
                        if (oppOnline != null && oppOnline.getName() != null) {
                            opponentName = oppOnline.getName();
                        } else {
                            try { OfflinePlayer off = Bukkit.getOfflinePlayer(opp); if (off != null && off.getName() != null) opponentName = off.getName(); } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {}
            
            String tail = Lang.t("pvp-win-tail-plain");
            // The announced reward is twice the stake, formatted with a dot decimal; for example,
            // a bet of 25 shows as 50.00.
            try { if (cfg.isBetEnabled()) { double amt = Math.max(0.0, ins.betAmount > 0 ? ins.betAmount : cfg.getBetAmount()); if (amt > 0) tail = Lang.f("pvp-win-tail-reward", Lang.map("amount2", String.format(Locale.US, "%.2f", amt * 2.0))); } } catch (Throwable ignored) {}
            
            
            // The {tail} placeholder is substituted after Lang.f has formatted the message, not
            // through the placeholder map.
            Bukkit.broadcastMessage(Lang.f("pvp-win-broadcast", Lang.map("winner", winnerName, "loser", opponentName)
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                .replace("{tail}", tail));
        } catch (Throwable ignored) {}
        
        try {
            // The winner receives twice the stake, taken from the instance bet or else from
            // config. A negative amount clamps to 0, and then nothing is paid. Without an economy
            // service, the payout is skipped silently.
            if (winner != null && cfg.isBetEnabled()) {
                Economy eco = plugin.getPluginRegister().getEconomy();
                if (eco != null) {
                    double amt = Math.max(0.0, ins.betAmount > 0 ? ins.betAmount : cfg.getBetAmount());
                    if (amt > 0.0) {
                        eco.depositPlayer(winner, amt * 2.0);
                        try { winner.sendMessage(Lang.f("pvp-bonus-arrived", Lang.map("amount2", String.format(Locale.US, "%.2f", amt * 2.0)))); } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}
        
        try {
            // Records a win for the winner and a loss for the first other UUID still listed, then
            // saves the stats immediately.
            if (winner != null) stats.addWin(winner.getUniqueId());
            UUID loser = null;
            for (UUID uid : new ArrayList<>(ins.players)) {
                if (winner == null || !uid.equals(winner.getUniqueId())) { loser = uid; break; }
            }
            if (loser != null) stats.addLoss(loser);
            stats.save();
        } catch (Throwable ignored) {}
        
        if (winner != null) {
            if (cfg.isTitleEnabled()) {
                winner.sendTitle(cfg.getTitleText(), cfg.getTitleSubtitle(), cfg.getTitleFadeIn(), cfg.getTitleStay(), cfg.getTitleFadeOut());
            }
            
            try { winner.playSound(winner.getLocation(), 
                Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f); } catch (Throwable ignored) {}
            try { winner.playSound(winner.getLocation(), 
                Sound.MUSIC_DISC_PIGSTEP, 0.7f, 1.0f); } catch (Throwable ignored) {}
        }
        // One rocket goes up every 10 ticks, times = max(20, delay*2) times. For example, a delay
        // of 5 gives 20 rockets over about 10 seconds, and a delay of 15 gives 30 rockets over 15
        // seconds. The rockets stop early if the winner goes offline.
        if (winner != null && cfg.isFireworksOnWin()) {
            new BukkitRunnable() {
                int times = Math.max(20, delay * 2);
                @Override
                public void run() {
                    if (times-- <= 0 || !winner.isOnline()) { cancel(); return; }
                    spawnFirework(winner.getLocation());
                }
            }.runTaskTimer(plugin, 0L, 10L);
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                cleanupInstance(ins);
            }
        }.runTaskLater(plugin, delay * 20L);
    }

    public void endMatchAsDraw(Instance ins) {
        // The draw delay is at least one second, while the win delay may be zero.
        int delay = Math.max(1, cfg.getEndDelaySeconds());
        cancelTimers(ins);
        for (Player p : getOnlinePlayers(ins)) {
            try { p.sendTitle(Lang.t("pvp-draw-title"), Lang.t("pvp-draw-sub"), 5, 40, 10); } catch (Throwable ignored) {}
            try { p.playSound(p.getLocation(), 
                Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.6f); } catch (Throwable ignored) {}
        }
        String refundTail = "";
        try {
            if (cfg.isBetEnabled()) {
                Economy eco = plugin.getPluginRegister().getEconomy();
                if (eco != null) {
                    double amt = Math.max(0.0, ins.betAmount > 0 ? ins.betAmount : cfg.getBetAmount());
                    if (amt > 0.0) {
                        // Every listed UUID gets its own stake back, including offline players
                        // through OfflinePlayer. Only online players are sent the refund message.
                        for (UUID uid : new ArrayList<>(ins.players)) {
                            try {
                                OfflinePlayer off = Bukkit.getOfflinePlayer(uid);
                                eco.depositPlayer(off, amt);
                                Player on = Bukkit.getPlayer(uid);
                                if (on != null && on.isOnline()) {
                                    try { on.sendMessage(Lang.f("pvp-refund-self", Lang.map("amount", String.format(Locale.US, "%.2f", amt)))); } catch (Throwable ignored) {}
                                }
                            } catch (Throwable ignored) {}
                        }
                        // The broadcast tail stays empty when betting is off or no amount applies.
                        refundTail = Lang.f("pvp-refund-tail", Lang.map("amount", String.format(Locale.US, "%.2f", amt)));
                    }
                }
            }
        } catch (Throwable ignored) {}
        try { Bukkit.broadcastMessage(Lang.f("pvp-draw-broadcast", Collections.singletonMap("refund", refundTail))); } catch (Throwable ignored) {}
        new BukkitRunnable() { @Override public void run() { cleanupInstance(ins); } }.runTaskLater(plugin, delay * 20L);
    }

    /**
     * Spawns one rocket at the winner's location with an orange and yellow large-ball effect and a
     * power of 1.
     */
    private void spawnFirework(Location loc) {
        try {
            Firework fw = loc.getWorld().spawn(loc, Firework.class);
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.ORANGE, Color.YELLOW)
                    .flicker(true).trail(true).build());
            meta.setPower(1);
            fw.setFireworkMeta(meta);
        } catch (Throwable ignored) {}
    }

    /**
     * The order matters. Timers stop and protection lifts first. Then the bar is hidden, and
     * online players get their inventories back and are moved to the first world's spawn. Only
     * after that is the arena world unloaded. Unloading with save set to false keeps blocks
     * changed during the match from being written to disk. The world is then recreated under the
     * same name, and the schematic is pasted again one tick later.
     */
    public void cleanupInstance(Instance ins) {
        cancelTimers(ins);
        setInstanceInvulnerable(ins, false);
        try {
            if (ins.bossBar != null) {
                for (Player p : getOnlinePlayers(ins)) {
                    try { ins.bossBar.removePlayer(p); } catch (Throwable ignored) {}
                }
                ins.bossBar.setVisible(false);
            }
        } catch (Throwable ignored) {}
        ins.bossBar = null;
        for (UUID uid : new ArrayList<>(ins.players)) {
            Player p = Bukkit.getPlayer(uid);
            if (p != null && p.isOnline()) {
                restoreSavedInventory(ins, p);
                p.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
            }
        }
        ins.players.clear();
        // From here on, pickAvailableInstance can hand this arena out again, even though the
        // re-paste still waits for the next tick.
        ins.running = false;
        String name = ins.worldName;
        Bukkit.unloadWorld(ins.world, false);
        WorldCreator creator = new WorldCreator(name);
        if (cfg.isVoidGenerator()) {
            creator.generator(new VoidChunkGenerator());
        }
        World w = creator.createWorld();
        if (w != null) applyGameRules(w);
        ins.world = w;
        new BukkitRunnable() { @Override public void run() { bootstrapWorld(ins); } }.runTask(plugin);
    }

    /**
     * The snapshot is taken before anything is cleared. The kit replaces the inventory only when
     * both the instance and config allow it. Health is then set to the max-health attribute, or to
     * 20 when that is unreadable or not positive. Food and saturation are set to 20, and fire and
     * air are reset.
     */
    private void saveAndApplyMode(Instance ins, Player p) {
        if (p == null) return;
        SavedInv sv = new SavedInv();
        try { sv.contents = cloneItems(p.getInventory().getContents()); } catch (Throwable ignored) {}
        try { sv.armor = cloneItems(p.getInventory().getArmorContents()); } catch (Throwable ignored) {}
        try { sv.extra = cloneItems(p.getInventory().getExtraContents()); } catch (Throwable ignored) {}
        ins.saved.put(p.getUniqueId(), sv);
        boolean useGen = ins.useGeneratedKit && cfg.modeGeneratedEnabled();
        if (useGen) {
            try { p.getInventory().clear(); } catch (Throwable ignored) {}
            try { p.getInventory().setArmorContents(null); } catch (Throwable ignored) {}
            try { p.getInventory().setExtraContents(new ItemStack[0]); } catch (Throwable ignored) {}
            equipGeneratedKit(p);
            try { p.updateInventory(); } catch (Throwable ignored) {}
        }
        
        try {
            double max = 20.0;
            try { max = p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); } catch (Throwable ignored) {}
            if (max <= 0.0) max = 20.0;
            try { p.setHealth(Math.min(max, p.getHealth() > 0 ? max : max)); } catch (Throwable ignored) {}
            try { p.setFoodLevel(20); } catch (Throwable ignored) {}
            try { p.setSaturation(20f); } catch (Throwable ignored) {}
            try { p.setExhaustion(0f); } catch (Throwable ignored) {}
            try { p.setFireTicks(0); } catch (Throwable ignored) {}
            try { p.setRemainingAir(p.getMaximumAir()); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * The snapshot is removed from the map before it is applied. Players with no snapshot keep
     * their current inventory untouched.
     */
    private void restoreSavedInventory(Instance ins, Player p) {
        SavedInv sv = ins.saved.remove(p.getUniqueId());
        if (sv == null) return;
        try { p.getInventory().clear(); } catch (Throwable ignored) {}
        try { p.getInventory().setContents(cloneItems(sv.contents)); } catch (Throwable ignored) {}
        try { p.getInventory().setArmorContents(cloneItems(sv.armor)); } catch (Throwable ignored) {}
        try { p.getInventory().setExtraContents(cloneItems(sv.extra)); } catch (Throwable ignored) {}
        try { p.updateInventory(); } catch (Throwable ignored) {}
    }

    /**
     * The arena is identified by the world the player is in, not by the player set. Removing the
     * player means that when the fight timer expires, the fighter still online is declared the
     * winner.
     */
    public void handlePlayerQuit(Player player) {
        
        if (player == null) return;
        String wname = null;
        try { if (player.getWorld() != null) wname = player.getWorld().getName(); } catch (Throwable ignored) {}
        if (wname == null) return;
        Instance ins = null;
        for (Instance i : instances) {
            if (i.worldName != null && i.worldName.equals(wname)) { ins = i; break; }
        }
        if (ins == null) return;
        try { restoreSavedInventory(ins, player); } catch (Throwable ignored) {}
        try { ins.players.remove(player.getUniqueId()); } catch (Throwable ignored) {}
        try { player.setInvulnerable(false); } catch (Throwable ignored) {}
    }

    /**
     * The arena is found through the player set. The surrendering player gets their inventory back
     * and is sent to the main spawn before the match ends. The winner is the first remaining
     * online fighter, which may be null; in that case the broadcast shows "?" and nothing is paid.
     */
    public void surrender(Player player) {
        if (player == null) return;
        Instance ins = null;
        for (Instance i : instances) {
            if (i.players.contains(player.getUniqueId())) { ins = i; break; }
        }
        // A running match without timers has already ended and waits for its cleanup.
        if (ins != null && ins.running && (ins.invulnTask != null || ins.matchTask != null)) {
            try { restoreSavedInventory(ins, player); } catch (Throwable ignored) {}
            try { ins.players.remove(player.getUniqueId()); } catch (Throwable ignored) {}
            try { player.setInvulnerable(false); } catch (Throwable ignored) {}
            try { player.teleport(Bukkit.getWorlds().get(0).getSpawnLocation()); } catch (Throwable ignored) {}
            
            Player winner = null;
            for (UUID uid : new ArrayList<>(ins.players)) {
                Player p = Bukkit.getPlayer(uid);
                if (p != null && p.isOnline()) { winner = p; break; }
            }
            try { Bukkit.broadcastMessage(Lang.f("pvp-surrender-broadcast", Collections.singletonMap("player", player.getName()))); } catch (Throwable ignored) {}
            endMatchWithWinner(ins, winner, player.getName());
            return;
        }
        try { player.sendMessage(Lang.t("pvp-not-in-match")); } catch (Throwable ignored) {}
    }

    /**
     * Clones each stack, so the snapshot and the live inventory never share ItemStack objects.
     * Null slots stay null, and a null array returns null.
     */
    private ItemStack[] cloneItems(ItemStack[] src) {
        if (src == null) return null;
        ItemStack[] out = new ItemStack[src.length];
        for (int i = 0; i < src.length; i++) out[i] = src[i] == null ? null : src[i].clone();
        return out;
    }

    /**
     * Armor comes from four configured material names. Each kit entry is either "name" or
     * "name:amount". For example, "golden_apple:3" gives 3, while "arrow:x" or an amount below 1
     * gives 1. Splitting with a limit of 2 treats everything after the first colon as the amount.
     * Unknown material names are skipped.
     */
    private void equipGeneratedKit(Player p) {
        try {
            ItemStack helmet = new ItemStack(Material.matchMaterial(cfg.generatedKitHelmet()));
            ItemStack chest = new ItemStack(Material.matchMaterial(cfg.generatedKitChest()));
            ItemStack legs = new ItemStack(Material.matchMaterial(cfg.generatedKitLegs()));
            ItemStack boots = new ItemStack(Material.matchMaterial(cfg.generatedKitBoots()));
            p.getInventory().setHelmet(helmet);
            p.getInventory().setChestplate(chest);
            p.getInventory().setLeggings(legs);
            p.getInventory().setBoots(boots);
        } catch (Throwable ignored) {}
        for (String s : cfg.generatedKitItems()) {
            if (s == null || s.isEmpty()) continue;
            try {
                String part = s.trim();
                String name = part;
                int amount = 1;
                if (part.contains(":")) {
                    String[] arr = part.split(":", 2);
                    name = arr[0].trim();
                    try { amount = Math.max(1, Integer.parseInt(arr[1].trim())); } catch (Throwable ignored) {}
                }
                Material m = Material.matchMaterial(name);
                if (m == null) continue;
                ItemStack it = new ItemStack(m, amount);
                p.getInventory().addItem(it);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Safe to call repeatedly. Nulling both fields is what marks the match as no longer in
     * progress for surrender.
     */
    private void cancelTimers(Instance ins) {
        try { if (ins.invulnTask != null) ins.invulnTask.cancel(); } catch (Throwable ignored) {}
        try { if (ins.matchTask != null) ins.matchTask.cancel(); } catch (Throwable ignored) {}
        ins.invulnTask = null;
        ins.matchTask = null;
    }

    /**
     * One bar is reused through both phases and recoloured; it is created only when none exists.
     */
    private void setupOrUpdateBossBar(Instance ins, String titlePrefix, int total, int left, BarColor color) {
        try {
            if (ins.bossBar == null) {
                ins.bossBar = Bukkit.createBossBar("", color, BarStyle.SEGMENTED_12);
                ins.bossBar.setVisible(true);
            }
            updateBossBarProgress(ins, titlePrefix, total, left, color);
            for (Player p : getOnlinePlayers(ins)) {
                try { if (!ins.bossBar.getPlayers().contains(p)) ins.bossBar.addPlayer(p); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    private void updateBossBarProgress(Instance ins, String titlePrefix, int total, int left, BarColor color) {
        try {
            if (ins.bossBar == null) return;
            ins.bossBar.setColor(color);
            // Progress is the fraction of time left; for example, 15 of 20 seconds gives 0.75.
            // Math.max(1, total) guards against a zero total, and the result is clamped to the
            // range 0 to 1.
            double prog = Math.max(0.0, Math.min(1.0, (double) left / Math.max(1, total)));
            ins.bossBar.setProgress(prog);
            // The section-sign code "f" switches the title colour to white before the time.
            ins.bossBar.setTitle(titlePrefix + " \u00a7f" + formatTime(left));
            for (Player p : getOnlinePlayers(ins)) {
                try { if (!ins.bossBar.getPlayers().contains(p)) ins.bossBar.addPlayer(p); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Formats seconds as two-digit minutes and seconds; for example, 125 gives "02:05". Negative
     * values show as 00:00.
     */
    private String formatTime(int sec) {
        int m = Math.max(0, sec) / 60;
        int s = Math.max(0, sec) % 60;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    
    /**
     * Stats are written to storage after every recorded kill or death.
     */
    public void recordKillDeath(Player killer, Player victim) {
        try {
            if (killer != null) stats.addKill(killer.getUniqueId());
            if (victim != null) stats.addDeath(victim.getUniqueId());
            stats.save();
        } catch (Throwable ignored) {}
    }
    public void recordDeathOnly(Player victim) {
        try {
            if (victim != null) stats.addDeath(victim.getUniqueId());
            stats.save();
        } catch (Throwable ignored) {}
    }

    /**
     * The flag is stored even when no fighter is online. While enabling, 400 no-damage ticks give
     * 20 seconds of extra protection.
     */
    private void setInstanceInvulnerable(Instance ins, boolean inv) {
        ins.invulnerable = inv;
        for (Player p : getOnlinePlayers(ins)) {
            try { p.setInvulnerable(inv); } catch (Throwable ignored) {}
            if (inv) {
                try { p.setNoDamageTicks(400); } catch (Throwable ignored) {}
            }
        }
    }

    private void sendTitleToInstance(Instance ins, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player p : getOnlinePlayers(ins)) {
            try { p.sendTitle(title, subtitle, fadeIn, stay, fadeOut); } catch (Throwable ignored) {}
        }
    }

    private void playSoundToInstance(Instance ins, 
            Sound sound, float vol, float pitch) {
        for (Player p : getOnlinePlayers(ins)) {
            try { p.playSound(p.getLocation(), sound, vol, pitch); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns a new list, skipping UUIDs whose player is offline or unknown.
     */
    private java.util.List<Player> getOnlinePlayers(Instance ins) {
        java.util.List<Player> list = new java.util.ArrayList<>();
        for (UUID uid : ins.players) {
            Player p = Bukkit.getPlayer(uid);
            if (p != null && p.isOnline()) list.add(p);
        }
        return list;
    }
}
