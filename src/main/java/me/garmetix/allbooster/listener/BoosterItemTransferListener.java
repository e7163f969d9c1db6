/*
 * Handles a sneaking right-click with a booster item by moving the whole held stack into the
 * player's store instead of activating it. The click filter is shared with BoosterItemListener
 * with the sneaking flag flipped, so each booster click is handled by just one of the two
 * listeners.
 */
package me.garmetix.allbooster.listener;

import java.util.Map;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class BoosterItemTransferListener implements Listener {
    private final AllBooster plugin;

    public BoosterItemTransferListener(AllBooster plugin) {
        this.plugin = plugin;
    }

    /**
     * A right-click with a booster item while sneaking moves the whole held stack into the
     * player's store, from which /booster list, /booster <type> <level> and /booster all draw.
     */
    @EventHandler
    public void onSneakUse(PlayerInteractEvent event) {
        // Passing true lets only sneaking clicks through; the non-sneaking case is the activation
        // path in BoosterItemListener.
        ItemStack item = BoosterItemListener.rightClickedBooster(plugin, event, true);
        if (item == null) return;
        Player player = event.getPlayer();
        event.setCancelled(true);
        BoosterType type = plugin.items().type(item);
        int level = plugin.items().level(item);
        // The whole stack is stored, so five held items add five to the store for that type and
        // level.
        int amount = item.getAmount();
        plugin.stored().add(player.getUniqueId(), player.getName(), type, level, amount);
        // The slot is cleared only after the store has been credited.
        player.getInventory().setItemInMainHand(null);
        plugin.lang().send(player, "stored.transferred", Map.of("amount", String.valueOf(amount),
                "booster", plugin.lang().raw("booster-names." + type.name().toLowerCase()),
                "level", String.valueOf(level)));
    }
}
