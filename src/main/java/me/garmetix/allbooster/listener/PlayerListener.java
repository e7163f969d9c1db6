/*
 * Keeps the booster manager in step with players who join, leave or change worlds, and gives the
 * bonus feature a hook on each join.
 */
package me.garmetix.allbooster.listener;

import me.garmetix.allbooster.AllBooster;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {
    private final AllBooster plugin;

    public PlayerListener(AllBooster plugin) {
        this.plugin = plugin;
    }

    // The same pair that onEnable runs for players who are already online.
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.manager().join(event.getPlayer());
        plugin.bonus().onJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The restart test shows that remaining booster time survives a stop and a rejoin.
        plugin.manager().quit(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        // The flying state is read when the event fires, after the move, and is handed to the
        // manager along with the player.
        plugin.manager().worldChanged(player, player.isFlying());
    }
}
