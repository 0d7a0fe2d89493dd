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
