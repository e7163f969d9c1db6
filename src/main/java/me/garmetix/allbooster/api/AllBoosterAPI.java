/*
 * Static helpers that apply a player's active drop or XP booster to values supplied by other code.
 * initialize must run first; until then inputs come back unchanged, with drops returned as copies.
 */
package me.garmetix.allbooster.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.ActiveBooster;
import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class AllBoosterAPI {

    private static AllBooster plugin;

    private AllBoosterAPI() {
    }

    public static void initialize(AllBooster instance) {
        plugin = instance;
    }

    /**
     * Non-null stacks are copied first, so the caller's items are never mutated and even unboosted
     * paths return fresh copies.
     */
    public static List<ItemStack> multiplyBlockDrops(Player player, Collection<ItemStack> originalDrops) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack item : originalDrops) {
            if (item != null) result.add(item.clone());
        }

        if (plugin == null || player == null) return result;

        ActiveBooster booster = plugin.manager().get(player, BoosterType.DROP);
        if (booster == null || booster.expired()) return result;
        if (!plugin.manager().allowed(BoosterType.DROP, player.getWorld())) {
            // Outside allowed worlds, the boost still applies to players who have
            // allbooster.reload access.
            if (!plugin.permissions().hasAccess(player, "allbooster.reload")) {
                return result;
            }
        }

        List<ItemStack> base = new ArrayList<>();
        for (ItemStack item : result) base.add(item.clone());

        // Adds value minus one extra copies of the base list. For example, value 3 with drops [4
        // coal] yields three stacks of 4 coal. A value of 1 or less adds nothing.
        for (int copy = 1; copy < booster.value(); copy++) {
            for (ItemStack item : base) result.add(item.clone());
        }
        return result;
    }

    public static void dropBoostedBlockDrops(Player player, Location location, Collection<ItemStack> originalDrops) {
        if (location == null || location.getWorld() == null) return;
        for (ItemStack item : multiplyBlockDrops(player, originalDrops)) {
            // Null, air or empty stacks are skipped rather than spawned.
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            location.getWorld().dropItemNaturally(location, item.clone());
        }
    }

    public static int multiplyExperience(Player player, int originalAmount) {
        if (plugin == null || player == null || originalAmount <= 0) return originalAmount;
        
        ActiveBooster booster = plugin.manager().get(player, BoosterType.XP);
        if (booster == null || booster.expired()) return originalAmount;
        if (!plugin.manager().allowed(BoosterType.XP, player.getWorld())) {
            if (!plugin.permissions().hasAccess(player, "allbooster.reload")) {
                return originalAmount;
            }
        }
        
        // Example: 10 XP with value 3 gives 30. A negative product is clamped to 0.
        return Math.max(0, originalAmount * booster.value());
    }
}
