/*
 * Handles the island command and its tab completion for players, plus a console-only path for
 * adding island experience. Each player call first tries the sub-command registry and, only when
 * that declines, falls back to a switch of private handlers. The handlers check permissions and
 * island ownership through the world data manager and its database manager. They then send
 * localized messages, open GUIs, teleport players or save changed island records. Collaborators
 * are captured once in the constructor and reused for every call. Tab completion follows the same
 * order: the registry first, then fixed word lists and live server data.
 */
package org.zalrano.ZalraNoIsland.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.commands.framework.SubCommandRegistry;
import org.zalrano.ZalraNoIsland.commands.sub.BossSubCommand;
import org.zalrano.ZalraNoIsland.commands.sub.CreateSubCommand;
import org.zalrano.ZalraNoIsland.commands.sub.DeleteSubCommand;
import org.zalrano.ZalraNoIsland.commands.sub.HelpSubCommand;
import org.zalrano.ZalraNoIsland.commands.sub.HomeSubCommand;
import org.zalrano.ZalraNoIsland.commands.sub.ListSubCommand;
import org.zalrano.ZalraNoIsland.commands.sub.SpiritSubCommand;
import org.zalrano.ZalraNoIsland.commands.sub.TopSubCommand;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.gui.IslandSelectionGUI;
import org.zalrano.ZalraNoIsland.island.IslandGenerator;
import org.zalrano.ZalraNoIsland.log.LogManager;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/**
 * 岛屿主命令类
 * 处理 /is 命令的各种子命令
 */
public class IslandCommand implements CommandExecutor, TabCompleter {
  /**
   * Plugin root used by every handler to reach the plugin register, the level manager, the
   * database manager and the server.
   */
  private final ZalraNoIsland plugin;
  /**
   * Supplies schematic names for the list output and for completing the create argument; read from
   * the plugin once at construction.
   */
  private final IslandGenerator islandGenerator;
  /**
   * Captured once at construction, so the plugin's world data manager must already exist when this
   * command is built. Most ownership checks go through this object's database manager, while a few
   * handlers ask the plugin for its database manager directly.
   */
  private final WorldDataManager worldDataManager;
  /**
   * One selection GUI instance shared by every player who runs create without a type.
   */
  private final IslandSelectionGUI gui;
  /**
   * Holds the new-style sub-commands; consulted before the legacy switch in both command handling
   * and tab completion.
   */
  private final SubCommandRegistry subRegistry;

  /**
   * Pulls the generator and world data manager from the plugin, so both must be initialized before
   * this constructor runs; a later replacement on the plugin is not seen by these fields.
   */
  public IslandCommand(ZalraNoIsland plugin) {
    this.plugin = plugin;
    this.islandGenerator = plugin.getIslandGenerator();
    this.worldDataManager = plugin.getPluginRegister().getWorldDataManager();
    this.gui = new IslandSelectionGUI(plugin);
    // 子命令注册表
    this.subRegistry = new SubCommandRegistry();
    // Eight sub-commands are registered here. Any arguments the registry accepts are served by
    // these objects, and the matching legacy switch cases below run only when dispatch reports it
    // did not handle the call.
    subRegistry.register(new CreateSubCommand(plugin));
    subRegistry.register(new DeleteSubCommand(plugin));
    subRegistry.register(new HomeSubCommand(plugin));
    subRegistry.register(new ListSubCommand(plugin));
    subRegistry.register(new HelpSubCommand(plugin));
    subRegistry.register(new TopSubCommand(plugin));
    subRegistry.register(new SpiritSubCommand(plugin));
    subRegistry.register(new BossSubCommand(plugin));
  }

  /**
   * Returns true on every path, so Bukkit never falls back to printing the usage text from the
   * plugin descriptor.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Non-player senders such as the console reach only the admin addexp path; every other
    // argument list gets the player-only message.
    if (!(sender instanceof Player player)) {
      // 支持控制台管理员命令 /is admin addexp ...
      if (args != null
          && args.length >= 1
          && "admin".equalsIgnoreCase(args[0])) {
        // Console layout is admin, addexp, player, amount, so four arguments are needed; for
        // example "is admin addexp Steve 500" gives args of length 4 with the name at index 2 and
        // the amount at index 3.
        if (args.length >= 2 && "addexp".equalsIgnoreCase(args[1])) {
          if (args.length < 4) {
            sender.sendMessage(Lang.t("admin-usage-addexp"));
            return true;
          }
          // 控制台版本：不要求 admin 权限
          handleAdminAddExpConsole(sender, args[2], args[3]);
          return true;
        } else {
          // Any other console admin sub-command only prints usage; nothing is executed.
          sender.sendMessage(Lang.t("admin-usage"));
          sender.sendMessage(Lang.t("admin-help-addexp"));
          return true;
        }
      }
      // Reached by a non-player with no arguments or a first argument other than admin.
      sender.sendMessage(Lang.t("cmd-only-player"));
      return true;
    }

    // 无参数时优先打开主菜单；若失败回退为帮助文本
    if (args.length == 0) {
      // Catching Throwable means any failure to build or open the main menu, not just checked
      // exceptions, degrades to the text help.
      try {
        new org.zalrano.ZalraNoIsland.gui.MainMenuGUI(plugin).open(player);
      } catch (Throwable t) {
        showHelp(player);
      }
      return true;
    }

    // 统一优先分发给新子命令框架
    if (subRegistry.dispatch(player, args)) {
      return true;
    }

    // Only reached when the registry declined; lowercasing makes "HOME" and "home" select the same
    // case.
    String subCommand = args[0].toLowerCase();

    // Fallback dispatch table for names the registry did not take; an unmatched name yields the
    // unknown-command message and still returns true.
    switch (subCommand) {
      case "pvp":
        handlePvp(player, args);
        break;
      case "create":
        handleCreate(player, args);
        break;
      case "shop":
        handleShop(player);
        break;
      case "money":
        handleMoney(player);
        break;
      case "delete":
        handleDelete(player, args);
        break;
      case "list":
        handleList(player);
        break;
      case "help":
        showHelp(player);
        break;
      case "tpaaccept":
        handleTpaAccept(player);
        break;
      case "tpadeny":
        handleTpaDeny(player);
        break;
      case "info":
        handleInfo(player);
        break;
      case "home":
        handleHome(player);
        break;
      case "setspawn":
        handleSetSpawn(player);
        break;
      case "members":
        handleMembers(player, args);
        break;
      case "invite":
        handleInvite(player, args);
        break;
      case "accept":
        handleAccept(player);
        break;
      case "deny":
        handleDeny(player);
        break;
      case "leave":
        handleLeave(player);
        break;
      case "settings":
        handleSettings(player);
        break;
      case "per":
        handleRulesGUI(player);
        break;
      case "effects":
        handleEffects(player);
        break;
      case "level":
        handleLevel(player);
        break;
      case "lucky":
        handleLucky(player);
        break;
      case "exp":
        handleExp(player);
        break;
      case "stats":
        handleStats(player);
        break;
      case "admin":
        handleAdmin(player, args);
        break;
      // Builds a fresh BossSubCommand per call here instead of reusing the instance registered in
      // the constructor.
      case "boss":
        // /is boss <等级>
        new org.zalrano.ZalraNoIsland.commands.sub.BossSubCommand(plugin).execute(player, args);
        break;
      case "prof":
        handleProfession(player);
        break;
      case "talents":
        handleTalents(player);
        break;
      // Debug helper; the handler itself enforces the admin permission.
      case "testexp":
        handleTestExp(player);
        break;
      default:
        player.sendMessage(Lang.t("unknown-command"));
        break;
    }
    return true;
  }

  /** 处理 PVP 子命令（/is pvp [exit|own|gen|quit]） */
  private void handlePvp(Player player, String[] args) {
    // The whole body sits in a Throwable catch, so any failure from the config, the manager or the
    // GUI ends in the generic enter-failed message.
    try {
      org.zalrano.ZalraNoIsland.register.PluginRegister pr = plugin.getPluginRegister();
      org.zalrano.ZalraNoIsland.config.PvpConfig pvpCfg = pr.getPvpConfig();
      org.zalrano.ZalraNoIsland.pvp.PvpManager pvpMgr = pr.getPvpManager();
      // PvP counts as unavailable when the config is missing, switched off, or the manager was
      // never created.
      if (pvpCfg == null || !pvpCfg.isEnabled() || pvpMgr == null) {
        player.sendMessage(Lang.t("pvp-not-enabled"));
        return;
      }
      // A bare pvp with no further argument opens the PvP GUI instead of acting.
      if (args.length == 1) {
        // 无参数：打开PVPGUI
        new org.zalrano.ZalraNoIsland.gui.PvpGUI(plugin).open(player);
        return;
      }
      // exit, quit and leave are treated as aliases for the same action.
      String sub = args[1].toLowerCase();
      if (sub.equals("exit") || sub.equals("quit") || sub.equals("leave")) {
        // 退出：若在PVP世界内为认输，否则离开匹配队列
        World w = player.getWorld();
        // A world counts as a PvP arena only when its name starts with the configured prefix
        // followed by an underscore; with a prefix of pvp, a world named pvp_3 matches but a world
        // named pvp does not.
        boolean inPvpWorld = (w != null && w.getName().startsWith(pvpCfg.getWorldNamePrefix() + "_"));
        if (inPvpWorld) {
          // Inside an arena the player forfeits the match; anywhere else the same command only
          // removes them from the matchmaking queue.
          pvpMgr.surrender(player);
        } else {
          org.zalrano.ZalraNoIsland.gui.PvpGUI.leaveQueue(player);
        }
        return;
      }
      // The lowercased own or gen keyword is passed straight to the queue as the match type.
      if (sub.equals("own") || sub.equals("gen")) {
        // 通用入队英文类型：own / gen
        org.zalrano.ZalraNoIsland.gui.PvpGUI.queueJoin(player, sub);
        return;
      }
      // Any other second argument shows the PvP usage text.
      player.sendMessage(Lang.t("pvp-usage"));
    } catch (Throwable t) {
      player.sendMessage(Lang.t("pvp-enter-failed"));
    }
  }

  /** 处理创建岛屿命令 */
  private void handleCreate(Player player, String[] args) {
    // Permission is checked before the existing-island test, so players without the node never
    // learn whether they already have an island.
    if (!player.hasPermission("guyueisland.create")) {
      player.sendMessage(Lang.t("no-permission-create"));
      return;
    }

    // One island per player: any existing world record for this UUID blocks creation and points
    // the player at deletion.
    if (worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("already-has-island"));
      player.sendMessage(Lang.t("create-tip-delete"));
      return;
    }

