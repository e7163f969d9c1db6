package me.garmetix.allbooster.listener;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class BoosterItemListener implements Listener {
    private final AllBooster plugin;

    public BoosterItemListener(AllBooster plugin) {
        this.plugin = plugin;
    }

    /**
     * A right-click with a booster item activates it and uses one item. The event is cancelled
     * either way, so no chest or head is placed and no bottle thrown. Sneaking players are left to
     * BoosterItemTransferListener.
     */
    @EventHandler
    public void onUse(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (player.isSneaking() || !plugin.items().isBooster(item)) return;
        event.setCancelled(true);
        BoosterType type = plugin.items().type(item);
        int level = plugin.items().level(item);
        if (!plugin.manager().canActivate(player, type, level) || !plugin.manager().activate(player, type, level)) {
            plugin.lang().send(player, "stored.cannot-activate");
            return;
        }
        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItemInMainHand(item);
        plugin.stored().showActivationTitle(player, type, level);
    }
}
