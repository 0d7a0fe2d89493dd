/*
 * Applies profession talent effects, as reported by the plugin's talent service, to Bukkit combat,
 * projectile, click, movement, damage and velocity events, and each handler returns at once when
 * talents are switched off. A bow shot writes the shooter's block coordinates onto the arrow, and
 * the damage handler reads them back to get the shot's horizontal range. Three in-memory maps
 * carry the bounty mark: arrow hits write the target's expiry time and marker, and the damage
 * handler reads them and prunes expired entries. Cooldowns, combat state and talent values all
 * come from the talent service; this listener only calls it and applies the results.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.nms.CompatActionBar;
import org.zalrano.ZalraNoIsland.nms.CompatSound;

/**
 * Combat and movement effects for profession talents.
 * Hooks archery range tiers, melee multipliers, crit chance, return-arrow, and island haste aura.
 */
public class TalentsListener implements Listener {
    /**
     * Gives access to the settings and the talent service, owns the namespaced keys, and is the
     * owner of the delayed regen tasks.
     */
    private final ZalraNoIsland plugin;

    /**
     * These keys hold the shooter's block coordinates on the arrow. onShoot writes them and
     * onDamageByEntity reads them back; Y is stored but only X and Z feed the range.
     */
    private final NamespacedKey originXKey;
    private final NamespacedKey originYKey;
    private final NamespacedKey originZKey;
    /**
     * Maps a marked target's UUID to the epoch millisecond when its bounty mark ends. A new mark
     * overwrites the entry; it is removed only when the damage handler sees an expired mark on
     * that target.
     */
    private final Map<UUID, Long> markUntil = new HashMap<>();
    /**
     * Maps a marked target to the shooter who marked it. Each target has one marker, and the most
     * recent mark wins.
     */
    private final Map<UUID, UUID> markBy = new HashMap<>();
    /**
     * Keyed by "shooterUUID:targetUUID" and holding the time of that pair's last mark, this
     * enforces the 30-second re-mark cooldown for each pair.
     */
    private final Map<String, Long> lastMarkPerPair = new HashMap<>();

