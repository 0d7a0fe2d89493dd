package org.zalrano.ZalraNoIsland;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.standin.StandInServer;

/**
 * Starts the stand-in server in this process, loads the plug-in from its plugin.yml in target/classes
 * as a server does, and plays console lines as players would.
 */
final class StandIn implements AutoCloseable {
    final StandInServer server;
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final PrintStream oldErr = System.err;

    StandIn(Path dir) throws Exception {
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        server = new StandInServer(dir.toFile(), out::add);
        server.start(new File("target/classes"));
    }

    /** Runs each line with a tick after it and returns what they printed. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String l : lines) {
            server.line(l);
            server.ticks(1);
        }
        synchronized (out) { return new ArrayList<>(out.subList(from, out.size())); }
    }

    /** Runs the lines and returns their output as one text. */
    String text(String... lines) { return String.join("\n", run(lines)); }

    /** Lets the server run, then returns what it printed meanwhile. */
    String waitTicks(int ticks) { return text("wait " + ticks); }

    /** Everything printed so far, with what went to standard error (stack traces). */
    String all() {
        synchronized (out) { return String.join("\n", out) + "\n" + err.toString(StandardCharsets.UTF_8); }
    }

    ZalraNoIsland plugin() { return JavaPlugin.getPlugin(ZalraNoIsland.class); }

    Player player(String name) { return Bukkit.getPlayerExact(name); }

    /**
     * Has the player create an island of that type and waits until the player stands on it; returns
     * where the player then stands (the island's spawn).
     */
    Location island(String name, String type) {
        run(name + " /is create " + type);
        for (int i = 0; i < 100 && !player(name).getWorld().getName().equals("zalranoIslands"); i++) server.ticks(2);
        if (!player(name).getWorld().getName().equals("zalranoIslands")) throw new AssertionError("no island for " + name + ":\n" + all());
        return player(name).getLocation();
    }

    /** The id of the first entity of that type in the world, as the console lines take it. */
    int entityId(String world, EntityType type) {
        for (Entity e : Bukkit.getWorld(world).getEntities()) if (e.getType() == type) return e.getEntityId();
        throw new AssertionError("no " + type + " in " + world + ":\n" + all());
    }

    /** A message as players see it, without colour codes. */
    static String t(String key) { return ChatColor.stripColor(Lang.t(key)); }

    /** A message filled with the key/value pairs, as players see it. */
    static String f(String key, String... kv) { return ChatColor.stripColor(Lang.f(key, Lang.map(kv))); }

    /** The block coordinates of l moved by dx, dy, dz, as console lines take them. */
    static String at(Location l, int dx, int dy, int dz) { return (l.getBlockX() + dx) + " " + (l.getBlockY() + dy) + " " + (l.getBlockZ() + dz); }

    /** The first group of the pattern in the output, or fails. */
    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new AssertionError("no " + regex + " in:\n" + text);
        return m.group(1);
    }

    @Override
    public void close() {
        server.stop();
        System.setErr(oldErr);
    }
}
