// Stand-in for the Paper server: the static entry point, handing on to the one running Server.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static void setServer(Server instance) { server = instance; }
    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    /**
     * These are fixed values here, whereas a real server reports its own name, version and
     * online-mode setting.
     */
    public static String getName() { return "StandIn"; }
    public static String getVersion() { return "1.21"; }
    public static boolean getOnlineMode() { return false; }

    public static Player getPlayerExact(String name) {
        for (Player player : server.getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** A player who joined earlier in this run has played before; any other name gets a new profile. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player known = server.players.get(name.toLowerCase());
        return known != null ? known : new Player(name);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, LegacyComponentSerializer.legacySection().deserialize(title));
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    /**
     * Style and flags are ignored here, unlike Bukkit, whose bar keeps its style. The new bar is
     * also added to the server's list of boss bars.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        BossBar bar = new BossBar(title, color);
        server.bossBars.add(bar);
        return bar;
    }
}
