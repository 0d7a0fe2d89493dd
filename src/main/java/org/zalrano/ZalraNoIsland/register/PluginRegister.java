package org.zalrano.ZalraNoIsland.register;

import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.boss.IslandBossManager;
import org.zalrano.ZalraNoIsland.config.BossConfig;
import org.zalrano.ZalraNoIsland.config.EffectsConfig;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.LanguageManager;
import org.zalrano.ZalraNoIsland.config.LuckyConfig;
import org.zalrano.ZalraNoIsland.config.PvpConfig;
import org.zalrano.ZalraNoIsland.config.RandomMaterialConfig;
import org.zalrano.ZalraNoIsland.config.SchematicConfig;
import org.zalrano.ZalraNoIsland.config.SettingsConfig;
import org.zalrano.ZalraNoIsland.config.ShopConfig;
import org.zalrano.ZalraNoIsland.config.SpiritConfig;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.invite.InviteManager;
import org.zalrano.ZalraNoIsland.island.IslandGenerationQueue;
import org.zalrano.ZalraNoIsland.island.IslandGenerator;
import org.zalrano.ZalraNoIsland.log.LogManager;
import org.zalrano.ZalraNoIsland.nms.NmsAdapter;
import org.zalrano.ZalraNoIsland.nms.NmsBridge;
import org.zalrano.ZalraNoIsland.nms.NmsFactory;
import org.zalrano.ZalraNoIsland.pvp.PvpManager;
import org.zalrano.ZalraNoIsland.spirit.IslandSpiritManager;
import org.zalrano.ZalraNoIsland.tpa.TpaManager;
import org.zalrano.ZalraNoIsland.world.BorderManager;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;
import org.zalrano.ZalraNoIsland.world.WorldManager;
import org.zalrano.ZalraNoIsland.world.WorldProtectManager;

/**
 * Central registry for all plugin managers and components.
 * Manages initialization and storage of all plugin subsystems.
 */
public class PluginRegister {
    private final ZalraNoIsland plugin;
    private String serverVersion;
    
    // Command and listener registers
    private final CommandRegister commandRegister;
    private final ListenerRegister listenerRegister;
    
    // NMS Bridge
    private NmsBridge nms;
    
    // World and generation systems
    private WorldManager worldManager;
    private WorldDataManager worldDataManager;
    private IslandGenerator islandGenerator;
    private IslandGenerationQueue generationQueue;
    
    // Configuration managers
    private ShopConfig shopConfig;
    private EffectsConfig effectsConfig;
    private LuckyConfig luckyConfig;
    private RandomMaterialConfig randomMaterialConfig;
    private PvpConfig pvpConfig;
    private PvpManager pvpManager;
    private SchematicConfig schematicConfig;
    private SettingsConfig settingsConfig;
    
    // Player managers
    private LanguageManager languageManager;
    private InviteManager inviteManager;
    private TpaManager tpaManager;
    
    // Economy and world protection
    private Economy economy;
    private BorderManager borderManager;
    private WorldProtectManager worldProtectManager;

    private AdminBypassManager adminBypassManager;
    private IslandSpiritManager spiritManager;
    private SpiritConfig spiritConfig;
    private BossConfig bossConfig;
    private IslandBossManager bossManager;

    
    /**
     * Constructor - initializes all registers
     * @param plugin Main plugin instance
     */
    public PluginRegister(ZalraNoIsland plugin) {
        this.plugin = plugin;
        
        // Create command and listener registers
        this.commandRegister = new CommandRegister(plugin);
        this.listenerRegister = new ListenerRegister(plugin);

        // Early NMS detection
        try {
            // Version detection runs before any subsystem exists. Any failure, including linkage
            // errors, is swallowed here so the constructor cannot fail. serverVersion then reads
            // "unknown", and that text is what the NMS log line shows.
            this.serverVersion = NmsAdapter.detectServerVersion();
        } catch (Throwable t) {
            this.serverVersion = "unknown";
        }
    }
    
