package me.garmetix.allbooster.listener;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.api.AllBoosterAPI;
import me.garmetix.allbooster.booster.ActiveBooster;
import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class DropListener implements Listener {
    private final AllBooster plugin;

    public DropListener(AllBooster plugin) {
        this.plugin = plugin;
    }

    /**
     * With an unexpired DROP booster the block's own drop is switched off and its drops for the
     * held tool are dropped through the API, which applies the world rule and the multiplier.
     */
    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        // A break that another listener cancelled drops nothing, so there is nothing to boost.
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        ActiveBooster booster = plugin.manager().get(player, BoosterType.DROP);
        if (booster == null || booster.expired()) return;
        Block block = event.getBlock();
        // Vanilla drops are switched off first; otherwise the player would get the unboosted drops
        // on top of the API's.
        event.setDropItems(false);
        // The drops are computed for the tool in the main hand.
        AllBoosterAPI.dropBoostedBlockDrops(player, block.getLocation(),
                block.getDrops(player.getInventory().getItemInMainHand()));
    }
}