    // The typed island type goes to the generation queue as written, without case change or a
    // check against the schematic list here; generation runs through the queue rather than inside
    // this call.
    if (args.length > 1) {
      // 创建指定岛屿
      String islandType = args[1];
      plugin
          .getPluginRegister()
          .getGenerationQueue()
          .submit(player, islandType);
    } else {
      // 打开岛屿选择界面
      gui.openGUI(player);
    }
  }

  /** 处理删除岛屿命令 */
  private void handleDelete(Player player, String[] args) {
    // The delete permission node is required even for island owners.
    if (!player.hasPermission("guyueisland.delete")) {
      player.sendMessage(Lang.t("no-permission-delete"));
      return;
    }

    // 仅岛主或管理员可执行
    java.util.UUID playerId = player.getUniqueId();
    // A player counts as owner when they have their own island record and either have no member
    // mapping or are mapped to themselves. A player who has a record but is mapped as a member of
    // someone else's island is not an owner; the admin node bypasses the ownership requirement.
    org.zalrano.ZalraNoIsland.database.DatabaseManager dbm = worldDataManager.getDatabaseManager();
    java.util.UUID belongOwner = dbm.getIslandOwnerUuidForMember(playerId);
    boolean isOwner = dbm.hasPlayerIsland(playerId)
        && (belongOwner == null || belongOwner.equals(playerId));
    if (!isOwner && !player.hasPermission("guyueisland.admin")) {
      player.sendMessage(Lang.t("not-owner-cannot-delete"));
      return;
    }

    // Only the exact lowercase word confirm triggers deletion, so "delete CONFIRM" just shows the
    // prompt again; each confirmation builds a new DeleteIslandCommand for the work.
    if (args.length > 1 && args[1].equals("confirm")) {
      // 确认删除
      DeleteIslandCommand deleteCommand = new DeleteIslandCommand(plugin, worldDataManager);
      deleteCommand.confirmDeleteIsland(player);
    } else {
      // 显示确认提示
      player.sendMessage(Lang.t("delete-confirm-ask"));
      // Without confirm, three prompt lines are shown and no data changes.
      player.sendMessage(Lang.t("delete-confirm-usage"));
      player.sendMessage(Lang.t("delete-confirm-warning"));
    }
  }

  /** 处理列出岛屿类型命令 */
  private void handleList(Player player) {
    // Schematic names come from the generator at call time, so newly added schematics show up
    // without restarting.
    List<String> availableSchematics = islandGenerator.getAvailableSchematics();

    if (availableSchematics.isEmpty()) {
      player.sendMessage(Lang.t("list-empty"));
      return;
    }

    player.sendMessage(Lang.t("list-title"));

    for (String schematic : availableSchematics) {
      // One colored bullet line per schematic, in the order the generator returns them.
      player.sendMessage("§7• §f" + schematic);
    }

    player.sendMessage(Lang.t("list-usage"));
  }

  /** 处理岛屿信息命令 */
  private void handleInfo(Player player) {
    // Members can view the island they belong to; a player with no world record stops here.
    java.util.UUID self = player.getUniqueId();
    if (!worldDataManager.hasPlayerWorld(self)) {
      player.sendMessage(Lang.t("no-island"));
      return;
    }

    org.zalrano.ZalraNoIsland.database.DatabaseManager db = worldDataManager.getDatabaseManager();
    // Owner resolution: the player's own record first, then the owner they are a member of, and if
    // neither exists the player's own UUID, which normally leads to the info-failed message below.
    java.util.UUID ownerUuid = db.hasPlayerIsland(self) ? self : db.getIslandOwnerUuidForMember(self);
    if (ownerUuid == null)
      ownerUuid = self; // 回退

    org.zalrano.ZalraNoIsland.database.PlayerIslandData island = db.getPlayerIsland(ownerUuid);
    if (island == null) {
      player.sendMessage(Lang.t("info-failed"));
      return;
    }

    String ownerName;
    try {
      // An exception from the offline-player lookup falls back to showing the owner's UUID text as
      // the name.
      ownerName = player.getServer().getOfflinePlayer(ownerUuid).getName();
    } catch (Throwable t) {
      ownerName = ownerUuid.toString();
    }

    java.util.List<java.util.UUID> memberUuids = db.listIslandMemberUuids(ownerUuid);
    java.util.List<String> memberNames = new java.util.ArrayList<>();
    // Members whose names cannot be resolved or come back empty are skipped; each lookup has its
    // own catch, so one failure does not drop the others.
    for (java.util.UUID m : memberUuids) {
      try {
        String n = player.getServer().getOfflinePlayer(m).getName();
        if (n != null && !n.isEmpty())
          memberNames.add(n);
      } catch (Throwable ignored) {
      }
    }
    // A single dash stands in when no member name could be resolved.
    String membersJoined = memberNames.isEmpty() ? "-" : String.join(", ", memberNames);

    org.zalrano.ZalraNoIsland.database.DatabaseManager.IslandSettings settings = db.getIslandSettings(ownerUuid);
    // With no settings row, the biome defaults to PLAINS and every rule flag below reads as false.
    String biome = (settings != null && settings.islandBiome != null) ? settings.islandBiome : "PLAINS";
    boolean pvp = settings != null && settings.pvpEnabled;
    boolean mob = settings != null && settings.mobSpawning;
    boolean weather = settings != null && settings.weatherEnabled;
    boolean timeLocked = settings != null && settings.timeLocked;
    boolean vPvp = settings != null && settings.visitorPvpAllowed;
    boolean vContainer = settings != null && settings.visitorContainerAllowed;
    boolean vBlock = settings != null && settings.visitorBlockAllowed;
    boolean explosion = settings != null && settings.explosionProtection;
    boolean fireSpread = settings != null && settings.fireSpread;
    boolean fluidFlow = settings != null && settings.fluidFlow;
    boolean redstone = settings != null && settings.redstoneInteract;
    boolean doorBtn = settings != null && settings.visitorDoorButtonAllowed;
    boolean vehicle = settings != null && settings.vehicleAllowed;
    boolean pickup = settings != null && settings.pickupProtect;
    boolean mobGrief = settings != null && settings.mobGriefing;

    // 计算当前岛屿保护半径
    int chunks = 6;
    try {
      chunks = (worldDataManager.getWorldManager() != null)
          ? (worldDataManager.getWorldManager().getClass() != null
              ? worldDataManager.getClass() != null ? 0 : 0 : 0)
          : 0;
    } catch (Throwable ignored) {
    }
    // When a schematic config is available, its boundary chunk radius replaces the earlier value;
    // if the config is missing or throws, chunks keeps whatever the lines above left.
    try {
      // 读取配置值
      org.zalrano.ZalraNoIsland.config.SchematicConfig sc = plugin.getPluginRegister()
          .getSchematicConfig();
      if (sc != null)
        chunks = sc.getBoundaryChunksRadius();
    } catch (Throwable ignored) {
    }
    // Radius in blocks is chunks times 16 with a floor of 16: 6 chunks give 96, 2 give 32, and 0
    // or a negative value gives 16.
    int radius = Math.max(16, chunks * 16); // 每chunk=16，半径≥16

    String createdStr;
    String lastVisitStr;
    try {
      // The formatter is created per call in the server's default time zone, and the stored times
      // go into java.util.Date as epoch milliseconds; zero or negative values show fixed labels
      // instead of a date.
      java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      java.util.TimeZone tz = java.util.TimeZone.getDefault();
      fmt.setTimeZone(tz);
      long createdTime = island.getCreatedTime();
      long lastVisitTime = island.getLastVisitTime();
      if (createdTime > 0) {
        createdStr = fmt.format(new java.util.Date(createdTime));
      } else {
        createdStr = "未知";
      }
      if (lastVisitTime > 0) {
        lastVisitStr = fmt.format(new java.util.Date(lastVisitTime));
      } else {
        lastVisitStr = "从未访问";
      }
    } catch (Throwable t) {
      long createdTime = island.getCreatedTime();
      long lastVisitTime = island.getLastVisitTime();
      if (createdTime > 0) {
        createdStr = "时间戳: " + createdTime;
      } else {
        createdStr = "未知";
      }
      if (lastVisitTime > 0) {
        lastVisitStr = "时间戳: " + lastVisitTime;
      } else {
        lastVisitStr = "从未访问";
      }
    }

    // Coordinates come from the owner's stored spawn, not from the viewer's current position.
    String worldName = island.getWorldName();
    int x = island.getSpawnX();
    int y = island.getSpawnY();
    int z = island.getSpawnZ();
    String type = island.getIslandType();

    // 输出格式
    player.sendMessage(Lang.t("info-title"));
    // Lang.f fills named placeholders from the map; Lang.t returns a plain translated line.
    player.sendMessage(Lang.f("info-owner", java.util.Map.of("owner", ownerName)));
    player.sendMessage(Lang.f("info-members", java.util.Map.of("members", membersJoined)));
    player.sendMessage(Lang.f("info-world", java.util.Map.of("world", worldName)));
    player.sendMessage(Lang.f("info-coords", java.util.Map.of(
        "x", String.valueOf(x), "y", String.valueOf(y), "z", String.valueOf(z))));
    player.sendMessage(Lang.f("info-type-biome", java.util.Map.of("type", type, "biome", biome)));

    // 显示岛屿等级和经验
    int currentLevel = island.getIslandLevel();
    // Experience is a long, while the level is an int.
    long currentExp = island.getIslandExp();
    player.sendMessage(Lang.f("info-level-exp", java.util.Map.of(
        "level", String.valueOf(currentLevel), "exp", String.valueOf(currentExp))));

    // 显示下一级所需经验
    org.zalrano.ZalraNoIsland.island.IslandLevelManager levelManager = plugin.getIslandLevelManager();
    // The next-level line needs the level manager, its config and the levels.exp-requirements
    // section; if any of them is missing, no next-level line is printed at all.
    if (levelManager != null) {
      org.bukkit.configuration.file.FileConfiguration config = levelManager.getConfig();
      if (config != null) {
        org.bukkit.configuration.ConfigurationSection expRequirements = config
            .getConfigurationSection("levels.exp-requirements");
        if (expRequirements != null) {
          String nextLevelKey = String.valueOf(currentLevel + 1);
          // The key is the next level as text. For level 3 with 750 exp and a requirement of 1000
          // under key 4, the remaining 250 is shown; with 1200 exp the ready line and a boss tip
          // for level 4 appear; if key 4 is absent, the maximum-level line is shown.
          if (expRequirements.contains(nextLevelKey)) {
            long nextLevelExp = expRequirements.getLong(nextLevelKey);
            long remainingExp = nextLevelExp - currentExp;
            // A remaining value of exactly zero counts as ready, not as still needed.
            if (remainingExp > 0) {
              player.sendMessage(Lang.f("info-next-level-exp", java.util.Map.of(
                  "remaining", String.valueOf(remainingExp))));
            } else {
              player.sendMessage(Lang.t("info-next-level-ready"));
              // 提示可挑战下一级BOSS
              try {
                int nextLevel = currentLevel + 1;
                player.sendMessage(Lang.f("info-tip-challenge-boss", java.util.Map.of(
                    "level", String.valueOf(nextLevel))));
              } catch (Throwable ignored) {
              }
            }
          } else {
            // A missing next key is read as the top of the configured level table.
            player.sendMessage(Lang.t("info-max-level"));
          }
        }
      }
    }
    // Shows the radius computed above from the schematic config, which can differ from the fixed
    // radius used by the level debug output.
    player.sendMessage(Lang.f("info-radius", java.util.Map.of("radius", String.valueOf(radius))));
    player.sendMessage(Lang.f("info-times", java.util.Map.of(
        "created", createdStr, "last", lastVisitStr)));
    // On/off, yes/no and allow/deny wordings are chosen per flag to match how each rule is phrased
    // in the language file.
    String pvpStatus = pvp ? Lang.t("status-on") : Lang.t("status-off");
    String mobStatus = mob ? Lang.t("status-on") : Lang.t("status-off");
    String weatherStatus = weather ? Lang.t("status-on") : Lang.t("status-off");
    String timeLockedStatus = timeLocked ? Lang.t("status-yes") : Lang.t("status-no");
    String vPvpStatus = vPvp ? Lang.t("status-allow") : Lang.t("status-deny");
    String vContainerStatus = vContainer ? Lang.t("status-allow") : Lang.t("status-deny");
    String vBlockStatus = vBlock ? Lang.t("status-allow") : Lang.t("status-deny");
    String explosionStatus = explosion ? Lang.t("status-on") : Lang.t("status-off");
    String fireSpreadStatus = fireSpread ? Lang.t("status-on") : Lang.t("status-off");
    String fluidFlowStatus = fluidFlow ? Lang.t("status-on") : Lang.t("status-off");
    String redstoneStatus = redstone ? Lang.t("status-on") : Lang.t("status-off");
    String doorBtnStatus = doorBtn ? Lang.t("status-allow") : Lang.t("status-deny");
    String vehicleStatus = vehicle ? Lang.t("status-allow") : Lang.t("status-deny");
    String pickupStatus = pickup ? Lang.t("status-on") : Lang.t("status-off");
    String mobGriefStatus = mobGrief ? Lang.t("status-on") : Lang.t("status-off");

    // 人类可读的细致规则展示（分组显示，使用规则的可读名称）
    player.sendMessage("§7• §e" + Lang.t("rule-basic") + ": §f" + Lang.t("rule-name-pvp") + "=" + pvpStatus
        + " §7, §f" + Lang.t("rule-name-mob-spawning") + "=" + mobStatus
        + " §7, §f" + Lang.t("rule-name-weather") + "=" + weatherStatus
        + " §7, §f" + Lang.t("rule-name-time-lock") + "=" + timeLockedStatus
        + " §7, §f" + Lang.t("rule-name-visitor-pvp") + "=" + vPvpStatus
        + " §7, §f" + Lang.t("rule-name-visitor-container") + "=" + vContainerStatus
        + " §7, §f" + Lang.t("rule-name-visitor-block") + "=" + vBlockStatus);
    // Advanced protection and visitor-interaction rules are sent as a second line in the same
    // format.
    player.sendMessage("§7• §e" + Lang.t("rule-advanced") + ": §f"
        + Lang.t("rule-name-explosion-protection") + "=" + explosionStatus
        + " §7, §f" + Lang.t("rule-name-fire-spread") + "=" + fireSpreadStatus
        + " §7, §f" + Lang.t("rule-name-fluid-flow") + "=" + fluidFlowStatus
        + " §7, §f" + Lang.t("rule-name-redstone") + "=" + redstoneStatus
        + " §7, §f" + Lang.t("rule-name-visitor-door-button") + "=" + doorBtnStatus
        + " §7, §f" + Lang.t("rule-name-vehicle") + "=" + vehicleStatus
        + " §7, §f" + Lang.t("rule-name-pickup-protection") + "=" + pickupStatus
        + " §7, §f" + Lang.t("rule-name-mob-griefing") + "=" + mobGriefStatus);

    // 当前岛屿效果等级（面向岛主）
    org.zalrano.ZalraNoIsland.database.DatabaseManager.IslandEffects eff = db.getIslandEffects(ownerUuid);
    // Effect levels are read for the owner's UUID, so members see the owner's purchased levels;
    // without a row a single none line is shown.
    if (eff != null) {
      player.sendMessage(Lang.f("info-effects-levels", java.util.Map.of(
          "health", String.valueOf(eff.healthLevel),
          "speed", String.valueOf(eff.speedLevel),
          "haste", String.valueOf(eff.hasteLevel),
          "strength", String.valueOf(eff.strengthLevel),
          "jump", String.valueOf(eff.jumpLevel))));
    } else {
      player.sendMessage(Lang.t("info-effects-levels-none"));
    }

    // Closing footer line of the info block.
    player.sendMessage(Lang.t("info-end"));
  }

  /** 处理返回岛屿命令 */
  private void handleHome(Player player) {
    // Requires a world record for the caller; the three checks give distinct messages for no
    // island, unreadable data and a spawn that could not be resolved.
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("no-island"));
      return;
    }

    PlayerWorldData data = worldDataManager.getPlayerWorld(player.getUniqueId());
    if (data == null) {
      player.sendMessage(Lang.t("get-data-failed"));
      return;
    }

    Location spawn = data.getSpawnLocation();
    if (spawn == null) {
      player.sendMessage(Lang.t("world-not-exist"));
      return;
    }

    // 设置朝向
    spawn.setYaw(player.getLocation().getYaw());
    // Copies the player's current yaw and pitch onto the spawn so the teleport keeps the direction
    // they were facing.
    spawn.setPitch(player.getLocation().getPitch());

    // The home message is sent right after the teleport call, without checking its result.
    player.teleport(spawn);
    player.sendMessage(Lang.t("home-teleport"));
  }

  /** 处理设置出生点命令（将出生点设置为玩家当前位置） */
  private void handleSetSpawn(Player player) {
    // Check order is world record, then permission node, then ownership; the admin node passes
    // both of the last two.
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("no-island"));
      return;
    }
    if (!player.hasPermission("guyueisland.island.setspawn")
        && !player.hasPermission("guyueisland.admin")) {
      player.sendMessage(Lang.t("no-permission-setspawn"));
      return;
    }
    // 仅岛主可执行
    java.util.UUID self = player.getUniqueId();
    boolean isOwner = worldDataManager.getDatabaseManager().hasPlayerIsland(self);
    if (!isOwner && !player.hasPermission("guyueisland.admin")) {
      player.sendMessage(Lang.t("only-owner-can-setspawn"));
      return;
    }
    Location loc = player.getLocation();
    // Block coordinates floor the position, so x = -0.5 is stored as -1 and x = 10.9 as 10.
    int x = loc.getBlockX();
    int y = loc.getBlockY();
    int z = loc.getBlockZ();
    // The update is keyed by the caller's own UUID, and its boolean result decides which message
    // is sent.
    boolean ok = worldDataManager.updatePlayerSpawn(player.getUniqueId(), x, y, z);
    if (ok) {
      player.sendMessage(Lang.t("set-spawn-success"));
    } else {
      player.sendMessage(Lang.t("set-spawn-failed"));
    }
  }

  /** 处理成员命令 */
  private void handleMembers(Player player, String[] args) {
    // Only owners with their own island record may open member management; unlike the settings
    // command there is no admin bypass.
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("no-island"));
      return;
    }
    // 仅岛主可查看/管理成员
    java.util.UUID self = player.getUniqueId();
    boolean isOwner = worldDataManager.getDatabaseManager().hasPlayerIsland(self);
    if (!isOwner) {
      player.sendMessage(Lang.t("only-owner-can-manage-members"));
      return;
    }
    // 打开成员管理 GUI
    try {
      // If the members GUI cannot be built or opened, a feature-unavailable message is sent
      // instead.
      new org.zalrano.ZalraNoIsland.gui.MembersGUI(plugin).open(player);
    } catch (Throwable t) {
      player.sendMessage(Lang.t("feature-wip-members"));
    }
  }

  /** 处理邀请命令 /is invite <玩家名> */
  private void handleInvite(Player player, String[] args) {
    // Only owners with their own record can invite; island members are rejected even if they have
    // a world record.
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("no-island-cannot-invite"));
      return;
    }
    // 仅岛主可邀请
    java.util.UUID self = player.getUniqueId();
    boolean isOwner = worldDataManager.getDatabaseManager().hasPlayerIsland(self);
    if (!isOwner) {
      player.sendMessage(Lang.t("only-owner-can-invite"));
      return;
    }
    // 打开邀请 GUI
    if (args.length < 2) {
      // Without a target name the invite GUI opens; if that throws, the text usage is shown
      // instead.
      try {
        new org.zalrano.ZalraNoIsland.gui.InviteGUI(plugin).open(player);
        return;
      } catch (Throwable t) {
        player.sendMessage(Lang.t("invite-usage"));
        return;
      }
    }
    // The target must be online at this moment; invites cannot be sent to offline players.
    Player target = player.getServer().getPlayer(args[1]);
    if (target == null) {
      player.sendMessage(Lang.t("player-not-online"));
      return;
    }
    // Players who already own or belong to a world are not invitable.
    if (worldDataManager.hasPlayerWorld(target.getUniqueId())) {
      player.sendMessage(Lang.t("target-has-island"));
      return;
    }
    // 发送邀请（2分钟有效）
    plugin
        .getPluginRegister()
        .getInviteManager()
        .sendInvite(player.getUniqueId(), target.getUniqueId(), 120000L);
    // The invite was stored just above with a lifetime of 120000 milliseconds, which is two
    // minutes, keyed from the inviter's UUID to the target's UUID; both sides are then told.
    player.sendMessage(Lang.f("invite-sent", java.util.Map.of("target", target.getName())));
    target.sendMessage(Lang.f("invite-received", java.util.Map.of("inviter", player.getName())));
  }

  /** 处理接受邀请 /is accept */
  private void handleAccept(Player player) {
    // A player who already has a world record cannot join another island.
    if (worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("cannot-accept-has-island"));
      return;
    }
    // Pending invites are looked up by the invited player's UUID, so each player holds at most the
    // single invite the manager returns here.
    org.zalrano.ZalraNoIsland.invite.InviteManager.Invite inv = plugin
        .getPluginRegister()
        .getInviteManager()
        .getInvite(player.getUniqueId());
    if (inv == null) {
      player.sendMessage(Lang.t("no-pending-invite"));
      return;
    }
    // If the inviter's world record is gone, the invite is discarded so it cannot be accepted
    // later.
    PlayerWorldData ownerData = worldDataManager.getPlayerWorld(inv.inviter);
    if (ownerData == null) {
      player.sendMessage(Lang.t("invite-invalid-owner"));
      plugin.getPluginRegister().getInviteManager().removeInvite(player.getUniqueId());
      return;
    }
    // 将当前玩家加入到邀请者所在岛的成员列表中
    java.util.UUID ownerUuid = worldDataManager.getDatabaseManager().hasPlayerIsland(inv.inviter)
        ? inv.inviter
        : worldDataManager.getDatabaseManager().getIslandOwnerUuidForMember(inv.inviter);
    // The owner is the inviter when they hold an island record, otherwise the owner they belong
    // to, and as a last resort the inviter's own UUID.
    if (ownerUuid == null)
      ownerUuid = inv.inviter; // 回退
    // The player is stored with the role member on the resolved owner's island; a failed insert
    // leaves the invite in place so the player can try again.
    boolean ok = worldDataManager
        .getDatabaseManager()
        .addIslandMember(ownerUuid, player.getUniqueId(), player.getName(), "member");
    if (ok) {
      // 缓存中可能还留着此前所属岛屿（被移出或原岛主删岛后），与 handleLeave 一样移除
      removeCachedWorld(player.getUniqueId());
      player.sendMessage(Lang.f("invite-accepted-self",
          java.util.Map.of("owner", player.getServer().getOfflinePlayer(ownerUuid).getName())));
      // The invite is removed only after the member row was added successfully.
      plugin.getPluginRegister().getInviteManager().removeInvite(player.getUniqueId());
      // 通知邀请者在线（如果在线）
      try {
        // Notifying the inviter is optional; any failure here must not stop the teleport and the
        // join message below.
        Player inviterOnline = plugin.getServer().getPlayer(inv.inviter);
        if (inviterOnline != null && inviterOnline.isOnline()) {
          inviterOnline.sendMessage(Lang.f("invite-accepted-notify-inviter",
              java.util.Map.of("player", player.getName())));
        }
      } catch (Throwable ignored) {
      }
      // 传送到岛上
      Location spawn = ownerData.getSpawnLocation();
      // The teleport is skipped when the owner's spawn cannot be resolved, but the join message is
      // still sent.
      if (spawn != null) player.teleport(spawn);
      player.sendMessage(Lang.t("join-success"));
    } else {
      player.sendMessage(Lang.t("join-failed"));
    }
  }

  /** 处理拒绝邀请 /is deny */
  private void handleDeny(Player player) {
    // Nothing happens for a player without a pending invite beyond the no-invite message.
    org.zalrano.ZalraNoIsland.invite.InviteManager.Invite inv = plugin
        .getPluginRegister()
        .getInviteManager()
        .getInvite(player.getUniqueId());
    if (inv == null) {
      player.sendMessage(Lang.t("no-pending-invite"));
      return;
    }

    // 获取邀请者信息并发送通知
    try {
      // The inviter is told only when online; a lookup failure is ignored so the invite is still
      // removed.
      Player inviter = plugin.getServer().getPlayer(inv.inviter);
      if (inviter != null && inviter.isOnline()) {
        inviter.sendMessage(Lang.f("invite-denied-notify-inviter",
            java.util.Map.of("player", player.getName())));
      }
    } catch (Throwable ignored) {
    }

    // The invite is dropped whether or not the inviter could be notified.
    plugin.getPluginRegister().getInviteManager().removeInvite(player.getUniqueId());
    player.sendMessage(Lang.t("invite-denied-self"));
  }

  /** 直接从private缓存中移除（尽量兼容） */
  private void removeCachedWorld(java.util.UUID playerId) {
    // Reaches into the world data manager's private field named playerWorldsCache and removes this
    // player's entry. Any failure, such as a renamed field or a value that is not a map, is
    // silently ignored, so the field name here must follow the manager's code.
    try {
      java.lang.reflect.Field f = worldDataManager.getClass().getDeclaredField("playerWorldsCache");
      f.setAccessible(true);
      java.util.Map<?, ?> cache = (java.util.Map<?, ?>) f.get(worldDataManager);
      cache.remove(playerId);
    } catch (Throwable ignored) {
    }
  }

  /** 处理离开岛屿 /is leave */
  private void handleLeave(Player player) {
    // Owners and members take different paths: an owner leaving deletes the whole island, while a
    // member only drops their membership row.
    java.util.UUID playerId = player.getUniqueId();
    // 岛主离开：提示将删除岛屿（及其成员数据），然后执行删除
    if (worldDataManager.getDatabaseManager().hasPlayerIsland(playerId)) {
      // The owner is warned before any member is moved.
      player.sendMessage(Lang.t("leave-owner-warn"));
      // 将所有成员传送出岛
      java.util.List<java.util.UUID> members = worldDataManager.getDatabaseManager().listIslandMemberUuids(playerId);
      org.bukkit.World spawnWorld = plugin.getPluginRegister().getWorldManager().getDefaultWorld();
      // Members are moved only when a default world exists; otherwise they stay where they are
      // while the island is deleted.
      if (spawnWorld != null) {
        for (java.util.UUID m : members) {
          Player mp = plugin.getServer().getPlayer(m);
          if (mp != null && mp.isOnline()) {
            // Teleport and message sit in separate catches, so a failed teleport still lets the
            // member receive the notice.
            try {
              mp.teleport(spawnWorld.getSpawnLocation());
            } catch (Throwable ignored) {
            }
            try {
              mp.sendMessage(Lang.t("member-removed-owner-left"));
            } catch (Throwable ignored) {
            }
          }
        }
      }
      // 删除世界与成员数据
      DeleteIslandCommand deleteCommand = new DeleteIslandCommand(plugin, worldDataManager);
      // Reuses the same deletion routine as the delete confirm path, run for the owner who is
      // leaving.
      deleteCommand.confirmDeleteIsland(player);
      player.sendMessage(Lang.t("left-and-cleared"));
      return;
    }
    // 成员离开岛屿（移除成员记录）
    java.util.UUID ownerUuid = worldDataManager.getDatabaseManager().getIslandOwnerUuidForMember(playerId);
    if (ownerUuid == null) {
      player.sendMessage(Lang.t("not-in-any-island"));
      return;
    }
    // If the membership row cannot be removed, the player stays in place and nothing else changes.
    boolean ok = worldDataManager.getDatabaseManager().removeIslandMember(ownerUuid, playerId);
    if (!ok) {
      player.sendMessage(Lang.t("leave-failed"));
      return;
    }
    try {
      worldDataManager.getClass();
    } catch (Exception ignored) {
    }
    // Dropping the cached world keeps the player from still being treated as having this island's
    // world until the cache refreshes.
    removeCachedWorld(playerId);
    // 传送回主城
    org.bukkit.World spawnWorld = plugin.getPluginRegister().getWorldManager().getDefaultWorld();
    // The player is moved to the default world's spawn only when that world is available.
    if (spawnWorld != null) {
      player.teleport(spawnWorld.getSpawnLocation());
    }
    player.sendMessage(Lang.t("left-island"));
  }

  /** 处理岛屿设置命令（仅岛主） */
  private void handleSettings(Player player) {
    // Needs a world record, the settings node or admin, and ownership unless admin.
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("no-island"));
      return;
    }
    if (!player.hasPermission("guyueisland.island.settings.modify")
        && !player.hasPermission("guyueisland.admin")) {
      player.sendMessage(Lang.t("no-permission-modify-settings"));
      return;
    }
    java.util.UUID self = player.getUniqueId();
    boolean isOwner = worldDataManager.getDatabaseManager().hasPlayerIsland(self);
    if (!isOwner && !player.hasPermission("guyueisland.admin")) {
      player.sendMessage(Lang.t("only-owner-can-setspawn"));
      return;
    }
    // A non-owner admin is mapped to the island they are a member of; an admin who is neither
    // owner nor member is told they are in no island.
    java.util.UUID ownerUuid = isOwner
        ? self
        : worldDataManager.getDatabaseManager().getIslandOwnerUuidForMember(self);
    if (ownerUuid == null) {
      player.sendMessage(Lang.t("not-in-any-island"));
      return;
    }
    // The GUI receives the owner's UUID, so settings are read and written for that island rather
    // than for the viewer.
    new org.zalrano.ZalraNoIsland.gui.MoreSettingsGUI(plugin).open(player, ownerUuid);
  }

  /** 打开岛屿 Per（规则）GUI */
  private void handleRulesGUI(Player player) {
    // 只有岛主可以修改规则，admin或有权限者也可查看/修改
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      // A world record is required even for admins.
      player.sendMessage(Lang.t("no-island"));
      return;
    }
    java.util.UUID self = player.getUniqueId();
    // Any one of ownership, the admin node or the rules-modify node is enough to open the rules
    // GUI.
    boolean isOwner = worldDataManager.getDatabaseManager().hasPlayerIsland(self);
    boolean isAdmin = player.hasPermission("guyueisland.admin");
    boolean hasNode = player.hasPermission("guyueisland.island.rules.modify");
    if (!isOwner && !isAdmin && !hasNode) {
      player.sendMessage(Lang.t("only-owner-can-modify-rules"));
      return;
    }
    // 查找岛屿 owner
    java.util.UUID playerId = player.getUniqueId();
    // Uses the plugin's database manager rather than the one from the world data manager for the
    // owner lookup.
    java.util.UUID ownerUuid = plugin.getDatabaseManager().hasPlayerIsland(playerId)
        ? playerId
        : plugin.getDatabaseManager().getIslandOwnerUuidForMember(playerId);
    // An admin or node holder who belongs to no island is stopped here.
    if (ownerUuid == null) {
      player.sendMessage(Lang.t("not-in-any-island"));
      return;
    }
    // Rules are edited for the resolved owner, so members with the node edit their owner's island.
    new org.zalrano.ZalraNoIsland.gui.IslandRulesGUI(plugin).open(player, ownerUuid);
  }

  /** 打开岛屿效果GUI */
  private void handleEffects(Player player) {
    // The open permission is checked before the level requirement.
    if (!player.hasPermission("guyueisland.effects.open")) {
      String tip = Lang.t("no-permission-open-effects");
      player.sendMessage(tip);
      return;
    }

    // 检查岛屿等级
    if (!plugin.getIslandLevelManager().hasUnlockedEffects(player)) {
      // 确保从Lang读取提示
      int requiredLevel = plugin.getIslandLevelManager().getEffectsUnlockLevel();
      // Shows the unlock level from the level manager and a hint on how to check one's own level.
      player.sendMessage(
          Lang.f("effects-level-not-enough", java.util.Map.of("level", String.valueOf(requiredLevel))));
      player.sendMessage(Lang.t("effects-view-level-tip"));

      // 显示当前岛屿等级（用于调试）
      org.zalrano.ZalraNoIsland.database.DatabaseManager db = plugin.getDatabaseManager();
      // The debug comparison reads the caller's own island record, so it is printed only when the
      // caller has one.
      org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = db.getPlayerIsland(player.getUniqueId());
      if (islandData != null) {
        player.sendMessage(
            Lang.f("debug-current-vs-required-level", java.util.Map.of(
                "current", String.valueOf(islandData.getIslandLevel()),
                "required", String.valueOf(requiredLevel))));
      }
      return;
    }

    // 使用岛屿所属主人的 UUID（支持成员查看主人效果）
    java.util.UUID playerId = player.getUniqueId();
    // Members view their owner's effects; with no ownership or membership the command stops.
    java.util.UUID ownerUuid = plugin.getDatabaseManager().hasPlayerIsland(playerId)
        ? playerId
        : plugin.getDatabaseManager().getIslandOwnerUuidForMember(playerId);
    if (ownerUuid == null) {
      player.sendMessage(Lang.t("not-in-any-island"));
      return;
    }

    // 调试信息：显示使用的UUID
    player.sendMessage(Lang.f("debug-effects-owner-uuid", java.util.Map.of("uuid", String.valueOf(ownerUuid))));

    // The effects GUI is opened for the owner's UUID, after the debug line showing which UUID is
    // used.
    new org.zalrano.ZalraNoIsland.gui.IslandEffectsGUI(plugin).open(player, ownerUuid);
  }

  /** 打开抽奖GUI */
  private void handleLucky(Player player) {
    // Any failure to open the lucky GUI ends in an unavailable message.
    try {
      new org.zalrano.ZalraNoIsland.gui.LuckyGUI(plugin).open(player);
    } catch (Throwable t) {
      player.sendMessage(Lang.t("lucky-not-available"));
    }
  }

  /** 处理岛屿等级命令 */
  private void handleLevel(Player player) {
    // Needs a world record before any level output.
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("no-island"));
      return;
    }

    // 获取岛屿数据并显示详细信息
    org.zalrano.ZalraNoIsland.database.DatabaseManager db = worldDataManager.getDatabaseManager();
    // The debug block uses the caller's own island record, so a member without one sees only the
    // GUI or text below.
    org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = db.getPlayerIsland(player.getUniqueId());

    if (islandData != null) {
      // 调试信息：显示岛屿中心点和玩家位置
      player.sendMessage(Lang.t("debug-island-info-title"));
      // Debug lines compare the player's live position with the stored island spawn and world.
      player.sendMessage(Lang.f("debug-player-position",
          java.util.Map.of("x", String.valueOf(player.getLocation().getX()),
              "y", String.valueOf(player.getLocation().getY()),
              "z", String.valueOf(player.getLocation().getZ()))));
      player.sendMessage(Lang.f("debug-island-center",
          java.util.Map.of("x", String.valueOf(islandData.getSpawnX()),
              "y", String.valueOf(islandData.getSpawnY()),
              "z", String.valueOf(islandData.getSpawnZ()))));
      player.sendMessage(Lang.f("debug-world-name", java.util.Map.of("name", player.getWorld().getName())));
      player.sendMessage(Lang.f("debug-island-world", java.util.Map.of("name", islandData.getWorldName())));
      player.sendMessage(Lang.f("debug-island-type", java.util.Map.of("type", islandData.getIslandType())));

      // 计算距离
      int distanceX = Math.abs((int) player.getLocation().getX() - islandData.getSpawnX());
      // Casting to int truncates toward zero, so a player at x = -10.7 with spawn x 0 gives dx 10.
      int distanceZ = Math.abs((int) player.getLocation().getZ() - islandData.getSpawnZ());
      player.sendMessage(Lang.f("debug-distance", java.util.Map.of("dx", String.valueOf(distanceX), "dz", String.valueOf(distanceZ))));

      // 检查是否在保护范围内
      int islandRadius = 96; // 6个区块 × 16格
      // A square per-axis check against a fixed 96 blocks: dx 90 and dz 100 is out of range
      // because dz exceeds 96. This value does not follow the configured radius used by the info
      // command.
      boolean inRange = distanceX <= islandRadius && distanceZ <= islandRadius;
      player.sendMessage(Lang.f("debug-in-range", java.util.Map.of("flag", inRange ? "§a是" : "§c否")));
      player.sendMessage(Lang.f("debug-island-radius", java.util.Map.of("radius", String.valueOf(islandRadius))));
      player.sendMessage(Lang.t("debug-separator"));
    }

    // 尝试打开GUI，如果失败则发送文本信息
    try {
      // When the level GUI cannot open, the manager's text summary is sent instead.
      new org.zalrano.ZalraNoIsland.gui.IslandLevelGUI(plugin).open(player);
    } catch (Throwable e) {
      plugin.getIslandLevelManager().sendLevelInfo(player);
    }
  }

  /** 处理经验值命令（占位） */
  private void handleExp(Player player) {
    // Only checks for a world record and then replies with a work-in-progress message.
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("no-island"));
      return;
    }
    player.sendMessage(Lang.t("feature-wip-exp"));
  }

  /** 打开岛屿商店（按权限） */
  private void handleShop(Player player) {
    // Order is shop enabled, then permission, then the category GUI; a missing shop config or any
    // GUI failure lands in the catch.
    try {
      if (!plugin.getPluginRegister().getShopConfig().isEnabled()) {
        player.sendMessage(Lang.t("shop-disabled"));
        return;
      }
      if (!player.hasPermission("guyueisland.shop.open")) {
        player.sendMessage(Lang.t("no-permission-open-shop"));
        return;
      }
      new org.zalrano.ZalraNoIsland.gui.ShopGUI(plugin).openCategories(player);
    } catch (Throwable t) {
      // The failure is logged with its stack trace before the player gets a generic message.
      LogManager.error("打开商店失败: " + t.getMessage());
      try {
        t.printStackTrace();
      } catch (Throwable ignored) {
      }
      player.sendMessage(Lang.t("shop-not-available"));
    }
  }

  /** 处理统计命令（占位） */
  private void handleStats(Player player) {
    // Only checks for a world record and then replies with a work-in-progress message.
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("no-island"));
      return;
    }
    player.sendMessage(Lang.t("feature-wip-stats"));
  }

  /** 显示当前余额（需权限） */
  private void handleMoney(Player player) {
    // Permission first, then a Vault Economy must be registered.
    if (!player.hasPermission("guyueisland.money")) {
      player.sendMessage(Lang.t("no-permission-money"));
      return;
    }
    // A null economy means no economy provider is hooked, and the player is told so.
    net.milkbowl.vault.economy.Economy eco = plugin.getPluginRegister().getEconomy();
    if (eco == null) {
      player.sendMessage(Lang.t("no-economy"));
      return;
    }
    try {
      // The balance is read for the player and printed through String.valueOf(double), so 1500
      // appears as 1500.0 together with the plural currency name.
      double balance = eco.getBalance(player);
      String currency = eco.currencyNamePlural();
      player.sendMessage(
          Lang.f("money-balance", java.util.Map.of("amount", String.valueOf(balance), "currency", currency)));
    } catch (Throwable t) {
      player.sendMessage(Lang.t("money-query-failed"));
    }
  }

  /** 处理管理员命令 */
  private void handleAdmin(Player player, String[] args) {
    // Every admin sub-command requires the admin node; the console path earlier in onCommand is
    // handled separately.
    if (!player.hasPermission("guyueisland.admin")) {
      player.sendMessage(Lang.t("no-permission-admin"));
      return;
    }

    // A bare admin prints usage and a fixed list of help lines.
    if (args.length < 2) {
      player.sendMessage(Lang.t("admin-usage"));
      player.sendMessage(Lang.t("admin-commands-list-title"));
      player.sendMessage(Lang.t("admin-help-addexp"));
      player.sendMessage(Lang.t("admin-help-setlevel"));
      player.sendMessage(Lang.t("admin-help-testexp"));
      player.sendMessage(Lang.t("admin-help-checklisteners"));
      player.sendMessage(Lang.t("admin-help-reload"));
      player.sendMessage(Lang.t("admin-help-setprof"));
      player.sendMessage(Lang.t("admin-help-tpworld-self"));
      player.sendMessage(Lang.t("admin-help-tpworld"));
      player.sendMessage(Lang.t("admin-help-notbuild"));
      player.sendMessage(Lang.t("admin-help-bypass"));
      player.sendMessage(Lang.t("admin-help-boss"));
      return;
    }

    // Layout is admin, sub, then arguments; the sub name is lowercased, while player and world
    // names keep their case.
    String subCommand = args[1].toLowerCase();

    switch (subCommand) {
      case "addexp":
        // addexp needs a player and an amount, four arguments in total.
        if (args.length < 4) {
          player.sendMessage(Lang.t("admin-usage-addexp"));
          return;
        }
        handleAdminAddExp(player, args[2], args[3]);
        break;

      case "setlevel":
        // setlevel needs a player and a level, four arguments in total.
        if (args.length < 4) {
          player.sendMessage(Lang.t("admin-usage-setlevel"));
          return;
        }
        handleAdminSetLevel(player, args[2], args[3]);
        break;

      case "testexp":
        // testexp needs a player name, three arguments in total.
        if (args.length < 3) {
          player.sendMessage(Lang.t("admin-usage-testexp"));
          return;
        }
        handleAdminTestExp(player, args[2]);
        break;

      case "checklisteners":
        handleAdminCheckListeners(player);
        break;

      case "reload":
        // 重新加载等级配置
        plugin.getIslandLevelManager().reloadConfig();
        // Reloads only the level configuration; no other config is reloaded here.
        player.sendMessage(Lang.t("admin-reload-success"));
        break;

      case "delete":
        // Admin delete only prints the island details and a confirm command; nothing is removed
        // here.
        if (args.length < 3) {
          player.sendMessage(Lang.t("admin-usage-delete"));
          return;
        }
        handleAdminDelete(player, args[2]);
        break;

      case "kick":
        // Kick needs a name that matches an island record.
        if (args.length < 3) {
          player.sendMessage(Lang.t("admin-usage-kick"));
          return;
        }
        handleAdminKick(player, args[2]);
        break;

      case "reset":
        // Reset zeroes level and exp for the island record matching the name.
        if (args.length < 3) {
          player.sendMessage(Lang.t("admin-usage-reset"));
          return;
        }
        handleAdminReset(player, args[2]);
        break;

      case "list":
        handleAdminList(player);
        break;

      case "resetprof":
        // Profession reset removes profession and talents for an online player.
        if (args.length < 3) {
          player.sendMessage("§c用法: /is admin resetprof <玩家>");
          return;
        }
        handleAdminResetProfession(player, args[2]);
        break;

      case "setprof":
        if (args.length < 4) {
          player.sendMessage("§c用法: /is admin setprof <玩家> <职业>");
          return;
        }
        handleAdminSetProfession(player, args[2], args[3]);
        break;

      case "tpworld":
        // Three arguments teleport the admin themselves, four a named player; for example "admin
        // tpworld world_nether" moves the admin, while "admin tpworld Steve world_nether" moves
        // Steve.
        if (args.length == 3) {
          handleAdminTpWorld(player, player.getName(), args[2]);
        } else if (args.length >= 4) {
          handleAdminTpWorld(player, args[2], args[3]);
        } else {
          player.sendMessage(Lang.t("admin-usage-tpworld"));
        }
        break;

      case "notbuild":
        // notbuild takes a world name and flips its build protection.
        if (args.length < 3) {
          player.sendMessage(Lang.t("admin-usage-notbuild"));
          return;
        }
        handleAdminToggleNoBuild(player, args[2]);
        break;
      case "bypass":
        // The whole argument array is passed so the handler can read an optional on or off.
        handleAdminBypass(player, args);
        break;

      case "gui":
        // Opens the admin GUI's main menu with no further checks beyond the admin node.
        new org.zalrano.ZalraNoIsland.gui.AdminGUI(plugin).openMainMenu(player);
        break;

      case "boss":
        if (args.length < 3) {
          player.sendMessage(Lang.t("admin-usage-boss"));
          return;
        }
        try {
          // The level must parse as an int; startFight returns null on success or a message
          // explaining why the fight could not start.
          int level = Integer.parseInt(args[2]);
          org.zalrano.ZalraNoIsland.boss.IslandBossManager mgr = plugin.getPluginRegister().getBossManager();
          if (mgr != null) {
            String err = mgr.startFight(player, level);
            if (err != null)
              player.sendMessage(err);
          } else {
            player.sendMessage(Lang.t("boss-system-not-init"));
          }
        } catch (NumberFormatException e) {
          player.sendMessage("§c等级必须是数字");
        }
        break;

      default:
        // Unknown admin sub-commands echo the lowercased name back.
        player.sendMessage(Lang.f("unknown-admin-subcommand", java.util.Map.of("name", subCommand)));
        break;
    }
  }

  /** 处理职业命令：打开职业选择GUI */
  private void handleProfession(Player player) {
    // Checks the feature flag first; any exception, including a missing settings config, is
    // swallowed silently.
    try {
      if (!plugin.getPluginRegister().getSettingsConfig().isProfessionEnabled()) {
        player.sendMessage(Lang.t("feature-disabled"));
        return;
      }
      new org.zalrano.ZalraNoIsland.gui.ProfessionGUI(plugin).open(player);
    } catch (Throwable ignored) {
    }
  }

  /** 管理员：设置指定玩家职业（覆盖旧职业，英文key） */
  private void handleAdminSetProfession(Player admin, String playerName, String profession) {
    // Only online players can be targeted.
    Player target = admin.getServer().getPlayer(playerName);
    if (target == null) {
      admin.sendMessage(Lang.f("player-not-online-name", java.util.Map.of("player", playerName)));
      return;
    }
    // The profession key is stored lowercased, while the messages show it as the admin typed it.
    boolean ok = plugin.getDatabaseManager().adminSetPlayerProfession(target.getUniqueId(), profession.toLowerCase());
    if (ok) {
      admin.sendMessage("§a已设置 " + target.getName() + " 的职业为: " + profession);
      target.sendMessage("§e管理员将你的职业设置为: §f" + profession);
    } else {
      admin.sendMessage("§c设置职业失败");
    }
  }

  /** 管理员：重置指定玩家职业与天赋 */
  private void handleAdminResetProfession(Player admin, String playerName) {
    // Target must be online; the database call resets both profession and talents together.
    Player target = admin.getServer().getPlayer(playerName);
    if (target == null) {
      admin.sendMessage(Lang.f("player-not-online-name", java.util.Map.of("player", playerName)));
      return;
    }
    // A false result is reported with the shared save-failed message.
    boolean ok = plugin.getDatabaseManager().adminResetProfessionAndTalents(target.getUniqueId());
    if (ok) {
      admin.sendMessage(Lang.f("admin-reset-prof-success-admin", java.util.Map.of("player", target.getName())));
      target.sendMessage(Lang.t("admin-reset-prof-success-target"));
    } else {
      admin.sendMessage(Lang.t("save-failed"));
    }
  }

  /** 处理天赋命令：打开天赋GUI */
  private void handleTalents(Player player) {
    // Same pattern as professions: feature flag, then GUI, with any failure silently ignored.
    try {
      if (!plugin.getPluginRegister().getSettingsConfig().isTalentsEnabled()) {
        player.sendMessage(Lang.t("feature-disabled"));
        return;
      }
      new org.zalrano.ZalraNoIsland.gui.TalentsGUI(plugin).open(player);
    } catch (Throwable ignored) {
    }
  }

  /** 处理管理员增加经验命令 */
  private void handleAdminAddExp(Player admin, String playerName, String expStr) {
    // The amount is parsed before the player lookup, so a non-numeric amount is reported even for
    // an unknown player; negative values are passed on unchanged.
    try {
      int exp = Integer.parseInt(expStr);

      // 获取目标玩家
      Player target = admin.getServer().getPlayer(playerName);
      if (target == null) {
        admin.sendMessage(Lang.f("player-not-online-name", java.util.Map.of("player", playerName)));
        return;
      }

      // 获取岛屿数据
      org.zalrano.ZalraNoIsland.database.DatabaseManager db = worldDataManager.getDatabaseManager();
      // Looks up the target's own island record, so a player who is only a member is reported as
      // having no island.
      org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = db.getPlayerIsland(target.getUniqueId());

      if (islandData == null) {
        admin.sendMessage(Lang.f("target-no-island", java.util.Map.of("player", playerName)));
        return;
      }

      // 增加经验值
      org.zalrano.ZalraNoIsland.database.PlayerIslandData updatedData = islandData.addExp(exp);

      // 保存到数据库
      if (db.savePlayerIsland(updatedData)) {
        // Both sides are notified only when the save returned true.
        admin.sendMessage(
            Lang.f("admin-addexp-success-admin",
                java.util.Map.of("player", playerName, "exp", String.valueOf(exp))));
        target.sendMessage(
            Lang.f("admin-addexp-success-target", java.util.Map.of("exp", String.valueOf(exp))));
      } else {
        admin.sendMessage(Lang.t("save-failed"));
      }

    } catch (NumberFormatException e) {
      admin.sendMessage(Lang.t("exp-must-be-number"));
    }
  }

  /** 处理管理员增加经验命令（控制台） */
  private void handleAdminAddExpConsole(CommandSender sender, String playerName, String expStr) {
    // Parsing fails fast with exp-must-be-number, the same as the in-game path.
    try {
      int exp = Integer.parseInt(expStr);

      // 优先通过在线玩家获取；否则走离线玩家
      java.util.UUID targetUuid = null;
      // An exact online name match is tried first, then the server's offline-player lookup by
      // name; a lookup exception leaves the UUID null.
      try {
        org.bukkit.OfflinePlayer off = plugin.getServer().getPlayerExact(playerName);
        if (off == null) {
          off = plugin.getServer().getOfflinePlayer(playerName);
        }
        if (off != null) {
          targetUuid = off.getUniqueId();
        }
      } catch (Throwable ignored) {
      }

      // Without a UUID the console is told the player was not found.
      if (targetUuid == null) {
        sender.sendMessage(Lang.f("console-player-not-found", java.util.Map.of("player", playerName)));
        return;
      }

      // 获取岛屿数据
      org.zalrano.ZalraNoIsland.database.DatabaseManager db = worldDataManager.getDatabaseManager();
      // Whether the name maps to a real island is decided by this lookup on the resolved UUID.
      org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = db.getPlayerIsland(targetUuid);

      if (islandData == null) {
        sender.sendMessage(Lang.f("console-player-no-island", java.util.Map.of("player", playerName)));
        return;
      }

      // 增加经验值
      org.zalrano.ZalraNoIsland.database.PlayerIslandData updatedData = islandData.addExp(exp);

      // 保存到数据库
      if (db.savePlayerIsland(updatedData)) {
        // The console is always told on a successful save; the player is told only if online.
        sender.sendMessage(
            Lang.f("console-addexp-success",
                java.util.Map.of("player", playerName, "exp", String.valueOf(exp))));
        // 若在线则给目标玩家提示
        try {
          // The online notice is optional, so failures here are ignored after the save has already
          // succeeded.
          Player online = plugin.getServer().getPlayer(targetUuid);
          if (online != null && online.isOnline()) {
            online.sendMessage(
                Lang.f("admin-addexp-success-target", java.util.Map.of("exp", String.valueOf(exp))));
          }
        } catch (Throwable ignored) {
        }
      } else {
        sender.sendMessage(Lang.t("save-failed"));
      }
    } catch (NumberFormatException e) {
      sender.sendMessage(Lang.t("exp-must-be-number"));
    }
  }

  /** 处理管理员设置等级命令 */
  private void handleAdminSetLevel(Player admin, String playerName, String levelStr) {
    // Negative levels are rejected before any lookup; 0 is allowed, so "setlevel Steve -1" stops
    // here while "setlevel Steve 0" continues.
    try {
      int level = Integer.parseInt(levelStr);

      if (level < 0) {
        admin.sendMessage(Lang.t("level-negative-not-allowed"));
        return;
      }

      // 获取目标玩家
      Player target = admin.getServer().getPlayer(playerName);
      // Target must be online, as with the other in-game admin edits.
      if (target == null) {
        admin.sendMessage(Lang.f("player-not-online-name", java.util.Map.of("player", playerName)));
        return;
      }

      // 获取岛屿数据
      org.zalrano.ZalraNoIsland.database.DatabaseManager db = worldDataManager.getDatabaseManager();
      org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = db.getPlayerIsland(target.getUniqueId());

      // Only island owners have a record to update.
      if (islandData == null) {
        admin.sendMessage(Lang.f("target-no-island", java.util.Map.of("player", playerName)));
        return;
      }

      // 设置等级
      org.zalrano.ZalraNoIsland.database.PlayerIslandData updatedData = islandData.setLevel(level);

      // 保存到数据库
      if (db.savePlayerIsland(updatedData)) {
        // Messages are sent only after a successful save.
        admin.sendMessage(
            Lang.f("admin-setlevel-success-admin",
                java.util.Map.of("player", playerName, "level", String.valueOf(level))));
        target.sendMessage(
            Lang.f("admin-setlevel-success-target", java.util.Map.of("level", String.valueOf(level))));
      } else {
        admin.sendMessage(Lang.t("save-failed"));
      }

    } catch (NumberFormatException e) {
      admin.sendMessage(Lang.t("level-must-be-number"));
    }
  }

  /** 处理管理员测试经验命令 */
  private void handleAdminTestExp(Player admin, String playerName) {
    // Target must be online and own an island record.
    Player target = admin.getServer().getPlayer(playerName);
    if (target == null) {
      admin.sendMessage(Lang.f("player-not-online-name", java.util.Map.of("player", playerName)));
      return;
    }

    // 获取岛屿数据
    org.zalrano.ZalraNoIsland.database.DatabaseManager db = worldDataManager.getDatabaseManager();
    org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = db.getPlayerIsland(target.getUniqueId());

    if (islandData == null) {
      admin.sendMessage(Lang.f("target-no-island", java.util.Map.of("player", playerName)));
      return;
    }

    // 显示当前经验
    int currentExp = Math.toIntExact(islandData.getIslandExp());
    // The current exp passes through Math.toIntExact, which throws ArithmeticException once island
    // exp exceeds the int range, so this diagnostic assumes values below about 2.1 billion.
    admin.sendMessage(
        Lang.f("debug-admin-target-current-exp",
            java.util.Map.of("player", target.getName(), "exp", String.valueOf(currentExp))));

    // 添加测试经验
    int expToAdd = 10000;
    // A fixed 10000 exp is added; a target at 2500 exp is then shown with 12500 in the second exp
    // line.
    org.zalrano.ZalraNoIsland.database.PlayerIslandData updatedData = islandData.addExp(expToAdd);

    // On success the new exp is read from the updated record rather than recomputed here.
    if (db.savePlayerIsland(updatedData)) {
      admin.sendMessage(
          Lang.f("admin-addexp-success-admin",
              java.util.Map.of("player", target.getName(), "exp", String.valueOf(expToAdd))));
      target.sendMessage(
          Lang.f("admin-addexp-success-target", java.util.Map.of("exp", String.valueOf(expToAdd))));

      // 重新显示经验值
      admin.sendMessage(
          Lang.f("debug-admin-target-current-exp",
              java.util.Map.of("player", target.getName(),
                  "exp", String.valueOf(updatedData.getIslandExp()))));
    } else {
      admin.sendMessage(Lang.t("save-failed"));
    }
  }

  /** 检查事件监听器状态 */
  private void handleAdminCheckListeners(Player player) {
    // Reports whether each core manager object is currently present; it does not test whether any
    // listener actually fires.
    try {
      // 检查IslandLevelManager是否存在
      player.sendMessage(Lang.t("checklisteners-title"));

      // Null means the level manager was never created.
      org.zalrano.ZalraNoIsland.island.IslandLevelManager levelManager = plugin.getIslandLevelManager();
      player.sendMessage(
          Lang.f("checklisteners-level-manager", java.util.Map.of(
              "status", levelManager != null ? Lang.t("status-ok") : Lang.t("status-empty"))));

      // 检查WorldDataManager
      org.zalrano.ZalraNoIsland.world.WorldDataManager worldDataManager = plugin.getPluginRegister()
          .getWorldDataManager();
      // This local shadows the field and is read fresh from the register, so the report reflects
      // the register's current value rather than the reference captured at construction.
      player.sendMessage(Lang.f("checklisteners-world-data-manager", java.util.Map.of(
          "status", worldDataManager != null ? Lang.t("status-ok") : Lang.t("status-empty"))));

      // 检查DatabaseManager
      org.zalrano.ZalraNoIsland.database.DatabaseManager dbManager = plugin.getDatabaseManager();
      player.sendMessage(Lang.f("checklisteners-database-manager", java.util.Map.of(
          "status", dbManager != null ? Lang.t("status-ok") : Lang.t("status-empty"))));

      // 检查PluginRegister
      org.zalrano.ZalraNoIsland.register.PluginRegister pluginRegister = plugin.getPluginRegister();
      player.sendMessage(Lang.f("checklisteners-plugin-register", java.util.Map.of(
          "status", pluginRegister != null ? Lang.t("status-ok") : Lang.t("status-empty"))));

      player.sendMessage(Lang.t("checklisteners-done"));

    } catch (Exception e) {
      // Any exception is shown to the admin and printed to the server log.
      player.sendMessage(
          Lang.f("checklisteners-failed", java.util.Map.of("error", String.valueOf(e.getMessage()))));
      e.printStackTrace();
    }
  }

  /** 处理管理员删除岛屿命令 */
  private void handleAdminDelete(Player player, String playerName) {
    // 通过岛屿数据查找玩家 UUID
    java.util.UUID playerUuid = getPlayerUUIDByName(playerName);

    // The name must match an island record exactly; see the lookup helper below.
    if (playerUuid == null) {
      player.sendMessage(Lang.f("admin-player-not-found", java.util.Map.of("player", playerName)));
      return;
    }

    // 检查玩家是否有岛屿数据
    org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = plugin.getDatabaseManager()
        .getPlayerIsland(playerUuid);
    if (islandData == null) {
      player.sendMessage(Lang.f("target-no-island", java.util.Map.of("player", playerName)));
      return;
    }

    // Prints the island's owner name, type and level plus a confirm command that carries the UUID,
    // so the follow-up acts on that UUID rather than the name.
    player.sendMessage(Lang.t("admin-delete-confirm-title"));
    player.sendMessage(
        Lang.f("admin-delete-info-player", java.util.Map.of("player", islandData.getPlayerName())));
    player.sendMessage(
        Lang.f("admin-delete-info-type", java.util.Map.of("type", islandData.getIslandType())));
    player.sendMessage(
        Lang.f("admin-delete-info-level",
            java.util.Map.of("level", String.valueOf(islandData.getIslandLevel()))));
    // The confirm line includes the owner's UUID as text.
    player.sendMessage(Lang.f("admin-delete-confirm-command", java.util.Map.of("uuid", playerUuid.toString())));
  }

  /** 处理管理员踢出岛屿命令 */
  private void handleAdminKick(Player player, String playerName) {
    // 通过岛屿数据查找玩家 UUID
    java.util.UUID playerUuid = getPlayerUUIDByName(playerName);

    // Resolved through island records, so only island owners can be kicked this way.
    if (playerUuid == null) {
      player.sendMessage(Lang.f("admin-player-not-found", java.util.Map.of("player", playerName)));
      return;
    }

    // 检查玩家是否有岛屿数据
    org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = plugin.getDatabaseManager()
        .getPlayerIsland(playerUuid);
    if (islandData == null) {
      player.sendMessage(Lang.f("target-no-island", java.util.Map.of("player", playerName)));
      return;
    }

    // 检查玩家是否在线
    org.bukkit.entity.Player targetPlayer = plugin.getServer().getPlayer(playerUuid);
    // An online target is disconnected with a localized reason; otherwise only a message is sent
    // to the admin.
    if (targetPlayer != null && targetPlayer.isOnline()) {
      targetPlayer.kickPlayer(Lang.t("kicked-by-admin"));
      player.sendMessage(Lang.f("admin-kick-success", java.util.Map.of("player", playerName)));
    } else {
      player.sendMessage(Lang.f("admin-kick-offline-marked", java.util.Map.of("player", playerName)));
    }
  }

  /** 处理管理员直接重置玩家岛屿命令（等级设为0，经验设为0） */
  private void handleAdminReset(Player player, String playerName) {
    // 通过岛屿数据查找玩家 UUID
    java.util.UUID playerUuid = getPlayerUUIDByName(playerName);

    // Only island owners found by exact name can be reset.
    if (playerUuid == null) {
      player.sendMessage(Lang.f("admin-player-not-found", java.util.Map.of("player", playerName)));
      return;
    }

    // 检查玩家是否有岛屿数据
    org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = plugin.getDatabaseManager()
        .getPlayerIsland(playerUuid);
    if (islandData == null) {
      player.sendMessage(Lang.f("target-no-island", java.util.Map.of("player", playerName)));
      return;
    }

    // 直接重置等级为0，经验为0
    org.zalrano.ZalraNoIsland.database.PlayerIslandData resetData = islandData.setLevel(0).addExp(-islandData.getIslandExp());
    // The saved record is built by setLevel(0) followed by addExp with the negated old exp; an old
    // exp of 3400 passes addExp(-3400).
    if (!plugin.getDatabaseManager().savePlayerIsland(resetData)) {
      player.sendMessage(Lang.t("save-failed"));
      return;
    }

    player.sendMessage(
        Lang.f("admin-reset-success", java.util.Map.of("player", islandData.getPlayerName())));
    // The previous level and exp shown in these lines are read from islandData after the save.
    player.sendMessage(
        Lang.f("admin-reset-level-line", java.util.Map.of("from", String.valueOf(islandData.getIslandLevel()))));
    player.sendMessage(
        Lang.f("admin-reset-exp-line", java.util.Map.of("from", String.valueOf(islandData.getIslandExp()))));
  }

  /** 处理管理员列出所有岛屿命令 */
  private void handleAdminList(Player player) {
    // Every island record is loaded at once; the total line counts them.
    java.util.List<org.zalrano.ZalraNoIsland.database.PlayerIslandData> islands = plugin.getDatabaseManager()
        .listAllPlayerIslands();

    player.sendMessage(Lang.t("admin-list-title"));

    // The empty line still comes between the title and a total of 0.
    if (islands.isEmpty()) {
      player.sendMessage(Lang.t("admin-list-empty"));
    } else {
      for (org.zalrano.ZalraNoIsland.database.PlayerIslandData island : islands) {
        player.sendMessage(
            Lang.f("admin-list-line", java.util.Map.of(
                "player", island.getPlayerName(),
                "type", island.getIslandType(),
                "level", String.valueOf(island.getIslandLevel()),
                "exp", String.valueOf(island.getIslandExp()))));
      }
    }

    // The count is the size of the list loaded above.
    player.sendMessage(Lang.f("admin-list-total", java.util.Map.of("count", String.valueOf(islands.size()))));
  }

  /** 处理管理员重新加载配置命令 */
  private void handleAdminReload(Player player) {
    try {
      // 重新加载岛屿等级配置
      plugin.getIslandLevelManager().reloadConfig();
      player.sendMessage(Lang.t("admin-reload-success"));
    } catch (Exception e) {
      player.sendMessage(
          Lang.f("admin-reload-failed", java.util.Map.of("error", String.valueOf(e.getMessage()))));
      e.printStackTrace();
    }
  }

  /** 通过玩家名查找 UUID（遍历所有岛屿数据） */
  private java.util.UUID getPlayerUUIDByName(String playerName) {
    // Linear scan of every island record with an exact, case-sensitive name match; the first match
    // wins, and players without a record return null.
    java.util.List<org.zalrano.ZalraNoIsland.database.PlayerIslandData> all = plugin.getDatabaseManager()
        .listAllPlayerIslands();
    for (org.zalrano.ZalraNoIsland.database.PlayerIslandData island : all) {
      // Compares against the stored player name, so a renamed player is found only under the name
      // on the record.
      if (island.getPlayerName().equals(playerName)) {
        return island.getPlayerUuid();
      }
    }
    // Null tells callers that no island record carries this name.
    return null;
  }

  /** 显示命令帮助 */
  private void showHelp(Player player) {
    // Prints a title, then help-line-1 through help-line-19, then the admin line.
    player.sendMessage(Lang.t("help-title"));
    // The count of 19 is fixed; each line has its own catch so a failing key does not stop the
    // rest.
    for (int i = 1; i <= 19; i++) {
      try {
        player.sendMessage(Lang.t("help-line-" + i));
      } catch (Throwable ignored) {
      }
    }
    // The admin help line is printed for every player, regardless of permission.
    player.sendMessage(Lang.t("help-admin-line"));
  }

  /** 处理同意 TPA 请求 */
  private void handleTpaAccept(Player player) {
    // Requests are keyed by the player who must accept, the one being asked.
    org.zalrano.ZalraNoIsland.tpa.TpaManager.Request req = plugin
        .getPluginRegister()
        .getTpaManager()
        .getRequest(player.getUniqueId());
    if (req == null) {
      player.sendMessage(Lang.t("no-pending-tpa"));
      return;
    }
    // The requester must still be online; otherwise the stale request is dropped with a message.
    Player requester = plugin.getServer().getPlayer(req.requester);
    if (requester != null && requester.isOnline()) {
      try {
        // The requester is moved to the accepter's current position; a failed teleport is ignored
        // and both messages are still sent.
        requester.teleport(player.getLocation());
      } catch (Throwable ignored) {
      }
      requester.sendMessage(Lang.f("tpa-accepted-notify-requester", java.util.Map.of("player", player.getName())));
      player.sendMessage(Lang.f("tpa-accepted-self", java.util.Map.of("player", requester.getName())));
      // The request is removed on both branches, so it can be answered only once.
      plugin.getPluginRegister().getTpaManager().removeRequest(player.getUniqueId());
    } else {
      player.sendMessage(Lang.t("player-not-online"));
      plugin.getPluginRegister().getTpaManager().removeRequest(player.getUniqueId());
    }
  }

  /** 处理拒绝 TPA 请求 */
  private void handleTpaDeny(Player player) {
    // Denying without a pending request only shows the no-request message.
    org.zalrano.ZalraNoIsland.tpa.TpaManager.Request req = plugin
        .getPluginRegister()
        .getTpaManager()
        .getRequest(player.getUniqueId());
    if (req == null) {
      player.sendMessage(Lang.t("no-pending-tpa"));
      return;
    }

    // 通知申请传送者
    try {
      // The requester is notified only when online; failures do not block removal.
      Player requester = plugin.getServer().getPlayer(req.requester);
      if (requester != null && requester.isOnline()) {
        requester.sendMessage(Lang.f("tpa-denied-notify-requester", java.util.Map.of("player", player.getName())));
      }
    } catch (Throwable ignored) {
    }

    // The request is removed whether or not the requester was told.
    plugin.getPluginRegister().getTpaManager().removeRequest(player.getUniqueId());
    player.sendMessage(Lang.t("tpa-denied-self"));
  }

  /** 测试经验命令 - 用于调试和测试经验系统 */
  private void handleTestExp(Player player) {
    // Requires the admin node and the caller's own world record.
    if (!player.hasPermission("guyueisland.admin")) {
      player.sendMessage(Lang.t("no-permission-admin"));
      return;
    }
    if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
      player.sendMessage(Lang.t("no-island"));
      return;
    }

    // 获取岛屿数据
    org.zalrano.ZalraNoIsland.database.DatabaseManager db = worldDataManager.getDatabaseManager();
    // Uses the caller's own island record; members without one get get-data-failed.
    org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = db.getPlayerIsland(player.getUniqueId());

    if (islandData == null) {
      player.sendMessage(Lang.t("get-data-failed"));
      return;
    }

    player.sendMessage(Lang.t("debug-test-exp-title"));
    player.sendMessage(
        Lang.f("debug-current-exp", java.util.Map.of("exp", String.valueOf(islandData.getIslandExp()))));
    player.sendMessage(
        Lang.f("debug-current-level", java.util.Map.of("level", String.valueOf(islandData.getIslandLevel()))));

    // 添加测试经验（+1000）
    int expToAdd = 1000;
    // Adds a fixed 1000 exp; a caller at 250 exp is shown 1250 afterwards, along with the level
    // read from the updated record.
    org.zalrano.ZalraNoIsland.database.PlayerIslandData updatedData = islandData.addExp(expToAdd);

    // The save result decides between the new-values lines and a failure line; the later tests run
    // either way.
    if (db.savePlayerIsland(updatedData)) {
      player.sendMessage(Lang.f("debug-test-exp-added", java.util.Map.of("amount", String.valueOf(expToAdd))));
      player.sendMessage(
          Lang.f("debug-new-exp", java.util.Map.of("exp", String.valueOf(updatedData.getIslandExp()))));
      player
          .sendMessage(
              Lang.f("debug-new-level", java.util.Map.of("level", String.valueOf(updatedData.getIslandLevel()))));
    } else {
      player.sendMessage(Lang.t("debug-test-exp-failed"));
    }

    // 测试等级管理器
    try {
      // Sends the manager's own level summary when the manager exists.
      org.zalrano.ZalraNoIsland.island.IslandLevelManager levelManager = plugin.getIslandLevelManager();
      if (levelManager != null) {
        player.sendMessage(Lang.t("debug-level-manager-ok"));
        levelManager.sendLevelInfo(player);
      } else {
        player.sendMessage(Lang.t("debug-level-manager-null"));
      }
    } catch (Exception e) {
      player.sendMessage(
          Lang.f("debug-level-manager-error", java.util.Map.of("error", String.valueOf(e.getMessage()))));
    }

    // 强制触发挖取事件（用于测试）
    player.sendMessage(Lang.t("debug-force-trigger-title"));
    // A failure here is shown to the player and printed to the server log.
    try {
      // 模拟挖取圆石
      org.zalrano.ZalraNoIsland.island.IslandLevelManager levelManager = plugin.getIslandLevelManager();
      if (levelManager != null) {
        // Calls the level manager's block-break handler with cobblestone as if the player had
        // mined it, so whatever that handler awards comes on top of the 1000 added above.
        levelManager.handleBlockBreak(player, org.bukkit.Material.COBBLESTONE);
        player.sendMessage(Lang.t("debug-force-trigger-cobble"));
      }
    } catch (Exception e) {
      player.sendMessage(
          Lang.f("debug-force-trigger-failed", java.util.Map.of("error", String.valueOf(e.getMessage()))));
      e.printStackTrace();
    }
  }

  /**
   * Registry completions win whenever they are non-empty; null, an empty list or an exception
   * falls through to the built-in lists below.
   */
  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    // 优先从注册表补全
    try {
      // The registry receives the raw arguments and sender.
      List<String> viaRegistry = subRegistry.tabComplete(sender, args);
      if (viaRegistry != null && !viaRegistry.isEmpty())
        return viaRegistry;
    } catch (Throwable ignored) {
    }

    // An empty list means no suggestions for the current argument.
    List<String> completions = new ArrayList<>();

    // First argument: a fixed list of sub-command names filtered by prefix.
    if (args.length == 1) {
      // 补全子命令
      List<String> subCommands = new ArrayList<>(Arrays.asList(
          "create", "delete", "list", "help", "info", "home", "setspawn", "members", "settings", "level", "exp",
          "stats", "invite", "accept", "deny", "leave", "per", "shop", "money", "effects", "lucky"));

      // 只有管理员才能看到 admin 命令
      if (sender.hasPermission("guyueisland.admin")) {
        // The admin entry is offered only to holders of the admin node.
        subCommands.add("admin");
      }

      for (String subCommand : subCommands) {
        // Prefix match ignores case, so typing se offers both setspawn and settings.
        if (subCommand.toLowerCase().startsWith(args[0].toLowerCase())) {
          completions.add(subCommand);
        }
      }
    } else if (args.length == 2) {
      // Second argument suggestions depend on the lowercased first word.
      String subCommand = args[0].toLowerCase();

      // 根据子命令补全参数
      if (subCommand.equals("create")) {
        // 补全岛屿类型
        if (islandGenerator != null) {
          // Schematic names are filtered by the typed prefix, ignoring case.
          List<String> schematics = islandGenerator.getAvailableSchematics();
          for (String schematic : schematics) {
            if (schematic.toLowerCase().startsWith(args[1].toLowerCase())) {
              completions.add(schematic);
            }
          }
        }
      } else if (subCommand.equals("invite")) {
        // 补全在线玩家名称（排除自己和已有岛屿者）
        for (org.bukkit.entity.Player p : plugin.getServer().getOnlinePlayers()) {
          // Skips the sender, players who already have a world, and players who already hold a
          // pending invite, mirroring the checks the invite command makes.
          if (p.getName().equalsIgnoreCase(sender.getName()))
            continue;
          if (worldDataManager.hasPlayerWorld(p.getUniqueId()))
            continue;
          // 检查是否已有岛屿邀请
          org.zalrano.ZalraNoIsland.invite.InviteManager.Invite existingInvite =
              plugin.getPluginRegister().getInviteManager().getInvite(p.getUniqueId());
          // Players with any pending invite are left out of the suggestions.
          if (existingInvite != null)
            continue;
          String n = p.getName();
          if (n.toLowerCase().startsWith(args[1].toLowerCase()))
            completions.add(n);
        }
      } else if (subCommand.equals("shop")) {
        // 补全商店分类 key
        for (String key : plugin.getPluginRegister().getShopConfig().getCategories().keySet()) {
          // Suggests shop category keys from the shop config.
          if (key.toLowerCase().startsWith(args[1].toLowerCase())) {
            completions.add(key);
          }
        }
      } else if (subCommand.equals("effects")) {
        // 岛屿效果命令无需参数补全
      } else if (subCommand.equals("level")) {
        // 岛屿等级命令无需参数补全
      } else if (subCommand.equals("admin") && sender.hasPermission("guyueisland.admin")) {
        // 补全 admin 子命令
        List<String> adminCommands = Arrays.asList(
            "addexp", "setlevel", "testexp", "checklisteners",
            "delete", "kick", "reset", "list", "reload", "resetprof", "setprof", "tpworld", "notbuild", "bypass");
        // Fixed list of admin sub-command names, filtered by prefix.
        for (String adminCommand : adminCommands) {
          if (adminCommand.toLowerCase().startsWith(args[1].toLowerCase())) {
            completions.add(adminCommand);
          }
        }
      }
    } else if (args.length == 3) {
      // Third argument completion applies only under admin and only for admin node holders.
      if (args[0].equalsIgnoreCase("admin") && sender.hasPermission("guyueisland.admin")) {
        String adminSub = args[1].toLowerCase();
        // tpworld's third argument may be a player or a world, so both online player names and
        // loaded world names are offered.
        if (adminSub.equals("tpworld")) {
          // 第三参为玩家名 或 世界名
          for (org.bukkit.entity.Player p : plugin.getServer().getOnlinePlayers()) {
            String n = p.getName();
            if (n != null && n.toLowerCase().startsWith(args[2].toLowerCase())) completions.add(n);
          }
          for (org.bukkit.World w : plugin.getServer().getWorlds()) {
            String n = w.getName();
            if (n != null && n.toLowerCase().startsWith(args[2].toLowerCase())) completions.add(n);
          }
        } else if (adminSub.equals("notbuild")) {
          // 第三参为世界名
          for (org.bukkit.World w : plugin.getServer().getWorlds()) {
            // notbuild takes a world name, so loaded worlds are offered.
            String n = w.getName();
            if (n != null && n.toLowerCase().startsWith(args[2].toLowerCase())) completions.add(n);
          }
        } else if (adminSub.equals("bypass")) {
          // Only on and off are suggested for bypass; the handler also toggles on any other word.
          for (String opt : java.util.List.of("on", "off")) {
            if (opt.startsWith(args[2].toLowerCase())) completions.add(opt);
          }
        } else if (adminSub.equals("addexp") || adminSub.equals("setlevel") || adminSub.equals("testexp")
                || adminSub.equals("resetprof") || adminSub.equals("setprof")
                || adminSub.equals("delete") || adminSub.equals("kick") || adminSub.equals("reset")) {
          // 补全在线玩家名
          for (org.bukkit.entity.Player p : plugin.getServer().getOnlinePlayers()) {
            // Player-targeted admin sub-commands get online player names, even those whose
            // handlers resolve names through island records.
            String n = p.getName();
            if (n != null && n.toLowerCase().startsWith(args[2].toLowerCase())) completions.add(n);
          }
        }
      }
    } else if (args.length == 4 && args[0].equalsIgnoreCase("admin") && sender.hasPermission("guyueisland.admin")) {
      // Fourth argument completion is again limited to admin node holders.
      String adminSub = args[1].toLowerCase();
      if (adminSub.equals("tpworld")) {
        // 第四参为目标世界名
        for (org.bukkit.World w : plugin.getServer().getWorlds()) {
          String n = w.getName();
          // The fourth tpworld argument is the destination world.
          if (n != null && n.toLowerCase().startsWith(args[3].toLowerCase())) completions.add(n);
        }
      } else if (adminSub.equals("addexp") || adminSub.equals("setlevel")) {
        // Sample amounts only; typing 1 offers 100, 1000 and 10000.
        for (String n : java.util.List.of("100", "1000", "10000", "50000")) {
          if (n.startsWith(args[3].toLowerCase())) completions.add(n);
        }
      } else if (adminSub.equals("setprof")) {
        for (String p : java.util.List.of("fighter", "tank", "archer", "builder", "healer")) {
          // Fixed profession keys offered for setprof.
          if (p.startsWith(args[3].toLowerCase())) completions.add(p);
        }
      }
    }

    // Whatever matched above, possibly nothing.
    return completions;
  }

  /** 管理员：传送到某个世界（可指定玩家，默认自己） */
  private void handleAdminTpWorld(Player admin, String playerName, String worldName) {
    // The player must be online; the world must already be loaded on the server.
    Player target = admin.getServer().getPlayer(playerName);
    if (target == null) {
      admin.sendMessage(Lang.f("admin-tpworld-player-not-online", java.util.Map.of("player", playerName)));
      return;
    }
    // getWorld returns null for worlds that are not loaded.
    org.bukkit.World w = admin.getServer().getWorld(worldName);
    if (w == null) {
      admin.sendMessage(Lang.f("admin-tpworld-world-not-found", java.util.Map.of("world", worldName)));
      return;
    }
    // Teleports to the world's spawn; a failed teleport is ignored and the success messages still
    // go out.
    try {
      org.bukkit.Location spawn = w.getSpawnLocation();
      target.teleport(spawn);
    } catch (Throwable ignored) {
    }
    admin.sendMessage(Lang.f("admin-tpworld-success-admin",
        java.util.Map.of("player", target.getName(), "world", worldName)));
    // The target gets a separate notice only when it is not the admin.
    if (!target.equals(admin)) {
      target.sendMessage(Lang.f("admin-tpworld-success-target",
          java.util.Map.of("world", worldName)));
    }
  }

  /** 管理员：切换世界禁止建造状态 */
  private void handleAdminToggleNoBuild(Player admin, String worldName) {
    // A missing protection manager is reported rather than treated as an error.
    try {
      org.zalrano.ZalraNoIsland.world.WorldProtectManager mgr = plugin.getPluginRegister().getWorldProtectManager();
      if (mgr == null) {
        admin.sendMessage(Lang.t("admin-nobuild-not-init"));
        return;
      }
      // toggle returns the new state: true means building is now blocked in that world.
      boolean enabled = mgr.toggle(worldName);
      admin.sendMessage(enabled
          ? Lang.f("admin-nobuild-enabled", java.util.Map.of("world", worldName))
          : Lang.f("admin-nobuild-disabled", java.util.Map.of("world", worldName)));
    } catch (Throwable t) {
      admin.sendMessage(Lang.f("admin-operation-failed",
          java.util.Map.of("error", String.valueOf(t.getMessage()))));
    }
  }

  /** 管理员：切换无视保护豁免 */
  private void handleAdminBypass(Player admin, String[] args) {
    // Any exception is reported to the admin with its message.
    try {
      org.zalrano.ZalraNoIsland.register.AdminBypassManager mgr = plugin.getPluginRegister().getAdminBypassManager();
      if (mgr == null) {
        admin.sendMessage(Lang.t("admin-bypass-not-init"));
        return;
      }
      boolean on;
      // on and off set the state explicitly. Any other word falls back to a toggle, after which
      // setBypassing writes that same result again; with no third argument only the toggle runs.
      // For example, "bypass on" sets true no matter what the previous state was.
      if (args.length >= 3) {
        String opt = args[2].toLowerCase();
        if (opt.equals("on"))
          on = true;
        else if (opt.equals("off"))
          on = false;
        else
          on = mgr.toggle(admin.getUniqueId());
        mgr.setBypassing(admin.getUniqueId(), on);
      } else {
        on = mgr.toggle(admin.getUniqueId());
      }
      // The message reflects the final state held in on.
      admin.sendMessage(on ? Lang.t("admin-bypass-on") : Lang.t("admin-bypass-off"));
    } catch (Throwable t) {
      admin.sendMessage(Lang.f("admin-operation-failed",
          java.util.Map.of("error", String.valueOf(t.getMessage()))));
    }
  }
}
