// Part of the stand-in server: the console; what is sent to it prints as a log line.
package org.zalrano.standin;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class SConsole implements ConsoleCommandSender {
    private final StandInServer server;

    SConsole(StandInServer server) { this.server = server; }

    @Override public void sendMessage(String message) { server.out("[log] " + message); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public Server getServer() { return server; }
}
