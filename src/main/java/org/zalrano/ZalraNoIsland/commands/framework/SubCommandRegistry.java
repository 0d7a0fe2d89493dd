package org.zalrano.ZalraNoIsland.commands.framework;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.config.Lang;

/**
 * /island 子命令注册表
 * 按名称和别名（不区分大小写）查找子命令，检查权限后把名称之后的参数交给它。
 */
public class SubCommandRegistry {
    private final Map<String, SubCommand> byName = new LinkedHashMap<>();

    public void register(SubCommand sub) {
        byName.put(sub.getName().toLowerCase(Locale.ROOT), sub);
        for (String alias : sub.getAliases()) byName.put(alias.toLowerCase(Locale.ROOT), sub);
    }

    /**
     * Returns false for a name that is not registered, so the caller's own commands run. A refused
     * permission is answered here and counts as handled.
     */
    public boolean dispatch(Player player, String[] args) {
        if (args.length == 0) return false;
        SubCommand sub = byName.get(args[0].toLowerCase(Locale.ROOT));
        if (sub == null) return false;
        if (sub.getPermission() != null && !player.hasPermission(sub.getPermission())) {
            player.sendMessage(Lang.f("no-permission-subcommand", Map.of("command", sub.getName())));
            return true;
        }
        return sub.execute(player, Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Completes the arguments after a registered name; the first word is left to the caller.
     */
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length < 2) return Collections.emptyList();
        SubCommand sub = byName.get(args[0].toLowerCase(Locale.ROOT));
        if (sub == null || (sub.getPermission() != null && !sender.hasPermission(sub.getPermission()))) {
            return Collections.emptyList();
        }
        return sub.tabComplete(sender, Arrays.copyOfRange(args, 1, args.length));
    }
}