    /**
     * Initialize the entire plugin
     */
    public void initializePlugin() {
        // The steps run in dependency order. Boss config is loaded in step 1 and is needed in step
        // 3. Step 2 builds the world managers that step 3 hands to the generator. Every manager
        // exists before step 5 registers commands and listeners. Any Exception thrown in steps 1
        // to 5 skips all later steps, including NMS lookup.
        try {
            // 1. Load configuration system
            initializeConfigSystem();
            
            // 2. Initialize world system
            initializeWorldSystem();
            
            // 3. Initialize island generator
            initializeIslandGenerator();

            // 3.5 Initialize PvP config
            try {
                // pvpManager is created only when PvP is enabled, so it stays null otherwise. A
                // failure here is logged, leaves pvpConfig and/or pvpManager null and does not stop
                // startup.
                this.pvpConfig = new PvpConfig(plugin);
                if (this.pvpConfig.isEnabled()) {
                    this.pvpManager = new PvpManager(plugin, this.pvpConfig);
                }
            } catch (Throwable t) {
                LogManager.warning(Lang.f("log-pvp-init-failed", Map.of("error", String.valueOf(t.getMessage()))));
            }

            // 4. Initialize managers
            this.borderManager = new BorderManager();
            this.worldProtectManager = new WorldProtectManager(plugin);
            this.adminBypassManager = new AdminBypassManager(plugin);

            // 5. Register commands and listeners
            commandRegister.registerAllCommands();
            listenerRegister.registerAllListeners();
            // 灵核系统（若尚未创建则在此创建）
            if (spiritManager == null) {
                try { this.spiritManager = new IslandSpiritManager(plugin); } catch (Throwable t) { LogManager.warning(Lang.f("log-spirit-manager-init-failed", Map.of("error", String.valueOf(t.getMessage())))); }
            }
            
            // 6. Initialize NMS bridge (for version-specific features)
            try {
                // Any failure leaves nms null, so getNms() callers must handle null.
                this.nms = NmsFactory.get();
            } catch (Throwable ignored) {
            }

            // Log initialization info
            try {
                LogManager.detail("NMS Bridge: " + (nms != null ? nms.getClass().getSimpleName() : "null") + " (" + serverVersion + ")");
            } catch (Throwable ignored) {}
            // Reached only when steps 1 to 5 completed without an Exception. Errors are not caught
            // by the outer handler and propagate to the caller.
            LogManager.showInitSuccess();
            
        } catch (Exception e) {
            // The message may be null, for example from a bare NullPointerException, so the stack
            // trace below is the reliable record.
            LogManager.showInitFailed(e.getMessage());
            e.printStackTrace();
        }
    }

    

    /**
     * 获取或创建“灵核”管理器实例
     */
    public IslandSpiritManager getOrCreateSpiritManager() {
        // This is lazy creation. If the constructor throws, null is returned and the next call
        // tries again.
        if (this.spiritManager == null) {
            try { this.spiritManager = new IslandSpiritManager(plugin); } catch (Throwable ignored) {}
        }
        return this.spiritManager;
    }

    /**
     * Initialize configuration and player management systems
     */
    private void initializeConfigSystem() {
        // Load schematic configuration
        this.schematicConfig = new SchematicConfig(plugin);

        // Load system settings
        this.settingsConfig = new SettingsConfig(plugin);

        // Initialize language manager
        this.languageManager = new LanguageManager(plugin, settingsConfig);

        // 灵核配置
        try { this.spiritConfig = new SpiritConfig(plugin); } catch (Throwable ignored) {}
        // Boss 配置
        try { this.bossConfig = new BossConfig(plugin); } catch (Throwable ignored) {}

        // Initialize player functionality (invites and teleportation)
        this.inviteManager = new InviteManager();
        this.tpaManager = new TpaManager();

        // Initialize economy system (if Vault is available)
        try {
            // Economy stays null when Vault is not installed or no Economy provider is registered.
            // Callers of getEconomy() must check for null.
            if (plugin.getServer().getPluginManager().getPlugin("Vault") != null) {
                RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager()
                    .getRegistration(Economy.class);
                if (rsp != null) {
                    this.economy = rsp.getProvider();
                    LogManager.detail(Lang.f("log-vault-economy-hooked", Map.of(
                        "name", economy.getName())));
                }
            }
        } catch (Throwable ignored) {}
    }
    
    /**
     * Initialize world system components
     */
    private void initializeWorldSystem() {
        this.worldManager = new WorldManager(plugin);
        // Needs worldManager, so it must be built after the line above.
        this.worldDataManager = new WorldDataManager(plugin, worldManager, plugin.getDatabaseManager());
        LogManager.detail(Lang.t("log-world-system-init-complete"));
    }
    
    /**
     * Initialize island generator system
     */
    private void initializeIslandGenerator() {
        // Depends on both world managers, so it must run after initializeWorldSystem().
        this.islandGenerator = new IslandGenerator(plugin, worldManager, worldDataManager);
        LogManager.detail(Lang.t("log-island-generator-init-complete"));
        
        // Initialize island generation queue
        this.generationQueue = new IslandGenerationQueue(plugin, islandGenerator);
        
        // Load shop, effects, lucky and random material configurations; retry once on failure
        try {
            // Each of these configs is retried once. A second failure is not caught here and
            // propagates out of initializePlugin's steps, aborting startup.
            this.shopConfig = new ShopConfig(plugin);
        } catch (Throwable t) {
            LogManager.warning(Lang.f("log-shop-config-init-failed", Map.of("error", String.valueOf(t.getMessage()))));
            this.shopConfig = new ShopConfig(plugin);
        }
        try {
            this.effectsConfig = new EffectsConfig(plugin);
        } catch (Throwable t) {
            LogManager.warning(Lang.f("log-effects-config-init-failed", Map.of("error", String.valueOf(t.getMessage()))));
            this.effectsConfig = new EffectsConfig(plugin);
        }
        try {
            this.luckyConfig = new LuckyConfig(plugin);
        } catch (Throwable t) {
            LogManager.warning(Lang.f("log-lucky-config-init-failed", Map.of("error", String.valueOf(t.getMessage()))));
            this.luckyConfig = new LuckyConfig(plugin);
        }
        try {
            this.randomMaterialConfig = new RandomMaterialConfig(plugin);
        } catch (Throwable t) {
            LogManager.warning(Lang.f("log-random-material-config-init-failed", Map.of("error", String.valueOf(t.getMessage()))));
            this.randomMaterialConfig = new RandomMaterialConfig(plugin);
        }
        // 初始化 Boss 管理器（需已加载 Boss 配置）
        try { if (this.bossConfig != null) this.bossManager = new IslandBossManager(plugin, this.bossConfig); } catch (Throwable ignored) {}
    }
    
