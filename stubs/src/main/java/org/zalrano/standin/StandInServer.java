// Stand-in for a Minecraft server: it loads the plug-in jar as a server does (plugin.yml, data folder,
// commands, events, scheduler, services) and takes typed lines from standard input (see Console).
package org.zalrano.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {
    private static final long TICK_MS = Long.getLong("standin.tick.ms", 50);

    private final File dir;
    private final Consumer<String> sink;
    final SPluginManager pluginManager = new SPluginManager(this);
    final SScheduler scheduler = new SScheduler();
    final SServices services = new SServices();
    final SEconomy economy = new SEconomy();
    private final ConsoleCommandSender console = new SConsole(this);
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    final Map<String, SPlayer> known = new LinkedHashMap<>();
    final List<SPlayer> online = new CopyOnWriteArrayList<>();
    final Map<String, PluginCommand> commands = new HashMap<>();
    final Console lines = new Console(this);
    private int nextEntityId = 1;
    private boolean stopped;

    public StandInServer(File dir, Consumer<String> sink) {
        this.dir = dir;
        this.sink = sink;
    }

    /** Makes the default world, registers Vault, then loads and enables the plug-in from its jar or folder. */
    public JavaPlugin start(File pluginSource) throws Exception {
        Bukkit.setServer(this);
        dir.mkdirs();
        createWorld(new WorldCreator("world"));
        pluginManager.add(new VaultPlugin(this));
        services.register(net.milkbowl.vault.economy.Economy.class, economy, pluginManager.getPlugin("Vault"), org.bukkit.plugin.ServicePriority.Normal);
        JavaPlugin plugin = load(pluginSource);
        out("[server] " + plugin.getName() + " " + (plugin.isEnabled() ? "enabled" : "NOT enabled"));
        return plugin;
    }

    private JavaPlugin load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("no plugin.yml in " + source);
        PluginDescriptionFile desc;
        try (InputStream in = yml.openStream()) { desc = new PluginDescriptionFile(in); }
        Map<String, PluginCommand> own = new HashMap<>();
        JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            Object usage = e.getValue().get("usage");
            if (usage != null) cmd.setUsage(usage.toString());
            Object aliases = e.getValue().get("aliases");
            List<String> al = aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList() : aliases != null ? List.of(aliases.toString()) : List.of();
            cmd.setAliases(al);
            own.put(e.getKey().toLowerCase(Locale.ROOT), cmd);
            commands.put(e.getKey().toLowerCase(Locale.ROOT), cmd);
            for (String a : al) {
                own.putIfAbsent(a.toLowerCase(Locale.ROOT), cmd);
                commands.putIfAbsent(a.toLowerCase(Locale.ROOT), cmd);
            }
        }
        pluginManager.permissions(desc.getPermissions());
        Logger logger = Logger.getLogger("standin." + desc.getName());
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                out("[log] " + (r.getLevel().intValue() >= Level.WARNING.intValue() ? "[" + r.getLevel() + "] " : "") + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(this, desc, new File(dir, "plugins/" + desc.getName()), loader, logger, own);
        pluginManager.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            out("[server] error while enabling " + desc.getName() + ": " + t);
            t.printStackTrace();
            pluginManager.disablePlugin(plugin);
        }
        return plugin;
    }

    /** Prints one line of what players, the console and the log see, without colour codes. */
    public void out(String line) {
        String plain = ChatColor.stripColor(line);
        synchronized (sink) { sink.accept(plain); }
    }

    /** Runs one console line on the calling thread, which acts as the main thread. */
    public void line(String line) { lines.run(line); }

    public void tick() { scheduler.tick(this); }

    /** Runs ticks at the server's pace. */
    public void ticks(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            long next = System.currentTimeMillis() + TICK_MS;
            tick();
            long left = next - System.currentTimeMillis();
            if (left > 0) try { Thread.sleep(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    public boolean isStopped() { return stopped; }

    /** Disables the plug-ins and stops the tasks; the players leave first. */
    public void stop() {
        if (stopped) return;
        for (SPlayer p : List.copyOf(online)) p.quit(null);
        for (org.bukkit.plugin.Plugin p : pluginManager.getPlugins()) pluginManager.disablePlugin(p);
        scheduler.shutdown();
        stopped = true;
        out("[server] stopped");
    }

    int nextEntityId() { return nextEntityId++; }

    SPlayer player(String name) {
        SPlayer p = getPlayerExact(name) instanceof SPlayer sp ? sp : null;
        if (p == null) throw new IllegalArgumentException("no online player " + name);
        return p;
    }

    // ===== Server =====
    @Override public SPluginManager getPluginManager() { return pluginManager; }
    @Override public SScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public ItemFactory getItemFactory() { return SItemMeta::new; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Returns the first online name with this prefix, whereas Bukkit picks the match whose
        // name is closest in length to the one given.
        for (SPlayer p : online) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (SPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (SPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        synchronized (known) {
            SPlayer p = known.get(name.toLowerCase(Locale.ROOT));
            return p != null ? p : new SOfflinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        synchronized (known) {
            for (SPlayer p : known.values()) if (p.getUniqueId().equals(id)) return p;
        }
        return new SOfflinePlayer(id, null);
    }

    @Override
    public World getWorld(String name) {
        // Names are matched case-sensitively here, whereas Bukkit looks worlds up by name
        // regardless of case.
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public World getWorld(UUID id) {
        for (World w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override
    public World createWorld(WorldCreator creator) {
        World w = getWorld(creator.name());
        if (w != null) return w;
        // No WorldInitEvent or WorldLoadEvent is fired for the new world, whereas Bukkit fires
        // both.
        w = new SWorld(this, creator.name(), creator.environment(), creator.generator());
        new File(dir, creator.name()).mkdirs();
        worlds.add(w);
        return w;
    }

    @Override
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || worlds.indexOf(world) == 0 || !world.getPlayers().isEmpty()) return false;
        return worlds.remove(world);
    }

    @Override
    public int broadcastMessage(String message) {
        out("[broadcast] " + message);
        return online.size();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (cmd == null && parts[0].equalsIgnoreCase("give") && parts.length > 2) {
            // The server's own "give PLAYER ITEM [N]", as reward commands use it.
            lines.run(String.join(" ", Arrays.copyOf(parts, Math.min(parts.length, 4))));
            return true;
        }
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // The command's permission is not tested before the executor runs, whereas Bukkit
            // refuses senders that lack it.
            if (cmd.getExecutor() == null || !cmd.getExecutor().onCommand(sender, cmd, parts[0], args)) {
                if (!cmd.getUsage().isEmpty()) for (String u : cmd.getUsage().replace("<command>", parts[0]).split("\n")) sender.sendMessage(u);
            }
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            t.printStackTrace();
        }
        return true;
    }

    @Override
    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size <= 0 || size > 54) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new SInventory(owner, size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { return new SBossBar(title, color); }

    @Override public WorldBorder createWorldBorder() { return new SWorldBorder(); }
    @Override public String getVersion() { return "stand-in (MC: 1.20.4)"; }
    @Override public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }

    /**
     * Starts the server with the plug-in jar (or folder) given as the last argument; "--dir D" sets the
     * working folder (default "server"). Lines are read from standard input until "stop" or its end.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File("server");
        File plugin = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) dir = new File(args[++i]);
            else plugin = new File(args[i]);
        }
        if (plugin == null) {
            System.err.println("usage: java -jar standin-server.jar [--dir FOLDER] PLUGIN.jar");
            System.exit(2);
        }
        PrintStream stdout = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(dir, stdout::println);
        server.start(plugin);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) input.add(l);
            } catch (Exception ignored) {
            }
            input.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        while (!server.isStopped()) {
            String l = input.poll();
            if (l != null) server.line(l);
            server.ticks(1);
        }
        System.exit(0);
    }
}