    /**
     * The key names are fixed strings. Renaming them would leave arrows tagged under the old names
     * without a readable origin, so those arrows would get no range bonus.
     */
    public TalentsListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.originXKey = new NamespacedKey(plugin, "arrow_ox");
        this.originYKey = new NamespacedKey(plugin, "arrow_oy");
        this.originZKey = new NamespacedKey(plugin, "arrow_oz");
    }

    /**
     * Any exception while reading the setting, such as the settings registry not being ready,
     * counts as enabled, so talents default to on.
     */
    private boolean talentsEnabled() {
        try {
            return plugin.getPluginRegister().getSettingsConfig().isTalentsEnabled();
        } catch (Throwable t) { return true; }
    }

    /**
     * Only arrows shot by players are handled. The two try blocks are separate, so a failure to
     * tag the arrow does not block the speed boost.
     */
    @EventHandler(ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        if (!talentsEnabled()) return;
        if (!(event.getEntity() instanceof Player)) return;
        if (!(event.getProjectile() instanceof Arrow)) return;

        Arrow arr = (Arrow) event.getProjectile();
        Location loc = event.getEntity().getLocation();

        // Always tag origin and apply pull speed to projectile velocity
        try {
            // The origin is stored as floored block coordinates, so a shooter at x=10.7 is
            // recorded as x=10 and range is measured from that block corner.
            arr.getPersistentDataContainer().set(originXKey, PersistentDataType.INTEGER, loc.getBlockX());
            arr.getPersistentDataContainer().set(originYKey, PersistentDataType.INTEGER, loc.getBlockY());
            arr.getPersistentDataContainer().set(originZKey, PersistentDataType.INTEGER, loc.getBlockZ());
        } catch (Throwable ignored) {}

        try {
            Player p = (Player) event.getEntity();
            double mult = plugin.getTalentService().getBowPullSpeedMultiplier(p);
            // Only multipliers above 1.0 change the arrow. For example, 1.2 turns velocity (0,0,3)
            // into (0,0,3.6), while 1.0 or less leaves it as it is.
            if (mult > 1.0) {
                arr.setVelocity(arr.getVelocity().multiply(mult));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The handler runs at HIGHEST priority, so it scales the damage left by lower-priority
     * listeners. The order is: talent multipliers, PvP halving, bounty mark bonus, set the damage,
     * then lifesteal on the final value and a combat mark.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (!talentsEnabled()) return;
        // Only direct player melee and arrows get through here. An arrow from a non-player leaves
        // attacker null and exits at the null check below.
        if (!(event.getDamager() instanceof Player) && !(event.getDamager() instanceof Arrow)) return;
        Player attacker = null;
        boolean isArrow = false;
        double distanceBonus = 1.0;
        if (event.getDamager() instanceof Player) {
            attacker = (Player) event.getDamager();
        } else if (event.getDamager() instanceof Arrow) {
            Arrow arr = (Arrow) event.getDamager();
            if (arr.getShooter() instanceof Player) {
                attacker = (Player) arr.getShooter();
                isArrow = true;
                // Calculate distance from origin captured at shoot
                try {
                    Integer ox = arr.getPersistentDataContainer().get(originXKey, PersistentDataType.INTEGER);
                    Integer oy = arr.getPersistentDataContainer().get(originYKey, PersistentDataType.INTEGER);
                    Integer oz = arr.getPersistentDataContainer().get(originZKey, PersistentDataType.INTEGER);
                    // An arrow without all three tags keeps a range bonus of 1.0.
                    if (ox != null && oy != null && oz != null) {
                        double dx = arr.getLocation().getX() - ox;
                        double dz = arr.getLocation().getZ() - oz;
                        // With origin (0,64,0) and the arrow at (30,70,40), dx is 30 and dz is 40,
                        // giving dist 50; height is ignored.
                        double dist = Math.sqrt(dx*dx + dz*dz); // horizontal distance
                        distanceBonus = plugin.getTalentService().getRangeBonus(attacker, dist);
                    }
                } catch (Throwable ignored) {}
            }
        }
        if (attacker == null) return;

        boolean isPvp = event.getEntity() instanceof Player;
        // isMob is true for any living non-player, so the Monster test adds nothing. Non-living
        // targets return here.
        boolean isMob = event.getEntity() instanceof Monster || (event.getEntity() instanceof LivingEntity && !isPvp);
        if (!isPvp && !isMob) return;

        double dmg = event.getDamage();
        if (isArrow) {
            double mult = plugin.getTalentService().getArrowDamageMultiplier(attacker);
            // apply distance bonus from archer tier
            mult *= distanceBonus;
            // The distance bonus multiplies the arrow multiplier: 1.3 × 1.2 = 1.56, and against a
            // player this becomes 1 + 0.56/2 = 1.28. A multiplier below 1 is also pulled halfway
            // toward 1, so 0.8 becomes 0.9.
            if (isPvp) {
                // halve bonus vs players: final = 1 + (mult-1)/2
                mult = 1.0 + (mult - 1.0) * 0.5;
            }
            dmg *= mult;

            // Arrow pierce: damage the closest other living entity within 2 blocks
            try {
                // The second target is the living entity closest to the first within a 2-block box
                // around it, skipping the first target and the attacker; other players can be
                // picked.
                if (plugin.getTalentService().canPierceNow(attacker)) {
                    if (event.getEntity() instanceof LivingEntity) {
                        LivingEntity first = (LivingEntity) event.getEntity();
                        // find second target
                        LivingEntity second = null;
                        double best = Double.MAX_VALUE;
                        for (Entity e : first.getWorld().getNearbyEntities(first.getLocation(), 2, 2, 2)) {
                            if (e == first) continue;
                            if (!(e instanceof LivingEntity)) continue;
                            if (e.getUniqueId().equals(attacker.getUniqueId())) continue;
                            double d2 = e.getLocation().distanceSquared(first.getLocation());
                            if (d2 < best) { best = d2; second = (LivingEntity) e; }
                        }
                        if (second != null) {
                            double factor = plugin.getTalentService().getPierceDamageFactor(attacker);
                            // Pierce damage uses the already-multiplied arrow damage, before the
                            // bounty bonus, with a floor of 0.5. For example, dmg 6 and factor 0.5
                            // give 3.
                            double base = Math.max(0.5, dmg);
                            // Use Damageable#damage(amount, source)
                            try {
                                // Damaging with the player as source raises a new damage event
                                // whose damager is the player, so this handler runs again for it
                                // along the melee path.
                                second.damage(base * factor, attacker);
                                // small sweep VFX
                                second.getWorld().spawnParticle(Particle.CRIT, second.getLocation().add(0,1,0), 8, 0.2,0.2,0.2, 0.01);
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {}
        } else {
            // The melee factors multiply together: for example 1.1 × (1+0.05) × (1+0.2) × crit 1.5
            // ≈ 2.08, which against a player becomes about 1.54.
            double mult = plugin.getTalentService().getMeleeDamageMultiplier(attacker);
            // add combat momentum bonus if applicable
            mult *= (1.0 + plugin.getTalentService().getCombatMomentumBonus(attacker));
            // bounty execution bonus vs low-HP targets
            if (event.getEntity() instanceof LivingEntity) {
                    double exec = plugin.getTalentService().getExecuteBonus(attacker, (LivingEntity) event.getEntity());
                mult *= (1.0 + exec);
            }
            // crit check
            double chance = plugin.getTalentService().getCritChance(attacker);
            // Math.random() returns a value in [0,1), so a chance of 1 or more always crits. The
            // particle is sent only to the attacker's own client.
            if (chance > 0 && Math.random() < chance) {
                double cm = plugin.getTalentService().getCritMultiplier(attacker);
                mult *= cm;
                try { attacker.spawnParticle(Particle.CRIT, attacker.getLocation().add(0,1.6,0), 8, 0.2,0.2,0.2, 0.01);} catch (Throwable ignored) {}
            }
            if (isPvp) {
                // melee vs players halve bonus (multiply difference)
                mult = 1.0 + (mult - 1.0) * 0.5;
            }
            dmg *= mult;
        }
        // ActionBar damage display
        try {
            // The shown value is the damage after talent multipliers but before the bounty bonus
            // below. For example, 7.0 shows as "7.0" with hearts "3.5", and Locale.US keeps the
            // decimal point a dot.
            boolean show = plugin.getPluginRegister().getSettingsConfig().isDamageActionBarEnabled();
            if (show) {
                String val = String.format(Locale.US, "%.1f", dmg);
                String hearts = String.format(Locale.US, "%.1f", (dmg / 2.0));
                CompatActionBar.send(attacker, Lang.f("actionbar-damage", Map.of("dmg", val, "hearts", hearts)));
            }
        } catch (Throwable ignored) {}

        // Bounty mark: +10% damage from the marking player while the mark lasts
        if (event.getEntity() instanceof LivingEntity) {
            // The bonus applies only to hits from the player who placed the mark, whether melee or
            // arrow. It is applied after PvP halving, so players take the full 10%: 8 becomes 8.8.
            UUID tid = event.getEntity().getUniqueId();
            Long until = markUntil.get(tid);
            UUID by = markBy.get(tid);
            if (until != null && by != null && System.currentTimeMillis() <= until) {
                if (by.equals(attacker.getUniqueId())) {
                    dmg *= 1.10; // 10%
                }
            }
            // Clean expired entries
            if (until != null && System.currentTimeMillis() > until) {
                markUntil.remove(tid); markBy.remove(tid);
            }
        }
        // Everything below uses this final value, including the bounty bonus.
        event.setDamage(dmg);

        // Warcry lifesteal
        try {
            // Lifesteal is a fraction of the final damage: 10 damage at 0.2 heals 2, or 1 against
            // a player. Healing is capped at max health.
            if (plugin.getTalentService().isWarcryActive(attacker)) {
                double ls = plugin.getTalentService().getWarcryLifesteal(attacker);
                // halve lifesteal vs players
                if (isPvp) ls *= 0.5;
                if (ls > 0) {
                    double heal = Math.max(0, dmg * ls);
                    try { attacker.setHealth(Math.min(attacker.getMaxHealth(), attacker.getHealth() + heal)); } catch (Throwable ignored) {}
                    try { attacker.getWorld().spawnParticle(Particle.HEART, attacker.getLocation().add(0,1,0), 2, 0.2,0.2,0.2, 0.01);} catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        // Mark attacker as in combat
        try { plugin.getTalentService().markCombat(attacker); } catch (Throwable ignored) {}
    }

    /**
     * This event fires for block hits as well as entity hits, so a missed shot can still return an
     * arrow.
     */
    @EventHandler(ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!talentsEnabled()) return;
        if (!(event.getEntity() instanceof Arrow)) return;
    Arrow arr = (Arrow) event.getEntity();
        if (!(arr.getShooter() instanceof Player)) return;
        Player shooter = (Player) arr.getShooter();
        // Return-arrow roll
        double chance = plugin.getTalentService().getArrowReturnChance(shooter);
        if (chance > 0 && Math.random() < chance) {
            ItemStack arrow = new ItemStack(Material.ARROW, 1);
            try {
                // The arrow goes into the inventory only when a slot is fully empty. If no slot is
                // empty, it drops at the shooter's feet even when an arrow stack could take it.
                if (shooter.getInventory().firstEmpty() >= 0) {
                    shooter.getInventory().addItem(arrow);
                } else {
                    shooter.getWorld().dropItemNaturally(shooter.getLocation(), arrow);
                }
            } catch (Throwable ignored) {}
        }

        // Bounty: 3s glow mark on hit
        if (event.getHitEntity() instanceof LivingEntity) {
            LivingEntity target = (LivingEntity) event.getHitEntity();
            try {
                String key = shooter.getUniqueId() + ":" + target.getUniqueId();
                Long last = lastMarkPerPair.get(key);
                if (last == null || System.currentTimeMillis() - last >= 30_000L) {
                    // apply glowing for 3s
                    markUntil.put(target.getUniqueId(), System.currentTimeMillis() + 3000L);
                    markBy.put(target.getUniqueId(), shooter.getUniqueId());
                    // Pairs past their cooldown are dropped as a new one is added, so the map holds
                    // only recent marks.
                    lastMarkPerPair.values().removeIf(t -> System.currentTimeMillis() - t >= 30_000L);
                    lastMarkPerPair.put(key, System.currentTimeMillis());
                    // The glow is ambient, shows no particles and shows an icon, with amplifier 0.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 60, 0, true, false, true));
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Clicks into the air arrive cancelled, so cancelled events are handled too.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Every path requires sneaking and a non-air item in the main hand.
        if (!talentsEnabled()) return;
        Player p = event.getPlayer();
        if (!p.isSneaking()) return;
        ItemStack inHand = p.getInventory().getItemInMainHand();
        if (inHand == null || inHand.getType() == Material.AIR) return;
        String name = inHand.getType().name();
        // Any material whose name ends in _SWORD counts as a sword; each of the listed names
        // already matches that suffix.
        boolean isSword = name.endsWith("_SWORD") || name.equals("NETHERITE_SWORD") || name.equals("DIAMOND_SWORD") || name.equals("IRON_SWORD") || name.equals("STONE_SWORD") || name.equals("WOODEN_SWORD") || name.equals("GOLDEN_SWORD");
        if (!isSword) {
            // Crowd-control cleanse: sneak + left-click with any non-sword item
            if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
                // The caster is included, since its distance is zero. The value from
                // getCleanseHealHearts is added straight to health and capped at max health. With
                // radius 5, players within a squared distance of 25 are affected.
                if (plugin.getTalentService().canUseCleanse(p)) {
                    int radius = plugin.getTalentService().getCleanseRadius();
                    double heal = plugin.getTalentService().getCleanseHealHearts();
                    for (Player t : p.getWorld().getPlayers()) {
                        if (t.getLocation().distanceSquared(p.getLocation()) <= (radius*radius)) {
                            try { t.setHealth(Math.min(t.getMaxHealth(), t.getHealth() + heal)); } catch (Throwable ignored) {}
                            // remove some negative effects
                            try {
                                PotionEffectType[] neg = new PotionEffectType[] { PotionEffectType.POISON, PotionEffectType.WITHER, PotionEffectType.SLOW, PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS, PotionEffectType.HUNGER, PotionEffectType.SLOW_DIGGING, PotionEffectType.UNLUCK };
                                // Null entries are skipped, so a missing effect constant does not
                                // stop the others from being removed.
                                for (PotionEffectType et : neg) if (et != null) t.removePotionEffect(et);
                            } catch (Throwable ignored) {}
                            try { CompatActionBar.send(t, Lang.t("actionbar-healed")); } catch (Throwable ignored) {}
                        }
                    }
                    try {
                        p.getWorld().playSound(p.getLocation(), CompatSound.parse("BLOCK_BEACON_ACTIVATE", Sound.BLOCK_BEACON_ACTIVATE), 0.8f, 1.3f);
                        p.getWorld().spawnParticle(Particle.HEART, p.getLocation().add(0,1,0), 20, 1.2,0.6,1.2, 0.02);
                        try { CompatActionBar.send(p, Lang.t("actionbar-cleanse")); } catch (Throwable ignored) {}
                    } catch (Throwable ignored) {}
                }
            }
            // Bridge macro: sneak + right-click with blocks to quick-place in line forward
            if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // The bridge needs a placeable block in hand, a size above zero and the service's
                // permission check.
                if (inHand.getType().isBlock()) {
                    int size = plugin.getTalentService().getBridgeMacroSize(p);
                    if (size > 0 && plugin.getTalentService().canUseBridge(p)) {
                        // place forward N blocks along facing horizontally, one level below the feet
                        Location base = p.getLocation().clone();
                        Vector dir = base.getDirection();
                        BlockFace face = yawToFace(dir);
                        placeBridgeLine(p, base.getBlock().getRelative(BlockFace.DOWN), face, inHand.getType(), size);
                    }
                }
            }
            // A non-sword item never reaches the warcry path, whatever the click.
            return;
        }
        // Sneaking with a sword and clicking in any way triggers warcry once the service allows
        // it. Speed lasts the warcry duration in ticks, so 8 s gives 160 ticks.
        if (!plugin.getTalentService().canUseWarcry(p)) return;
        plugin.getTalentService().activateWarcry(p);
        // Apply Speed I for the warcry duration
        try {
            int dur = plugin.getTalentService().getWarcryDurationSeconds();
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, dur*20, 0, true, true, true));
            // VFX/SFX + ActionBar notice
            p.getWorld().playSound(p.getLocation(), CompatSound.parse("ENTITY_WITHER_SPAWN", Sound.ENTITY_WITHER_SPAWN), 0.7f, 1.2f);
            // SONIC_BOOM is spawned for this player only.
            p.spawnParticle(Particle.SONIC_BOOM, p.getLocation().add(0,1,0), 1, 0,0,0, 0);
            try { CompatActionBar.send(p, Lang.t("actionbar-warcry")); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * Any move, including a head turn, re-applies 60 ticks of haste, so the haste runs out about 3
     * seconds after the player stops moving. Haste level 2 gives amplifier 1, which is Haste II.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!talentsEnabled()) return;
        Player p = event.getPlayer();
        // Add Haste aura while on own island, level scaled
        int haste = plugin.getTalentService().getIslandHasteLevel(p);
        if (haste > 0) {
            try {
                // amplifier is 0-based
                int amp = Math.max(0, haste - 1);
                p.addPotionEffect(new PotionEffect(PotionEffectType.FAST_DIGGING, 60, amp, true, false, false));
            } catch (Throwable ignored) {}
        }
        // Healer aura / feeder aura AoE nearby
        try {
            double hearts = plugin.getTalentService().getHealAuraHeartsPerTick(p);
            int food = plugin.getTalentService().getFeedAuraFoodPoints(p);
            // The heal and feed aura skips the caster and reaches other players within a fixed 8
            // blocks. It needs the service's tick check and needs the caster out of combat, which
            // the markCombat calls in the damage handlers keep up to date. Food is capped at 20.
            if ((hearts > 0 || food > 0) && plugin.getTalentService().canTickHealAura(p) && plugin.getTalentService().isOutOfCombat(p)) {
                double radius = 8.0;
                for (Player t : p.getWorld().getPlayers()) {
                    if (t.getUniqueId().equals(p.getUniqueId())) continue;
                    if (t.getLocation().distanceSquared(p.getLocation()) <= (radius*radius)) {
                        if (hearts > 0) {
                            try { t.setHealth(Math.min(t.getMaxHealth(), t.getHealth() + hearts)); } catch (Throwable ignored) {}
                        }
                        if (food > 0) {
                            try { t.setFoodLevel(Math.min(20, t.getFoodLevel() + food)); } catch (Throwable ignored) {}
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Build aura: press-to-activate while sneaking with pickaxe
        try {
            if (plugin.getTalentService().canUseBuildBoost(p) && p.isSneaking() && p.getInventory().getItemInMainHand().getType().toString().endsWith("PICKAXE")) {
                plugin.getTalentService().markBuildBoostUsed(p);
                int dur = plugin.getTalentService().getBuildBoostDurationSeconds();
                int radius = plugin.getTalentService().getBuildBoostRadius();
                for (Player t : p.getWorld().getPlayers()) {
                    if (t.getLocation().distanceSquared(p.getLocation()) <= (radius*radius)) {
                        try {
                            t.addPotionEffect(new PotionEffect(PotionEffectType.FAST_DIGGING, dur*20, 0, true, true, true));
                        } catch (Throwable ignored) {}
                        try { CompatActionBar.send(t, Lang.t("actionbar-build-aura")); } catch (Throwable ignored) {}
                    }
                }
                try { p.playSound(p.getLocation(), CompatSound.parse("BLOCK_BEACON_POWER_SELECT", Sound.BLOCK_BEACON_POWER_SELECT), 0.8f, 1.1f); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The face is chosen from the larger horizontal component of the look vector. For example,
     * x=-0.7 and z=0.3 give WEST; ties, including looking straight up or down, go to the Z axis,
     * with zero giving NORTH.
     */
    private BlockFace yawToFace(Vector dir) {
        double x = dir.getX(); double z = dir.getZ();
        if (Math.abs(x) > Math.abs(z)) return x > 0 ? BlockFace.EAST : BlockFace.WEST;
        return z > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /**
     * The line runs for size steps and places only into AIR. Occupied cells are skipped but still
     * count, so size 5 with one cell filled places at most 4 blocks. The sound plays even when
     * nothing was placed.
     */
    private void placeBridgeLine(Player p, Block startBelow, BlockFace face, Material mat, int size) {
        Block b = startBelow;
        // A single-item copy of the held stack is what removeItem takes and what is handed back,
        // so the item removed matches the held item.
        ItemStack one = p.getInventory().getItemInMainHand().clone();
        one.setAmount(1);
        for (int i = 0; i < size; i++) {
            b = b.getRelative(face);
            // if air, place
            if (b.getType() == Material.AIR) {
                // Each block takes one item from the inventory; with none left the line ends.
                if (!p.getInventory().removeItem(one).isEmpty()) break;
                // The state is captured before setType so the place event can report what was
                // replaced. Physics are off, and the event's against-block is the previous cell in
                // the line.
                BlockState replaced = b.getState();
                try { b.setType(mat, false); } catch (Throwable ignored) {}
                // Placed as the player would place it, so protection can refuse the block: it then
                // goes back with its item, and the line ends there.
                BlockPlaceEvent placed = new BlockPlaceEvent(b, replaced, b.getRelative(-face.getModX(), 0, -face.getModZ()), one, p, true);
                Bukkit.getPluginManager().callEvent(placed);
                if (placed.isCancelled()) { b.setType(Material.AIR, false); p.getInventory().addItem(one); break; }
            }
        }
        try { p.getWorld().playSound(p.getLocation(), CompatSound.parse("BLOCK_WOOL_PLACE", Sound.BLOCK_WOOL_PLACE), 0.6f, 1.1f); } catch (Throwable ignored) {}
    }

    /**
     * Any damage to a player, including mob and arrow hits, puts that player in combat. Explosion,
     * fire, fire tick, lava and fall damage are scaled: 10 × 0.7 = 7.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!talentsEnabled()) return;
        if (!(event.getEntity() instanceof Player)) return;
        Player p = (Player) event.getEntity();
        // Mark combat to suppress out-of-combat auras
        try { plugin.getTalentService().markCombat(p); } catch (Throwable ignored) {}
        // Explosion, fire, lava and fall damage mitigation
        EntityDamageEvent.DamageCause c = event.getCause();
        if (c == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION || c == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION || c == EntityDamageEvent.DamageCause.FIRE || c == EntityDamageEvent.DamageCause.FIRE_TICK || c == EntityDamageEvent.DamageCause.LAVA || c == EntityDamageEvent.DamageCause.FALL) {
            double scale = plugin.getTalentService().getExplosionDamageScale(p);
            event.setDamage(event.getDamage() * scale);
        }
        // Last-stand regen at <20% HP
        try {
            // The event fires before damage is applied, so this checks health from before the hit.
            // With max 20, health under 4 qualifies. It then schedules +1 health at 20, 40 and 60
            // ticks, 3 health in all, capped at max. Max health falls back to 20 when the
            // attribute is missing.
            double max = p.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null ? p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue() : 20.0;
            if (p.getHealth() / Math.max(1.0, max) < 0.20 && plugin.getTalentService().canTriggerLowHpRegen(p)) {
                for (int i = 1; i <= 3; i++) {
                    int delay = i * 20; // 1s, 2s, 3s
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        try { p.setHealth(Math.min(p.getMaxHealth(), p.getHealth() + 1.0)); } catch (Throwable ignored) {}
                    }, delay);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The player's velocity is scaled by (1 − resist) for any velocity change that raises this
     * event, not only knockback. Resist 0.25 leaves 75%, and resist at or above 1 sets it to zero.
     */
    @EventHandler(ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent event) {
        if (!talentsEnabled()) return;
        Player p = event.getPlayer();
        double resist = plugin.getTalentService().getKnockbackResist(p);
        if (resist <= 0) return;
        // Scale incoming velocity by (1 - resist)
        event.setVelocity(event.getVelocity().multiply(Math.max(0.0, 1.0 - resist)));
    }
}