    /**
     * Get island generator instance
     * @return IslandGenerator instance
     */
    public IslandGenerator getIslandGenerator() {
        return islandGenerator;
    }
    
    /**
     * Get island generation queue instance
     * @return IslandGenerationQueue instance
     */
    public IslandGenerationQueue getGenerationQueue() {
        return generationQueue;
    }
    
    /**
     * Get world data manager instance
     * @return WorldDataManager instance
     */
    public WorldDataManager getWorldDataManager() {
        return worldDataManager;
    }
    
    /**
     * Get world manager instance
     * @return WorldManager instance
     */
    public WorldManager getWorldManager() {
        return worldManager;
    }
    
    /**
     * Get schematic configuration
     * @return SchematicConfig instance
     */
    public SchematicConfig getSchematicConfig() {
        return schematicConfig;
    }

    /**
     * Get system settings configuration
     * @return SettingsConfig instance
     */
    public SettingsConfig getSettingsConfig() {
        return settingsConfig;
    }

    public String getServerVersion() { return serverVersion; }
    public NmsBridge getNms() { return nms; }

    
    /**
     * Get language manager
     * @return LanguageManager instance
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Get invitation manager instance
     * @return InviteManager instance
     */
    public InviteManager getInviteManager() {
        return inviteManager;
    }

    /**
     * Getter for TPA manager
     * @return TpaManager instance
     */
    public TpaManager getTpaManager() {
        return tpaManager;
    }
    
    /**
     * Getter for border manager
     * @return BorderManager instance
     */
    public BorderManager getBorderManager() {
     return borderManager;
    }
    
    /**
     * Getter for world protection manager
     * @return WorldProtectManager instance
     */
    public WorldProtectManager getWorldProtectManager() {
        return worldProtectManager;
    }

    /**
     * Getter for admin bypass manager
     * @return AdminBypassManager instance
     */
    public AdminBypassManager getAdminBypassManager() {
        return adminBypassManager;
    }

    /**
     * Getter for economy (may be null if Vault not present)
     */
    public Economy getEconomy() { return economy; }

    /**
     * Getter for database manager (convenience)
     */
    public DatabaseManager getDatabaseManager() {
        // This is not cached here; every call asks the plugin, so it always reflects the plugin's
        // current instance.
        return plugin.getDatabaseManager();
    }

    /**
     * Getter for shop configuration
     */
    public ShopConfig getShopConfig() {
        // This rebuilds the config if startup never set it. A failure on the retry propagates to
        // the caller of this getter.
        if (shopConfig == null) {
            try { this.shopConfig = new ShopConfig(plugin); } catch (Throwable ignored) { this.shopConfig = new ShopConfig(plugin); }
        }
        return shopConfig;
    }

    /**
     * Getter for effects configuration
     */
    public EffectsConfig getEffectsConfig() {
        if (effectsConfig == null) {
            try { this.effectsConfig = new EffectsConfig(plugin); } catch (Throwable ignored) { this.effectsConfig = new EffectsConfig(plugin); }
        }
        return effectsConfig;
    }

    /**
     * Getter for lucky configuration
     */
    public LuckyConfig getLuckyConfig() {
        if (luckyConfig == null) {
            try { this.luckyConfig = new LuckyConfig(plugin); } catch (Throwable ignored) { this.luckyConfig = new LuckyConfig(plugin); }
        }
        return luckyConfig;
    }

    /**
     * Getter for random material configuration
     */
    public RandomMaterialConfig getRandomMaterialConfig() {
        if (randomMaterialConfig == null) {
            try { this.randomMaterialConfig = new RandomMaterialConfig(plugin); } catch (Throwable ignored) { this.randomMaterialConfig = new RandomMaterialConfig(plugin); }
        }
        return randomMaterialConfig;
    }

    /**
     * Getter for PvP config
     */
    public PvpConfig getPvpConfig() { return pvpConfig; }

    /**
     * Getter for PvP manager
     */
    public PvpManager getPvpManager() { return pvpManager; }

    /**
     * Getter for spirit configuration
     */
    public SpiritConfig getSpiritConfig() { return spiritConfig; }

    /**
     * Getter for boss configuration
     */
    public BossConfig getBossConfig() { return bossConfig; }

    /**
     * Getter for boss manager
     */
    public IslandBossManager getBossManager() { return bossManager; }

}
