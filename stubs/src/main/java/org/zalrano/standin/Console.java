// Part of the stand-in server: the typed console lines (see the README's table) and the events each fires.
package org.zalrano.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;

public class Console {
    private final StandInServer s;

    Console(StandInServer server) { this.s = server; }

    /** Runs one line; a mistake in it prints a line starting with "[server]" and nothing else happens. */
    void run(String line) {
        // A completion keeps its trailing space: "tab NAME /is " completes an empty word.
        line = line.stripLeading().startsWith("tab ") ? line.stripLeading() : line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            if (line.startsWith("/")) { s.dispatchCommand(s.getConsoleSender(), line.substring(1)); return; }
            String[] a = line.split(" +");
            if (a.length > 1 && a[1].startsWith("/")) {
                SPlayer p = s.player(a[0]);
                String cmd = line.substring(line.indexOf('/') + 1);
                s.out("[" + p.getName() + " types] /" + cmd);
                p.performCommand(cmd);
                return;
            }
            command(a, line);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            s.out("[server] " + (e.getMessage() != null && e instanceof IllegalArgumentException ? e.getMessage() : "bad line: " + line));
        }
    }

    private void command(String[] a, String line) {
        switch (a[0]) {
            case "join" -> join(a[1]);
            case "quit" -> s.player(a[1]).quit(null);
            case "op" -> { s.player(a[1]).setOp(true); s.out("[server] " + a[1] + " is op"); }
            case "perm" -> s.player(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3]));
            case "sneak" -> s.player(a[1]).setSneaking(Boolean.parseBoolean(a[2]));
            case "tab" -> tab(s.player(a[1]), line.substring(line.indexOf('/') + 1));
            case "chat" -> chat(s.player(a[1]), line.substring(line.indexOf(a[1]) + a[1].length()).strip());
            case "click" -> click(s.player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3] : "left");
            case "close" -> s.player(a[1]).closeInventory();
            case "inv" -> inv(s.player(a[1]));
            case "items" -> print(s.player(a[1]).getInventory(), a[1] + " items");
            case "give" -> s.player(a[1]).getInventory().addItem(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "status" -> status(s.player(a[1]));
            case "tp" -> {
                Location to = new Location(world(a[2]), d(a[3]), d(a[4]), d(a[5]));
                if (a[1].startsWith("#")) entity(a[1]).teleport(to); else tp(s.player(a[1]), to);
            }
            case "break" -> breakBlock(s.player(a[1]), at(s.player(a[1]), a, 2));
            case "place" -> place(s.player(a[1]), at(s.player(a[1]), a, 2), material(a[5]));
            case "interact" -> interact(s.player(a[1]), at(s.player(a[1]), a, 2), a.length > 5 && a[5].equals("left"));
            case "block" -> { Block b = world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4])); s.out("[block] " + b.getType() + " " + b.getBiome()); }
            case "count" -> count(world(a[1]), i(a[2]), i(a[3]), i(a[4]), i(a[5]), i(a[6]), i(a[7]));
            case "spawn" -> spawn(world(a[1]), i(a[2]), i(a[3]), i(a[4]), a[5]);
            case "entities" -> { for (Entity e : world(a[1]).getEntities()) s.out("[entity] " + ((SEntity) e).describe()); }
            case "attack" -> living(a[2]).hurt(d(a[3]), s.player(a[1]), DamageCause.ENTITY_ATTACK);
            case "hurt" -> s.player(a[2]).hurt(d(a[3]), entity(a[1]), DamageCause.ENTITY_ATTACK);
            case "damage" -> (a[1].startsWith("#") ? living(a[1]) : s.player(a[1])).hurt(d(a[3]), null, DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "die" -> s.player(a[1]).setHealth(0);
            case "respawn" -> s.player(a[1]).respawn();
            case "portal" -> portal(s.player(a[1]), a[2].equals("end"));
            case "flow" -> flow(world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4])), world(a[1]).getBlockAt(i(a[5]), i(a[6]), i(a[7])));
            case "explode" -> explode((SWorld) world(a[1]), new Location(world(a[1]), i(a[2]), i(a[3]), i(a[4])), a.length > 5 ? Float.parseFloat(a[5]) : 4f,
                    a.length > 6 ? SEntity.create((SWorld) world(a[1]), new Location(world(a[1]), i(a[2]), i(a[3]), i(a[4])), EntityType.valueOf(a[6].toUpperCase(Locale.ROOT))) : null, null);
            case "blast" -> explode((SWorld) world(a[1]), new Location(world(a[1]), i(a[2]), i(a[3]), i(a[4])), a.length > 5 ? Float.parseFloat(a[5]) : 4f, null,
                    world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4])));
            case "bucket" -> bucket(s.player(a[1]), at(s.player(a[1]), a, 2), a.length > 5 && a[5].equals("fill"));
            case "grief" -> grief(entity(a[1]), i(a[2]), i(a[3]), i(a[4]));
            case "ride" -> ride(s.player(a[1]), vehicle(a[2]));
            case "hit" -> hit(s.player(a[1]), vehicle(a[2]));
            case "ignite" -> ignite(world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4])));
            case "fish" -> fish(s.player(a[1]));
            case "breed" -> breed(s.player(a[1]), EntityType.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "craft" -> craft(s.player(a[1]), material(a[2]));
            case "enchant" -> { SPlayer p = s.player(a[1]); s.pluginManager.callEvent(new EnchantItemEvent(p, p.getInventory().getItemInMainHand(), 30)); }
            case "brew" -> { SPlayer p = s.player(a[1]); s.pluginManager.callEvent(new BrewEvent(p.getLocation().getBlock())); }
            case "kill" -> kill(s.player(a[1]), EntityType.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "money" -> money(a);
            case "wait" -> s.ticks(i(a[1]));
            case "stop" -> s.stop();
            default -> s.out("[server] unknown line: " + line);
        }
    }

    private static double d(String v) { return Double.parseDouble(v); }
    private static int i(String v) { return Integer.parseInt(v); }

    private World world(String name) {
        World w = s.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no material " + name);
        return m;
    }

    private static Block at(Player p, String[] a, int from) { return p.getWorld().getBlockAt(i(a[from]), i(a[from + 1]), i(a[from + 2])); }

    private Entity entity(String id) {
        for (World w : s.getWorlds()) for (Entity e : w.getEntities()) if (String.valueOf(e.getEntityId()).equals(id.replace("#", ""))) return e;
        throw new IllegalArgumentException("no entity #" + id);
    }

    private SEntity.SLiving living(String id) {
        if (entity(id) instanceof SEntity.SLiving l) return l;
        throw new IllegalArgumentException("entity #" + id + " is not alive");
    }

    private void join(String name) {
        if (s.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        SPlayer p;
        synchronized (s.known) {
            p = s.known.get(name.toLowerCase(Locale.ROOT));
            if (p == null) {
                p = new SPlayer((SWorld) s.getWorlds().get(0), name);
                s.known.put(name.toLowerCase(Locale.ROOT), p);
            } else {
                p.setPlayedBefore();
            }
        }
        p.online = true;
        s.online.add(p);
        s.out("[server] " + name + " joined (" + p.getUniqueId() + ")");
        s.pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void tab(SPlayer p, String text) {
        String[] parts = text.split(" ", -1);
        PluginCommand cmd = s.commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (cmd == null || cmd.getTabCompleter() == null) { s.out("[" + p.getName() + " tab]"); return; }
        List<String> out = cmd.getTabCompleter().onTabComplete(p, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        s.out("[" + p.getName() + " tab] " + (out == null ? "" : String.join(", ", out)));
    }

    private void chat(SPlayer p, String text) {
        AsyncPlayerChatEvent e = s.pluginManager.fire(new AsyncPlayerChatEvent(true, p, text));
        if (!e.isCancelled()) s.out("[chat] <" + p.getName() + "> " + e.getMessage());
    }

    /** A click in the open screen; unless a handler cancels it, the player takes the item. */
    private void click(SPlayer p, int raw, String how) {
        SInventory.SView v = p.view();
        if (v == null) throw new IllegalArgumentException(p.getName() + " has no open inventory");
        if (raw < 0 || raw >= v.getTopInventory().getSize() + 36) throw new IllegalArgumentException("no slot " + raw);
        ClickType type = switch (how) { case "right" -> ClickType.RIGHT; case "shift" -> ClickType.SHIFT_LEFT; default -> ClickType.LEFT; };
        InventoryClickEvent e = s.pluginManager.fire(new InventoryClickEvent(v, raw, type));
        if (e.isCancelled() || p.view() != v || raw >= v.getTopInventory().getSize()) return;
        ItemStack it = v.getTopInventory().getItem(raw);
        if (it != null) {
            v.getTopInventory().clear(raw);
            p.getInventory().addItem(it);
        }
    }

    private void inv(SPlayer p) {
        SInventory.SView v = p.view();
        if (v == null) { s.out("[" + p.getName() + " inv] nothing open"); return; }
        print(v.getTopInventory(), p.getName() + " inv");
    }

    private void print(Inventory inv, String label) {
        s.out("[" + label + "] " + ((SInventory) inv).title + " (" + inv.getSize() + ")");
        for (int n = 0; n < inv.getSize(); n++) {
            ItemStack it = inv.getItem(n);
            if (it == null) continue;
            ItemMeta m = it.hasItemMeta() ? it.getItemMeta() : null;
            s.out("  " + n + ": " + it.getType() + " x" + it.getAmount() + (m != null ? " " + m : ""));
        }
    }

    private void status(SPlayer p) {
        Location l = p.getLocation();
        StringBuilder b = new StringBuilder("[" + p.getName() + " status] " + l.getWorld().getName() + " "
                + Math.round(l.getX() * 10) / 10.0 + " " + Math.round(l.getY() * 10) / 10.0 + " " + Math.round(l.getZ() * 10) / 10.0
                + " health " + Math.round(p.getHealth() * 10) / 10.0 + "/" + Math.round(p.getMaxHealth() * 10) / 10.0
                + " " + p.getGameMode() + " balance " + s.economy.getBalance(p) + (p.isDead() ? " dead" : "")
                + (p.getAllowFlight() ? " may-fly" : "") + (p.isFlying() ? " flying" : "")
                + (p.getWorldBorder() != null ? " border(" + p.getWorldBorder() + ")" : ""));
        for (PotionEffect pe : p.getActivePotionEffects()) b.append(" ").append(pe);
        s.out(b.toString());
    }

    /** In the same world a walk (move event); into another world a teleport. */
    private void tp(SPlayer p, Location to) {
        if (to.getWorld() != p.getWorld()) { p.teleport(to, TeleportCause.COMMAND); return; }
        Location from = p.getLocation();
        to.setYaw(from.getYaw());
        to.setPitch(from.getPitch());
        PlayerMoveEvent e = s.pluginManager.fire(new PlayerMoveEvent(p, from, to));
        if (e.isCancelled()) { s.out("[" + p.getName() + " move cancelled]"); return; }
        if (p.getLocation().equals(from)) p.moveTo(e.getTo(), from);
    }

    private void breakBlock(SPlayer p, Block b) {
        Material m = b.getType();
        if (m.isAir()) throw new IllegalArgumentException("nothing to break at " + b);
        BlockBreakEvent e = s.pluginManager.fire(new BlockBreakEvent(b, p));
        if (e.isCancelled()) { s.out("[" + p.getName() + " break cancelled]"); return; }
        Inventory contents = b.getState() instanceof Container c ? c.getInventory() : null;
        b.setType(Material.AIR);
        // Only stone and grass blocks drop something other than themselves here, and the tool
        // plays no part; on a server ores, glass and many other blocks drop something else or
        // nothing.
        Material drop = m == Material.STONE ? Material.COBBLESTONE : m == Material.GRASS_BLOCK ? Material.DIRT : m;
        Location at = b.getLocation().add(0.5, 0.5, 0.5);
        if (e.isDropItems() && drop.isItem()) b.getWorld().dropItemNaturally(at, new ItemStack(drop));
        if (contents != null) for (ItemStack it : contents.getContents()) if (it != null) b.getWorld().dropItemNaturally(at, it);
    }

    /** As on a server, the block is already there when the event fires, and goes back if a handler cancels. */
    private void place(SPlayer p, Block b, Material m) {
        ItemStack hand = new ItemStack(m);
        Material was = b.getType();
        b.setType(m);
        BlockPlaceEvent e = s.pluginManager.fire(new BlockPlaceEvent(b, hand, p));
        if (e.isCancelled()) { b.setType(was); s.out("[" + p.getName() + " place cancelled]"); return; }
        p.getInventory().removeItem(new ItemStack(m));
    }

    private void interact(SPlayer p, Block b, boolean left) {
        PlayerInteractEvent e = s.pluginManager.fire(new PlayerInteractEvent(p, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                p.getInventory().getItemInMainHand(), b));
        if (e.isCancelled()) { s.out("[" + p.getName() + " interact cancelled]"); return; }
        if (!left && b.getState() instanceof Container c) p.openInventory(c.getInventory());
    }

    private void count(World w, int x1, int y1, int z1, int x2, int y2, int z2) {
        Map<Material, Integer> n = new TreeMap<>();
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) n.merge(((SWorld) w).typeAt(x, y, z), 1, Integer::sum);
        StringBuilder b = new StringBuilder("[count]");
        n.forEach((m, c) -> b.append(' ').append(m).append('=').append(c));
        s.out(b.toString());
    }

    private void spawn(World w, int x, int y, int z, String type) {
        Entity e = w.spawnEntity(new Location(w, x + 0.5, y, z + 0.5), EntityType.valueOf(type.toUpperCase(Locale.ROOT)));
        s.out("[spawned] " + ((SEntity) e).describe() + (e.isValid() && w.getEntities().contains(e) ? "" : " (cancelled)"));
    }

    private void portal(SPlayer p, boolean end) {
        Location from = p.getLocation();
        String base = from.getWorld().getName().replaceAll("_(nether|the_end)$", "");
        World target = s.getWorld(end ? base + "_the_end" : base + "_nether");
        // The nether target keeps the height and divides x and z by 8, so x 800 becomes 100, and
        // the end target is that world's spawn; a server instead looks for or builds a portal near
        // the nether point and sends end travel to the obsidian platform.
        Location to = target == null ? null : end ? target.getSpawnLocation() : new Location(target, from.getX() / 8, from.getY(), from.getZ() / 8);
        PlayerPortalEvent e = s.pluginManager.fire(new PlayerPortalEvent(p, from, to, end ? TeleportCause.END_PORTAL : TeleportCause.NETHER_PORTAL));
        if (e.isCancelled() || e.getTo() == null) { s.out("[" + p.getName() + " portal: no travel]"); return; }
        p.moveTo(e.getTo(), from);
    }

    /** A fluid flows into a block; where it meets the other fluid the block forms (cobblestone). */
    private void flow(Block from, Block to) {
        Material fluid = from.getType();
        if (fluid != Material.WATER && fluid != Material.LAVA) throw new IllegalArgumentException("no fluid at " + from);
        if (s.pluginManager.fire(new BlockFromToEvent(from, to)).isCancelled()) { s.out("[flow cancelled]"); return; }
        Material other = fluid == Material.WATER ? Material.LAVA : Material.WATER;
        boolean meets = to.getType() == other;
        for (BlockFace f : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN)) {
            if (to.getRelative(f).getType() == other) meets = true;
        }
        if (!meets) { to.setType(fluid); return; }
        // The block always forms cobblestone here; a server forms obsidian where water reaches a
        // lava source and stone where lava flows down into water.
        SBlock.SState state = new SBlock.SState((SBlock) to, Material.COBBLESTONE);
        if (s.pluginManager.fire(new BlockFormEvent(to, state)).isCancelled()) { s.out("[form cancelled]"); return; }
        to.setType(state.getType());
    }

    /** Blocks within the power's radius are destroyed, unless the handlers take them off the list; a block (a bed) explodes where one is given. */
    void explode(SWorld w, Location at, float power, Entity source, Block exploding) {
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(power);
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    // A block counts when its offset lies within a sphere of radius power, so
                    // power 4 takes offsets with x*x+y*y+z*z at most 16, and only air, bedrock and
                    // barrier are spared; a server instead casts rays that lose strength with
                    // distance and block blast resistance, so obsidian survives.
                    if (x * x + y * y + z * z > power * power) continue;
                    Block b = w.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    if (!b.getType().isAir() && b.getType() != Material.BEDROCK && b.getType() != Material.BARRIER) blocks.add(b);
                }
        Cancellable e = s.pluginManager.fire(exploding != null ? new BlockExplodeEvent(exploding, blocks)
                : new EntityExplodeEvent(source != null ? source : SEntity.create(w, at, EntityType.PRIMED_TNT), at, blocks));
        if (e.isCancelled()) { s.out("[explosion cancelled]"); return; }
        for (Block b : blocks) b.setType(Material.AIR);
        s.out("[explosion] " + blocks.size() + " blocks destroyed");
    }

    /** The player empties a water bucket into the block, or fills the bucket from it, unless a handler cancels. */
    private void bucket(SPlayer p, Block b, boolean fill) {
        if (s.pluginManager.fire(fill ? new PlayerBucketFillEvent(p, b) : new PlayerBucketEmptyEvent(p, b)).isCancelled()) { s.out("[" + p.getName() + " bucket cancelled]"); return; }
        b.setType(fill ? Material.AIR : Material.WATER);
        s.out("[" + p.getName() + " bucket] " + b.getType());
    }

    /** An entity (an enderman, say) takes the block away, unless a handler cancels it. */
    private void grief(Entity e, int x, int y, int z) {
        Block b = e.getWorld().getBlockAt(x, y, z);
        if (s.pluginManager.fire(new EntityChangeBlockEvent(e, b, Material.AIR)).isCancelled()) { s.out("[change block cancelled]"); return; }
        b.setType(Material.AIR);
        s.out("[block changed] " + b);
    }

    private Vehicle vehicle(String id) {
        if (entity(id) instanceof Vehicle v) return v;
        throw new IllegalArgumentException("entity #" + id + " is not a vehicle");
    }

    private void ride(SPlayer p, Vehicle v) {
        if (s.pluginManager.fire(new VehicleEnterEvent(v, p)).isCancelled()) { s.out("[" + p.getName() + " ride cancelled]"); return; }
        s.out("[" + p.getName() + " rides #" + v.getEntityId() + "]");
    }

    /** One hit breaks the vehicle: the damage event, then the destroy event. */
    private void hit(SPlayer p, Vehicle v) {
        if (s.pluginManager.fire(new VehicleDamageEvent(v, p)).isCancelled() || s.pluginManager.fire(new VehicleDestroyEvent(v, p)).isCancelled()) {
            s.out("[" + p.getName() + " hit cancelled]");
            return;
        }
        v.remove();
        s.out("[vehicle #" + v.getEntityId() + " destroyed]");
    }

    private void ignite(Block b) {
        if (s.pluginManager.fire(new BlockIgniteEvent(b, BlockIgniteEvent.IgniteCause.SPREAD, null)).isCancelled()) { s.out("[ignite cancelled]"); return; }
        b.setType(Material.FIRE);
        for (BlockFace f : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.DOWN)) {
            Block n = b.getRelative(f);
            // Only blocks whose names end in _LOG, _PLANKS, _LEAVES, _WOOL or BOOKSHELF burn here,
            // all at once; on a server fire spreads over ticks with chances by block, and more
            // kinds burn.
            if (!n.getType().name().matches(".*(_LOG|_PLANKS|_LEAVES|_WOOL|BOOKSHELF)")) continue;
            if (s.pluginManager.fire(new BlockBurnEvent(n)).isCancelled()) s.out("[burn cancelled] " + n);
            else n.setType(Material.AIR);
        }
    }

    private void fish(SPlayer p) {
        // Every catch is one cod here; a server draws it from its fishing loot.
        SEntity.SItem fish = new SEntity.SItem((SWorld) p.getWorld(), p.getLocation(), new ItemStack(Material.COD));
        if (!s.pluginManager.fire(new PlayerFishEvent(p, fish, PlayerFishEvent.State.CAUGHT_FISH)).isCancelled()) {
            p.getInventory().addItem(fish.getItemStack());
        }
    }

    private void breed(SPlayer p, EntityType type) {
        Entity child = p.getWorld().spawnEntity(p.getLocation(), type);
        if (!(child instanceof LivingEntity l)) throw new IllegalArgumentException(type + " cannot breed");
        if (s.pluginManager.fire(new EntityBreedEvent(l, p)).isCancelled()) child.remove();
    }

    private void craft(SPlayer p, Material result) {
        ItemStack out = new ItemStack(result);
        Inventory table = new SInventory(null, 9, "Crafting");
        table.setItem(0, out);
        SInventory.SView v = new SInventory.SView(p, table);
        if (!s.pluginManager.fire(new CraftItemEvent(() -> out.clone(), v, 0, ClickType.LEFT)).isCancelled()) p.getInventory().addItem(out);
    }

    private void kill(SPlayer p, EntityType type) {
        Entity e = p.getWorld().spawnEntity(p.getLocation().add(1, 0, 0), type);
        if (!(e instanceof SEntity.SLiving l)) throw new IllegalArgumentException(type + " is not alive");
        l.hurt(l.getHealth() + 1000, p, DamageCause.ENTITY_ATTACK);
    }

    private void money(String[] a) {
        org.bukkit.OfflinePlayer p = s.getOfflinePlayer(a[1]);
        if (a.length > 2) s.economy.set(p, d(a[2]));
        s.out("[money] " + p.getName() + " " + s.economy.getBalance(p));
    }

    /** What happens every tick: effects count down, and items next to a player are picked up. */
    void tickWorld() {
        for (World w : s.getWorlds()) {
            for (Entity e : w.getEntities()) {
                if (e instanceof SEntity.SLiving l && !l.isDead()) l.tickEffects();
                if (!(e instanceof SEntity.SItem item) || item.isDead()) continue;
                for (SPlayer p : s.online) {
                    if (p.isDead() || p.getWorld() != w || p.getLocation().distanceSquared(item.getLocation()) > 2.25) continue;
                    if (s.pluginManager.fire(new EntityPickupItemEvent(p, item)).isCancelled()) continue;
                    p.getInventory().addItem(item.getItemStack());
                    item.remove();
                    break;
                }
            }
        }
    }
}
