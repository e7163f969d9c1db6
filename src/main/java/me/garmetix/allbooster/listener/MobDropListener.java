/*
 * Multiplies a mob's death drops when its player killer has an unexpired MOB booster, by appending
 * extra copies of the original drop list to the event, subject to the same allowed-world rule as
 * DROP.
 */
package me.garmetix.allbooster.listener;

import java.util.ArrayList;
import java.util.List;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.ActiveBooster;
import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

public final class MobDropListener implements Listener {
    private final AllBooster plugin;

    public MobDropListener(AllBooster plugin) {
        this.plugin = plugin;
    }

    /**
     * A mob killed by a player with an unexpired MOB booster drops value times its items. The world
     * rule is the one AllBoosterAPI applies to DROP: allowed worlds, or allbooster.reload.
     */
    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Player killer = entity.getKiller();
        // Deaths of players, and deaths with no player killer, are left alone.
        if (entity instanceof Player || killer == null) return;
        ActiveBooster booster = plugin.manager().get(killer, BoosterType.MOB);
        if (booster == null || booster.expired()) return;
        // Outside the allowed worlds, the boost applies only to holders of allbooster.reload.
        if (!plugin.manager().allowed(BoosterType.MOB, killer.getWorld())
                && !plugin.permissions().hasAccess(killer, "allbooster.reload")) return;
        // The drops are snapshotted first, so the loop never copies its own additions, and cloned
        // so that later edits to event items do not reach the copies.
        List<ItemStack> original = new ArrayList<>();
        for (ItemStack item : event.getDrops()) original.add(item.clone());
        // Starts at 1 because the event already holds one set: value 3 with two drop stacks ends
        // with six stacks, and a value of 1 or less adds nothing.
        for (int copy = 1; copy < booster.value(); copy++) {
            for (ItemStack item : original) event.getDrops().add(item.clone());
        }
    }
}
