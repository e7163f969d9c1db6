/*
 * Hands out a bonus booster that each player may claim once every wait-days calendar days, with
 * days counted in a configured time zone. The data store keeps each player's last claim date and
 * last reminder date by UUID, and this class reads and writes both. After start, a synchronous
 * task runs every 1200 ticks and reminds eligible online players at most once per date. A join
 * hook sends its own reminder 40 ticks after the player joins. claim checks in order that the
 * feature is on, that the player has permission and that enough days have passed. Only then does
 * it pick the type, level and amount, give the items, store the date and send the messages and log
 * entry.
 */
package me.garmetix.allbooster.manager;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class BonusBoosterManager {
    private final AllBooster plugin;
    /**
     * A value of -1 means no repeating task is scheduled, and shutdown resets the field to -1
     * after cancelling.
     */
    private int taskId = -1;

    public BonusBoosterManager(AllBooster plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (!enabled()) return;
        // The first run is after 20 ticks, and later runs come every 1200 ticks, which is one
        // minute at 20 ticks per second.
        taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this::notifyEligibleOnlinePlayers, 20L, 1200L);
    }

    public void shutdown() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    public void onJoin(Player player) {
        if (!enabled()) return;
        // The reminder on join does not check the last reminder date, so every join of an eligible
        // player gets one. notifyIfEligible checks again that the player is still online after the
        // delay.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> notifyIfEligible(player), 40L);
    }

    public boolean claim(Player player) {
        if (!enabled()) {
            plugin.lang().send(player, "bonus.disabled");
            return false;
        }
        if (!plugin.permissions().hasAccess(player, "allbooster.bonus")) {
            plugin.lang().send(player, "no-permission");
            return false;
        }
        LocalDate today = today();
        LocalDate lastClaim = plugin.data().lastBonusClaim(player.getUniqueId());
        int waitDays = waitDays();
        if (!isEligible(lastClaim, today, waitDays)) {
            // lastClaim cannot be null here, because a null last claim always counts as eligible.
            LocalDate nextDate = lastClaim.plusDays(waitDays);
            // If the last claim was on day 10 with 3 wait days, the next date is day 13, so on day
            // 11 the message shows 2. A result of 0 or less is raised to 1.
            long days = Math.max(1L, ChronoUnit.DAYS.between(today, nextDate));
            plugin.lang().send(player, "bonus.not-ready", Map.of("days", String.valueOf(days), "date", formatDate(nextDate)));
            plugin.log().event("bonus-failed", "bonus-failed", Map.of("player", player.getName(), "days", String.valueOf(days), "date", formatDate(nextDate)));
            return false;
        }
        BoosterType type = rewardType();
        int level = rewardLevel();
        int amount = rewardAmount();
        // The items are given before the claim date is saved.
        deliver(player, type, level, amount);
        plugin.data().setLastBonusClaim(player.getUniqueId(), player.getName(), today);
        plugin.lang().send(player, "bonus.claimed", Map.of("amount", String.valueOf(amount), "booster", boosterName(type), "level", String.valueOf(level), "days", String.valueOf(waitDays)));
        plugin.log().event("bonus", "bonus", Map.of("player", player.getName(), "amount", String.valueOf(amount), "booster", boosterName(type), "level", String.valueOf(level)));
        return true;
    }

    public boolean isEligible(Player player) {
        return enabled() && isEligible(plugin.data().lastBonusClaim(player.getUniqueId()), today(), waitDays());
    }

    private boolean isEligible(LocalDate lastClaim, LocalDate today, int waitDays) {
        // A player is eligible from the start of lastClaim plus waitDays. A claim on day 1 with 1
        // wait day makes the player eligible again from day 2.
        return lastClaim == null || !today.isBefore(lastClaim.plusDays(waitDays));
    }

    private void notifyEligibleOnlinePlayers() {
        if (!enabled()) return;
        LocalDate today = today();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            LocalDate lastClaim = plugin.data().lastBonusClaim(player.getUniqueId());
            if (!isEligible(lastClaim, today, waitDays())) continue;
            // Players who were already reminded on this date are skipped, so the repeating task
            // reminds each player at most once per date.
            if (today.equals(plugin.data().lastBonusNotification(player.getUniqueId()))) continue;
            notifyIfEligible(player);
        }
    }

    private void notifyIfEligible(Player player) {
        if (!player.isOnline() || !plugin.permissions().hasAccess(player, "allbooster.bonus")) return;
        if (!isEligible(player)) return;
        plugin.lang().send(player, "bonus.available", Map.of("command", "/bonusbooster"));
        // Saving today's date here also stops repeating-task reminders for the rest of the date
        // after a join reminder.
        plugin.data().setLastBonusNotification(player.getUniqueId(), today());
    }

    /**
     * The amount is split into stacks of at most 64, so 150 becomes 64, 64 and 22. Anything that
     * does not fit in the inventory is dropped at the player's location.
     */
    private void deliver(Player player, BoosterType type, int level, int amount) {
        int left = amount;
        while (left > 0) {
            int stackSize = Math.min(64, left);
            ItemStack item = plugin.items().create(type, level, stackSize);
            Map<Integer, ItemStack> remaining = player.getInventory().addItem(item);
            for (ItemStack rest : remaining.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
            }
            left -= stackSize;
        }
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("bonus-booster.enabled", true);
    }

    private int waitDays() {
        // Values below 1 become 1, so some waiting is always required between claims.
        return Math.max(1, plugin.getConfig().getInt("bonus-booster.wait-days", 1));
    }

    /**
     * RANDOM gives a whole number from min to max inclusive. min is at least 1, and max is raised
     * to min when it is lower, so min 2 and max 1 always gives 2. A fixed value is trimmed and
     * raised to at least 1. Text that is not a number gives 1.
     */
    private int rewardAmount() {
        String configured = plugin.getConfig().getString("bonus-booster.reward.amount", "1");
        if (configured != null && configured.equalsIgnoreCase("RANDOM")) {
            int min = Math.max(1, plugin.getConfig().getInt("bonus-booster.reward.random.amount.min", 1));
            int max = Math.max(min, plugin.getConfig().getInt("bonus-booster.reward.random.amount.max", 3));
            return ThreadLocalRandom.current().nextInt(min, max + 1);
        }
        try {
            return Math.max(1, Integer.parseInt(configured == null ? "1" : configured.trim()));
        } catch (NumberFormatException ex) {
            plugin.getLogger().warning("Invalid bonus-booster.reward.amount '" + configured + "'. Using 1.");
            return 1;
        }
    }

    /**
     * RANDOM gives 1, 2 or 3, since the upper bound of nextInt is excluded. A fixed number is
     * clamped to the range 1 to 3, so 5 becomes 3 and 0 becomes 1.
     */
    private int rewardLevel() {
        String configured = plugin.getConfig().getString("bonus-booster.reward.level", "1");
        if (configured != null && configured.equalsIgnoreCase("RANDOM")) {
            return ThreadLocalRandom.current().nextInt(1, 4);
        }
        try {
            int level = Integer.parseInt(configured == null ? "1" : configured.trim());
            return Math.max(1, Math.min(3, level));
        } catch (NumberFormatException ex) {
            plugin.getLogger().warning("Invalid bonus-booster.reward.level '" + configured + "'. Using 1.");
            return 1;
        }
    }

    /**
     * RANDOM picks evenly among the registered types. Otherwise the configured name is resolved
     * through the registry, and DROP is used when it does not match.
     */
    private BoosterType rewardType() {
        String configured = plugin.getConfig().getString("bonus-booster.reward.type", "DROP");
        if (configured != null && configured.equalsIgnoreCase("RANDOM")) {
            List<BoosterType> types = plugin.registry().types();
            return types.get(ThreadLocalRandom.current().nextInt(types.size()));
        }
        BoosterType type = plugin.registry().resolve(configured);
        if (type == null) {
            plugin.getLogger().warning("Invalid bonus-booster.reward.type '" + configured + "'. Using DROP.");
            return BoosterType.DROP;
        }
        return type;
    }

    /**
     * The zone is read from the configuration on every call, so all date checks use its current
     * value.
     */
    private LocalDate today() {
        return LocalDate.now(zoneId());
    }

    private ZoneId zoneId() {
        String configured = plugin.getConfig().getString("bonus-booster.time-zone", "Europe/Vienna");
        try {
            return ZoneId.of(configured);
        } catch (DateTimeException ex) {
            plugin.getLogger().warning("Invalid bonus-booster.time-zone '" + configured + "'. Using Europe/Vienna.");
            return ZoneId.of("Europe/Vienna");
        }
    }

    private String boosterName(BoosterType type) {
        return plugin.lang().raw("booster-names." + type.name().toLowerCase());
    }

    /**
     * The day and month get two digits and the year gets four, separated by dots, so day 5 of
     * month 3 starts "05.03.".
     */
    private String formatDate(LocalDate date) {
        return String.format("%02d.%02d.%04d", date.getDayOfMonth(), date.getMonthValue(), date.getYear());
    }
}
