/*
 * Creates the plugin's event listeners and registers each with the server's plugin manager at
 * startup, in the fixed order set by registerAllListeners. Most registrations are wrapped so that
 * a listener whose constructor or registration throws is skipped silently, while a few core ones
 * are unwrapped and stop every later step if they fail. Spirit, talents, world border and PvP
 * listeners are added only when their settings or PvP objects allow it, and the run ends by
 * starting the effect refresher.
 */
package org.zalrano.ZalraNoIsland.register;

import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.PvpConfig;
import org.zalrano.ZalraNoIsland.listeners.AccessProtectionListener;
import org.zalrano.ZalraNoIsland.listeners.AdminGUIListener;
import org.zalrano.ZalraNoIsland.listeners.BarrierListener;
import org.zalrano.ZalraNoIsland.listeners.BossFightListener;
import org.zalrano.ZalraNoIsland.listeners.BossVoidProtectorListener;
import org.zalrano.ZalraNoIsland.listeners.CobbleGenListener;
import org.zalrano.ZalraNoIsland.listeners.EffectRefresher;
import org.zalrano.ZalraNoIsland.listeners.ExplosionProtectionListener;
import org.zalrano.ZalraNoIsland.listeners.FireAndInteractListener;
import org.zalrano.ZalraNoIsland.listeners.FirstJoinGrantListener;
import org.zalrano.ZalraNoIsland.listeners.FluidSuppressListener;
import org.zalrano.ZalraNoIsland.listeners.GUIListener;
import org.zalrano.ZalraNoIsland.listeners.IslandExpExtraListener;
import org.zalrano.ZalraNoIsland.listeners.IslandLevelListener;
import org.zalrano.ZalraNoIsland.listeners.IslandRespawnListener;
import org.zalrano.ZalraNoIsland.listeners.ItemAndVehicleListener;
import org.zalrano.ZalraNoIsland.listeners.KeepInventoryListener;
import org.zalrano.ZalraNoIsland.listeners.MobGriefingListener;
import org.zalrano.ZalraNoIsland.listeners.PortalsListener;
import org.zalrano.ZalraNoIsland.listeners.ProfessionAttributeListener;
import org.zalrano.ZalraNoIsland.listeners.PvpListener;
import org.zalrano.ZalraNoIsland.listeners.RandomMaterialListener;
import org.zalrano.ZalraNoIsland.listeners.SpiritAssistListener;
import org.zalrano.ZalraNoIsland.listeners.SpiritListener;
import org.zalrano.ZalraNoIsland.listeners.SpiritPresenceListener;
import org.zalrano.ZalraNoIsland.listeners.TalentsListener;
import org.zalrano.ZalraNoIsland.listeners.VoidFallListener;
import org.zalrano.ZalraNoIsland.listeners.WorldBorderListener;
import org.zalrano.ZalraNoIsland.pvp.PvpManager;
import org.zalrano.ZalraNoIsland.spirit.IslandSpiritManager;

/**
 * Holds only the plugin reference: listener objects are handed to the plugin manager and not kept,
 * so nothing here can unregister them later.
 */
public class ListenerRegister {
    
    private final ZalraNoIsland plugin;
    
