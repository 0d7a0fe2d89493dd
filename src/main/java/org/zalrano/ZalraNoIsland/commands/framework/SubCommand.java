/*
 * Contract for /island subcommands: a name, aliases, permission and description used for dispatch,
 * an execute that reports whether input was handled, and tab completion for any sender.
 */
package org.zalrano.ZalraNoIsland.commands.framework;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /island 子命令标准接口
 */
public interface SubCommand {
    String getName();

    List<String> getAliases();

    String getPermission();

    String getDescription();

    /**
     * 返回是否已处理
     */
    boolean execute(Player player, String[] args);

    List<String> tabComplete(CommandSender sender, String[] args);
}
