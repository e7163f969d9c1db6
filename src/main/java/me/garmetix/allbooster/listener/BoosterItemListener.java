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
        ItemStack item = rightClickedBooster(plugin, event, false);
        if (item == null) return;
        Player player = event.getPlayer();
        event.setCancelled(true);
        BoosterType type = plugin.items().type(item);
        int level = plugin.items().level(item);
        // The activation runs only if canActivate passes. If either call refuses, the return comes
        // before the decrement, so the whole stack stays in hand.
        if (!plugin.manager().canActivate(player, type, level) || !plugin.manager().activate(player, type, level)) {
            plugin.lang().send(player, "stored.cannot-activate");
            return;
        }
        // The decremented stack is written back to the main hand. Using the last item leaves the
        // slot empty.
        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItemInMainHand(item);
        plugin.stored().showActivationTitle(player, type, level);
    }

    /**
     * The booster item in the main hand of a right-click (air or block) by a player whose sneaking
     * is as given; null for any other click.
     */
    static ItemStack rightClickedBooster(AllBooster plugin, PlayerInteractEvent event, boolean sneaking) {
        // Bukkit fires one event per hand. Without this check, the off-hand event of the same
        // click would be handled a second time.
        if (event.getHand() != EquipmentSlot.HAND) return null;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return null;
        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();
        // The sneaking flag splits right-clicks between this listener (false) and
        // BoosterItemTransferListener (true), so each click is handled by exactly one of them.
        return event.getPlayer().isSneaking() == sneaking && plugin.items().isBooster(item) ? item : null;
    }
}
