// Stand-in for the Paper server: the running server's state (players, worlds, plugins, scheduler, boss bars)
// and the lines it shows, which the host program prints.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    public final File folder;
    /** Every player who joined in this run, by lower-case name; online or not. */
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<String, World> worlds = new LinkedHashMap<>();
    public final List<BossBar> bossBars = new ArrayList<>();
    public final List<String> output = new ArrayList<>();
    public boolean echo;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler;

    public Server(File folder, BukkitScheduler scheduler) {
        this.folder = folder;
        this.scheduler = scheduler;
        // Each new Server replaces the last one here, while Bukkit refuses to set its server
        // twice.
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public static String plain(Component text) {
        return text == null ? "" : PlainTextComponentSerializer.plainText().serialize(text);
    }

    /** One line of what a player sees or the server logs. */
    public synchronized void print(String line) {
        output.add(line);
        if (echo) System.out.println(line);
    }
}