    public ListenerRegister(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }
    
    
    /**
     * The plugin register's settings and PvP objects should already be loaded, since the gated
     * steps read them; if they are missing, those steps throw inside their try blocks and are
     * skipped.
     */
    public void registerAllListeners() {
        // The unwrapped helpers (GUI, barrier, portals, fluid suppress, the void fall listener
        // itself, cobble gen and access protection) let any exception escape, which aborts every
        // step after it, including the effect refresher.
        registerGUIListener();
        registerBarrierListener();
        registerWorldBorderListener();
        registerPortalsListener();
        registerFluidSuppressListener();
        registerVoidFallListener();
        registerBossFightListener();
        registerCobbleGenListener();
        registerAccessProtectionListener();
        registerFirstJoinGrantListener();
        registerProfessionAttributeListener();
        registerExplosionProtectionListener();
        registerFireAndInteractListener();
        registerItemAndVehicleListener();
        registerMobGriefingListener();
        registerKeepInventoryListener();
        registerIslandRespawnListener();
        registerRandomMaterialListener();
        registerIslandLevelListener();
        registerIslandExpExtraListener();
        registerAdminGUIListener();
        // If reading the spirit setting throws, none of the three spirit listeners is registered;
        // each also has its own try, so one failing does not stop the other two.
        try {
            if (plugin.getPluginRegister().getSettingsConfig().isSpiritEnabled()) {
                registerSpiritListener();
                registerSpiritAssistListener();
                registerSpiritPresenceListener();
            }
        } catch (Throwable ignored) {}
        // A throw from the talents setting lookup only leaves the talents listener off.
        try {
            if (plugin.getPluginRegister().getSettingsConfig().isTalentsEnabled()) {
                registerTalentsListener();
            }
        } catch (Throwable ignored) {}
        
        // The PvP listener gets the config and manager passed in directly and is registered under
        // the same conditions CommandRegister uses before binding the pvp command.
        try {
            PluginRegister pr = plugin.getPluginRegister();
            PvpConfig pvpCfg = pr.getPvpConfig();
            PvpManager pvpMgr = pr.getPvpManager();
            if (pvpCfg != null && pvpCfg.isEnabled() && pvpMgr != null) {
                PvpListener listener = new PvpListener(plugin, pvpCfg, pvpMgr);
                plugin.getServer().getPluginManager().registerEvents(listener, plugin);
            }
        } catch (Throwable ignored) {}
        // Runs last, so it starts only if no unwrapped step above threw.
        startEffectRefresher();
    }
    
    
    /**
     * Not wrapped: a failure here escapes registerAllListeners before any other listener is
     * registered.
     */
    private void registerGUIListener() {
        GUIListener guiListener = new GUIListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(guiListener, plugin);
    }
    
    
    private void registerBarrierListener() {
        BarrierListener listener = new BarrierListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }
    
    
    /**
     * Registered only when the world border setting is on; a missing settings object or any other
     * throw just skips it.
     */
    private void registerWorldBorderListener() {
        try {
            if (plugin.getPluginRegister().getSettingsConfig().isWorldBorderEnabled()) {
                WorldBorderListener listener = new WorldBorderListener(plugin);
                plugin.getServer().getPluginManager().registerEvents(listener, plugin);
            }
        } catch (Throwable ignored) {}
    }
    
    
    /**
     * Unwrapped, so a throw here stops the fluid, void, boss and all later registrations.
     */
    private void registerPortalsListener() {
        PortalsListener listener = new PortalsListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }
    
    
    private void registerFluidSuppressListener() {
        FluidSuppressListener listener = new FluidSuppressListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }
    
    
    /**
     * The void fall listener is unwrapped, while the boss void protector registered with it is
     * optional and skipped on any failure.
     */
    private void registerVoidFallListener() {
        VoidFallListener listener = new VoidFallListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        try {
            BossVoidProtectorListener bossListener = new BossVoidProtectorListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(bossListener, plugin);
        } catch (Throwable ignored) {}
    }
    
    
    private void registerBossFightListener() {
        try {
            BossFightListener listener = new BossFightListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    
    /**
     * Unwrapped, with the same abort-on-failure effect as the GUI listener.
     */
    private void registerCobbleGenListener() {
        CobbleGenListener listener = new CobbleGenListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }
    
    
    /**
     * Last unwrapped registration; every helper after it catches its own failures.
     */
    private void registerAccessProtectionListener() {
        AccessProtectionListener listener = new AccessProtectionListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    /**
     * From here on each helper follows one pattern: build the listener, register it, and swallow
     * any Throwable so startup continues without it.
     */
    private void registerFirstJoinGrantListener() {
        try {
            FirstJoinGrantListener listener = new FirstJoinGrantListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }

    private void registerProfessionAttributeListener() {
        try {
            ProfessionAttributeListener listener = new ProfessionAttributeListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    
    private void registerExplosionProtectionListener() {
        try {
            ExplosionProtectionListener listener = new ExplosionProtectionListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    
    private void registerFireAndInteractListener() {
        try {
            FireAndInteractListener listener = new FireAndInteractListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    
    private void registerItemAndVehicleListener() {
        try {
            ItemAndVehicleListener listener = new ItemAndVehicleListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    
    private void registerMobGriefingListener() {
        try {
            MobGriefingListener listener = new MobGriefingListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    
    private void registerKeepInventoryListener() {
        try {
            KeepInventoryListener listener = new KeepInventoryListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    
    private void registerIslandRespawnListener() {
        try {
            IslandRespawnListener listener = new IslandRespawnListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    
    private void registerRandomMaterialListener() {
        try {
            RandomMaterialListener listener = new RandomMaterialListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    private void registerIslandLevelListener() {
        try {
            IslandLevelListener listener = new IslandLevelListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    private void registerIslandExpExtraListener() {
        try {
            IslandExpExtraListener listener = new IslandExpExtraListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    /**
     * The last listener registered without a settings check; the steps after it depend on settings
     * or PvP objects.
     */
    private void registerAdminGUIListener() {
        try {
            AdminGUIListener listener = new AdminGUIListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    /**
     * Both spirit listeners that need the manager fetch it through getOrCreateSpiritManager, and a
     * throw from that call skips only this listener.
     */
    private void registerSpiritListener() {
        try {
            IslandSpiritManager mgr = plugin.getPluginRegister().getOrCreateSpiritManager();
            SpiritListener listener = new SpiritListener(plugin, mgr);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    /**
     * If this fails, the spirit listener registered just before stays in place.
     */
    private void registerSpiritAssistListener() {
        try {
            IslandSpiritManager mgr = plugin.getPluginRegister().getOrCreateSpiritManager();
            SpiritAssistListener listener = new SpiritAssistListener(plugin, mgr);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    /**
     * Unlike the other two spirit listeners, this one takes only the plugin.
     */
    private void registerSpiritPresenceListener() {
        try {
            SpiritPresenceListener listener = new SpiritPresenceListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }
    
    private void registerTalentsListener() {
        try {
            TalentsListener listener = new TalentsListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (Throwable ignored) {}
    }

    /**
     * The refresher is constructed but neither registered nor kept here, so anything it starts
     * from this call comes from its constructor, and a failure is ignored.
     */
    private void startEffectRefresher() {
        try {
            new EffectRefresher(plugin);
        } catch (Throwable ignored) {
        }
    }
}
