// Part of the stand-in server: entities. They have a place, health, effects, tags and metadata; no AI and no physics.
package org.zalrano.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Wither;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class SEntity implements Entity {
    private static final Set<EntityType> MONSTERS = Set.of(EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED, EntityType.SKELETON,
            EntityType.STRAY, EntityType.WITHER_SKELETON, EntityType.CREEPER, EntityType.SPIDER, EntityType.CAVE_SPIDER, EntityType.SILVERFISH,
            EntityType.ENDERMITE, EntityType.ENDERMAN, EntityType.BLAZE, EntityType.WITCH, EntityType.PILLAGER, EntityType.VINDICATOR,
            EntityType.EVOKER, EntityType.ILLUSIONER, EntityType.RAVAGER, EntityType.VEX);
    private static final Set<EntityType> ANIMALS = Set.of(EntityType.COW, EntityType.PIG, EntityType.SHEEP, EntityType.CHICKEN,
            EntityType.HORSE, EntityType.LLAMA, EntityType.CAMEL, EntityType.WOLF, EntityType.CAT, EntityType.FOX);

    final StandInServer server;
    private final UUID uuid;
    private final int id;
    private final EntityType type;
    Location location;
    private Vector velocity = new Vector();
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private String customName;
    private boolean invulnerable, gravity = true;
    private float fallDistance;
    private int fireTicks;
    private EntityDamageEvent lastDamage;
    boolean dead;

    SEntity(SWorld world, Location l, EntityType type, UUID uuid) {
        this.server = world.server; this.type = type; this.uuid = uuid; this.id = world.server.nextEntityId();
        this.location = l.clone();
        this.location.setWorld(world);
    }

    /** An entity of that type, not yet in its world. */
    static SEntity create(SWorld w, Location l, EntityType type) {
        if (type == EntityType.WITHER) return new SWither(w, l);
        if (MONSTERS.contains(type)) return new SMonster(w, l, type);
        if (ANIMALS.contains(type)) return new SAnimal(w, l, type);
        return switch (type) {
            case ARROW -> new SArrow(w, l);
            case FIREWORK -> new SFirework(w, l);
            case PRIMED_TNT -> new STnt(w, l);
            case DROPPED_ITEM -> new SItem(w, l, new ItemStack(org.bukkit.Material.STONE));
            case BOAT, MINECART -> new SVehicle(w, l, type);
            default -> type.isAlive() ? new SMob(w, l, type) : new SEntity(w, l, type, UUID.randomUUID());
        };
    }

    SWorld sworld() { return (SWorld) location.getWorld(); }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return id; }
    @Override public EntityType getType() { return type; }
    /**
     * Without a custom name this gives the lower-case enum constant, such as zombie for ZOMBIE or
     * primed_tnt for PRIMED_TNT, while Bukkit gives the entity type's display name, such as
     * Zombie.
     */
    @Override public String getName() { return customName != null ? customName : type.name().toLowerCase(); }
    @Override public Server getServer() { return server; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean teleport(Location l) { return teleport(l, TeleportCause.PLUGIN); }

    @Override
    public boolean teleport(Location l, TeleportCause cause) {
        // The cause is ignored and no event is fired here; on a real server, teleporting a player
        // fires PlayerTeleportEvent, and a listener can cancel it.
        if (dead) return false;
        moveTo(l);
        return true;
    }

    /** Puts the entity at the location, in that location's world. */
    void moveTo(Location l) {
        SWorld from = sworld();
        location = l.clone();
        if (from != l.getWorld() && !(this instanceof Player)) {
            from.entities.remove(this);
            ((SWorld) l.getWorld()).track(this);
        }
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }

    @Override
    public boolean isOnGround() {
        return sworld().typeAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01), location.getBlockZ()).isSolid();
    }

    @Override public void setFallDistance(float d) { fallDistance = d; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFireTicks(int t) { fireTicks = t; }
    @Override public int getFireTicks() { return fireTicks; }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }

    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead; }

    @Override
    public void remove() {
        dead = true;
        sworld().entities.remove(this);
    }

    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public boolean removeScoreboardTag(String tag) { return tags.remove(tag); }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    /**
     * Ignored here; in Bukkit this decides whether the custom name is shown above the entity.
     */
    @Override public void setCustomNameVisible(boolean visible) {}
    @Override public void setInvulnerable(boolean inv) { invulnerable = inv; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setGravity(boolean g) { gravity = g; }
    @Override public boolean hasGravity() { return gravity; }
    /**
     * Ignored here; in Bukkit a silent entity makes no sounds.
     */
    @Override public void setSilent(boolean silent) {}
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    @Override public void setLastDamageCause(EntityDamageEvent e) { lastDamage = e; }
    @Override public void sendMessage(String message) {}

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> l = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        l.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        l.add(value);
    }

    @Override public List<MetadataValue> getMetadata(String key) { return List.copyOf(metadata.getOrDefault(key, List.of())); }
    @Override public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }

    @Override
    public void removeMetadata(String key, Plugin owner) {
        List<MetadataValue> l = metadata.get(key);
        if (l != null) l.removeIf(v -> v.getOwningPlugin() == owner);
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** What the `entities` line prints. */
    String describe() {
        Location l = location;
        return "#" + id + " " + type + (customName != null ? " \"" + customName + "\"" : "") + " at " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    /** A living entity: health from its max-health attribute, potion effects, and death. */
    static class SLiving extends SEntity implements LivingEntity {
        private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
        private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
        private double health;
        private int noDamageTicks, air = 300;
        private boolean ai = true;
        Player killer;

        SLiving(SWorld w, Location l, EntityType type, UUID uuid) {
            super(w, l, type, uuid);
            health = getMaxHealth();
        }

        @Override
        public AttributeInstance getAttribute(Attribute a) {
            return attributes.computeIfAbsent(a, x -> new AttributeInstance(x) {
                @Override public void setBaseValue(double v) { super.setBaseValue(v); clampHealth(); }
                @Override public void addModifier(org.bukkit.attribute.AttributeModifier m) { super.addModifier(m); clampHealth(); }
                @Override public void removeModifier(org.bukkit.attribute.AttributeModifier m) { super.removeModifier(m); clampHealth(); }
            });
        }

        private void clampHealth() { if (health > getMaxHealth()) health = getMaxHealth(); }

        @Override public double getHealth() { return health; }

        @Override
        public void setHealth(double h) {
            if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + h + ")");
            health = h;
            if (h <= 0 && !dead) die();
        }

        @Override public double getMaxHealth() { return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); }
        @Override public void setMaxHealth(double h) { getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(h); }
        @Override public void damage(double amount) { hurt(amount, null, DamageCause.CUSTOM); }
        @Override public void damage(double amount, Entity source) { hurt(amount, source, source == null ? DamageCause.CUSTOM : DamageCause.ENTITY_ATTACK); }

        /** Fires the damage event and applies what is left of the damage. */
        void hurt(double amount, Entity source, DamageCause cause) {
            // noDamageTicks is never checked, so every hit lands in full; during the
            // invulnerability window after a hit, a real server applies only the amount by which a
            // new hit exceeds the previous one.
            if (dead) return;
            if (isInvulnerable() && cause != DamageCause.VOID) return;
            EntityDamageEvent e = source != null ? new EntityDamageByEntityEvent(source, this, cause, amount) : new EntityDamageEvent(this, cause, amount);
            server.pluginManager.callEvent(e);
            if (e.isCancelled()) return;
            setLastDamageCause(e);
            if (source instanceof Player p) killer = p;
            else if (source instanceof org.bukkit.entity.Projectile pr && pr.getShooter() instanceof Player p) killer = p;
            health = Math.max(0, health - e.getFinalDamage());
            if (health <= 0) die();
        }

        void die() {
            dead = true;
            // The drop list starts empty and the experience at 0, so only items a listener adds
            // are dropped; a real server fills the list from the entity's loot before firing the
            // event.
            List<ItemStack> drops = new ArrayList<>();
            server.pluginManager.callEvent(new EntityDeathEvent(this, drops, 0));
            for (ItemStack it : drops) if (it != null) getWorld().dropItem(location, it);
            remove();
        }

        @Override public boolean addPotionEffect(PotionEffect effect) { return addPotionEffect(effect, false); }

        @Override
        public boolean addPotionEffect(PotionEffect effect, boolean force) {
            PotionEffect old = effects.get(effect.getType());
            EntityPotionEffectEvent e = new EntityPotionEffectEvent(this, old, effect, old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED);
            if (server.pluginManager.fire(e).isCancelled()) return false;
            effects.put(effect.getType(), effect);
            return true;
        }

        @Override
        public void removePotionEffect(PotionEffectType type) {
            PotionEffect old = effects.get(type);
            if (old == null) return;
            if (server.pluginManager.fire(new EntityPotionEffectEvent(this, old, null, EntityPotionEffectEvent.Action.REMOVED)).isCancelled()) return;
            effects.remove(type);
        }

        @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
        @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
        @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }

        /** Counts the effects down by one tick and drops those that ran out. */
        void tickEffects() {
            for (PotionEffect pe : List.copyOf(effects.values())) {
                if (pe.getDuration() <= 1) effects.remove(pe.getType());
                else effects.put(pe.getType(), new PotionEffect(pe.getType(), pe.getDuration() - 1, pe.getAmplifier(), pe.isAmbient(), pe.hasParticles(), pe.hasIcon()));
            }
            if (noDamageTicks > 0) noDamageTicks--;
        }

        @Override public int getRemainingAir() { return air; }
        @Override public void setRemainingAir(int t) { air = t; }
        @Override public int getMaximumAir() { return 300; }
        @Override public int getNoDamageTicks() { return noDamageTicks; }
        @Override public void setNoDamageTicks(int t) { noDamageTicks = t; }
        @Override public Player getKiller() { return killer; }
        @Override public void setAI(boolean ai) { this.ai = ai; }
        @Override public boolean hasAI() { return ai; }
        /**
         * Both setters are no-ops here; in Bukkit they control despawning when no player is near
         * and whether the mob picks up items.
         */
        @Override public void setRemoveWhenFarAway(boolean remove) {}
        @Override public void setCanPickupItems(boolean pickup) {}
        /**
         * Every living type gets an eye height of 1.62 here; in Minecraft that is a standing
         * player's eye height, and other entities use their own.
         */
        @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

        @Override
        public EntityEquipment getEquipment() {
            // A new map is made on every call, so an item set through one returned object is not
            // seen through the next; on a real server the equipment stays on the entity, and only
            // the main hand is covered here.
            Map<String, ItemStack> hand = new HashMap<>();
            return new EntityEquipment() {
                @Override public ItemStack getItemInMainHand() { return hand.get("main"); }
                @Override public void setItemInMainHand(ItemStack item) { hand.put("main", item); }
            };
        }

        @Override
        String describe() { return super.describe() + " health " + Math.round(health * 10) / 10.0 + "/" + Math.round(getMaxHealth() * 10) / 10.0; }
    }

    static class SMob extends SLiving implements org.bukkit.entity.Creature {
        private LivingEntity target;

        SMob(SWorld w, Location l, EntityType type) {
            super(w, l, type, UUID.randomUUID());
            if (type == EntityType.IRON_GOLEM) { setMaxHealth(100); setHealth(100); }
        }

        @Override public void setTarget(LivingEntity target) { this.target = target; }
        @Override public LivingEntity getTarget() { return target != null && target.isDead() ? null : target; }
    }

    static class SMonster extends SMob implements Monster {
        SMonster(SWorld w, Location l, EntityType type) { super(w, l, type); }
    }

    static class SAnimal extends SMob implements Animals {
        SAnimal(SWorld w, Location l, EntityType type) { super(w, l, type); }
    }

    static class SWither extends SMonster implements Wither {
        SWither(SWorld w, Location l) {
            super(w, l, EntityType.WITHER);
            setMaxHealth(300);
            setHealth(300);
        }
    }

    static class SItem extends SEntity implements Item {
        private ItemStack stack;

        SItem(SWorld w, Location l, ItemStack stack) { super(w, l, EntityType.DROPPED_ITEM, UUID.randomUUID()); this.stack = stack.clone(); }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public void setItemStack(ItemStack s) { stack = s.clone(); }
        @Override String describe() { return super.describe() + " " + stack.getType() + " x" + stack.getAmount(); }
    }

    static class SArrow extends SEntity implements Arrow {
        private ProjectileSource shooter;
        private double damage = 2;
        private int pierce;

        SArrow(SWorld w, Location l) { super(w, l, EntityType.ARROW, UUID.randomUUID()); }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource s) { shooter = s; }
        @Override public double getDamage() { return damage; }
        @Override public void setDamage(double d) { damage = d; }
        @Override public int getPierceLevel() { return pierce; }
        @Override public void setPierceLevel(int p) { pierce = p; }
    }

    static class SFirework extends SEntity implements Firework {
        private FireworkMeta meta = new SItemMeta(org.bukkit.Material.PAPER);

        SFirework(SWorld w, Location l) { super(w, l, EntityType.FIREWORK, UUID.randomUUID()); }

        @Override public FireworkMeta getFireworkMeta() { return (FireworkMeta) meta.clone(); }
        @Override public void setFireworkMeta(FireworkMeta m) { meta = (FireworkMeta) m.clone(); }
    }

    static class STnt extends SEntity implements TNTPrimed {
        private int fuse = 80;

        STnt(SWorld w, Location l) { super(w, l, EntityType.PRIMED_TNT, UUID.randomUUID()); }

        @Override public void setFuseTicks(int t) { fuse = t; }
        @Override public int getFuseTicks() { return fuse; }
    }

    static class SVehicle extends SEntity implements Vehicle {
        SVehicle(SWorld w, Location l, EntityType type) { super(w, l, type, UUID.randomUUID()); }
    }
}
