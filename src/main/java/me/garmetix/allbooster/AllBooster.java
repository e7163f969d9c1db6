/*
 * Bootstraps the plugin when it is enabled. It brings the configuration and language files up to
 * date, builds the managers in dependency order, and wires up commands and event listeners. It
 * then starts the booster timers and attaches every player who is already online. The managers are
 * held in fields and exposed through accessor methods, so commands, listeners and the static API
 * all share state through this one instance. reloadAll refreshes only the configuration, language
 * and permission data.
 */
package me.garmetix.allbooster;

import java.util.Map;

import me.garmetix.allbooster.api.AllBoosterAPI;
import me.garmetix.allbooster.command.BonusBoosterCommand;
import me.garmetix.allbooster.command.BoosterCommand;
import me.garmetix.allbooster.listener.BoosterItemListener;
import me.garmetix.allbooster.listener.BoosterItemTransferListener;
import me.garmetix.allbooster.listener.DropListener;
import me.garmetix.allbooster.listener.ExperienceListener;
import me.garmetix.allbooster.listener.MobDropListener;
import me.garmetix.allbooster.listener.PlayerListener;
import me.garmetix.allbooster.manager.AdminLog;
import me.garmetix.allbooster.manager.BonusBoosterManager;
import me.garmetix.allbooster.manager.BoosterItemManager;
import me.garmetix.allbooster.manager.BoosterManager;
import me.garmetix.allbooster.manager.ConfigUpdater;
import me.garmetix.allbooster.manager.DataManager;
import me.garmetix.allbooster.manager.LanguageManager;
import me.garmetix.allbooster.manager.PermissionManager;
import me.garmetix.allbooster.manager.ShopManager;
import me.garmetix.allbooster.manager.StoredBoosterManager;
import me.garmetix.allbooster.registry.BoosterRegistry;

import net.milkbowl.vault.economy.Economy;

import org.bstats.bukkit.Metrics;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class AllBooster extends JavaPlugin {

    // bStats plugin id
    private static final int BSTATS_PLUGIN_ID = 0;

    private LanguageManager lang;
    private AdminLog log;
    private DataManager data;
    private BoosterItemManager items;
    private BoosterManager manager;
    private ShopManager shop;
    private BonusBoosterManager bonus;
    private BoosterRegistry registry;
    private PermissionManager permissions;
    private StoredBoosterManager stored;

    @Override
    public void onEnable() {
        // The config update runs before reloadConfig so that the in-memory configuration used
        // below reflects any rewritten file.
        boolean configUpdated = ConfigUpdater.update(this);
        reloadConfig();
        // With replace set to false, existing language files are left untouched and only missing
        // ones are written.
        saveResource("language/messages_de.yml", false);
        saveResource("language/messages_en.yml", false);
        this.lang = new LanguageManager(this);
        this.permissions = new PermissionManager(this);
        this.log = new AdminLog(this);
        // AdminLog must already exist here. The logged version falls back to 1 when config-version
        // is absent.
        if (configUpdated) {
            log.event("config-update", "config-update", Map.of("version", String.valueOf(getConfig().getInt("config-version", 1))));
        }
        this.registry = new BoosterRegistry(this);
        this.data = new DataManager(this);
        this.items = new BoosterItemManager(this);
        // BoosterManager takes data and log directly, so both must be built first.
        this.manager = new BoosterManager(this, data, log);
        this.stored = new StoredBoosterManager(this);
        // The static API is bound only after the booster manager exists, since its methods read
        // plugin.manager().
        AllBoosterAPI.initialize(this);

        // economy stays null when Vault is not installed or no economy provider is registered, and
        // ShopManager receives that null.
        Economy economy = null;
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
            if (rsp != null) economy = rsp.getProvider();
        }
        this.shop = new ShopManager(this, economy);
        this.bonus = new BonusBoosterManager(this);

        BoosterCommand boosterCommand = new BoosterCommand(this);
        getCommand("booster").setExecutor(boosterCommand);
        getCommand("booster").setTabCompleter(boosterCommand);
        getCommand("bonusbooster").setExecutor(new BonusBoosterCommand(this));
        getServer().getPluginManager().registerEvents(new BoosterItemListener(this), this);
        getServer().getPluginManager().registerEvents(new BoosterItemTransferListener(this), this);
        getServer().getPluginManager().registerEvents(new DropListener(this), this);
        getServer().getPluginManager().registerEvents(new MobDropListener(this), this);
        getServer().getPluginManager().registerEvents(new ExperienceListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(shop, this);
        getServer().getPluginManager().registerEvents(stored, this);

        // The timers start first, then players already online are attached by hand, because they
        // fire no join event at this point.
        manager.start();
        bonus.start();
        for (Player player : getServer().getOnlinePlayers()) {
            manager.join(player);
            bonus.onJoin(player);
        }

        new Metrics(this, BSTATS_PLUGIN_ID);
        getLogger().info("AllBooster 1.4 enabled.");
    }

    @Override
    public void onDisable() {
        // bonus and manager shut down before the data and log managers they were built on. The
        // null checks cover an onEnable that stopped partway.
        if (bonus != null) bonus.shutdown();
        if (manager != null) manager.shutdown();
        if (data != null) data.shutdown();
        if (log != null) log.shutdown();
    }

    /**
     * Only the config, language and permission data are reloaded; the other managers keep their
     * state. It returns the same update flag that onEnable uses to decide whether to write a
     * config-update log entry.
     */
    public boolean reloadAll() {
        boolean updated = ConfigUpdater.update(this);
        reloadConfig();
        lang.reload();
        permissions.reload();
        return updated;
    }

    public BoosterRegistry registry() { return registry; }
    public PermissionManager permissions() { return permissions; }
    public LanguageManager lang() { return lang; }
    public AdminLog log() { return log; }
    public DataManager data() { return data; }
    public BoosterItemManager items() { return items; }
    public BoosterManager manager() { return manager; }
    public ShopManager shop() { return shop; }
    public BonusBoosterManager bonus() { return bonus; }
    public StoredBoosterManager stored() { return stored; }
}
