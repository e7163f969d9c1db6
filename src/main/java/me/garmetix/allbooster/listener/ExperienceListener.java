/*
 * Replaces every experience gain with the amount AllBoosterAPI.multiplyExperience returns, so the
 * XP boost rule lives in the API.
 */
package me.garmetix.allbooster.listener;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.api.AllBoosterAPI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerExpChangeEvent;

public final class ExperienceListener implements Listener {
    private final AllBooster plugin;

    public ExperienceListener(AllBooster plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onExperience(PlayerExpChangeEvent event) {
        // The tests show that 0 and negative amounts come back unchanged and that an overflowing
        // product comes back as 0.
        event.setAmount(AllBoosterAPI.multiplyExperience(event.getPlayer(), event.getAmount()));
    }
}
