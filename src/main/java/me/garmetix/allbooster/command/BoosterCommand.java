/*
 * Parses the /booster command and its tab completion, sending each sub-command to the plugin's
 * shop, stored-booster, manager, data, item and log services through the AllBooster instance
 * passed in. onCommand lowercases the first argument and matches the fixed sub-command words
 * before trying it as a booster type name, so a type whose name equals one of those words can only
 * be reached through its fixed meaning. Each handler checks its own permission node, sends a
 * language-file message on failure and stops. Handlers that open menus or act on the sender's own
 * boosters quietly ignore non-player senders. Invalid admin input for give and stop is also
 * written to the admin-error log.
 */
package me.garmetix.allbooster.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.BoosterType;
import me.garmetix.allbooster.util.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Acts as both executor and tab completer, so the sub-command words used in onTabComplete must
 * stay in step with the switch in onCommand.
 */
public final class BoosterCommand implements CommandExecutor, TabCompleter {
    private final AllBooster plugin;

    public BoosterCommand(AllBooster plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, including for unknown input, so Bukkit never prints its own usage text;
     * usage feedback comes only from the "usage" language key.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            plugin.lang().send(sender, "usage");
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "shop" -> openShop(sender);
            case "bossbar" -> toggleBossbar(sender);
            case "reload" -> reload(sender);
            case "logs" -> logs(sender, args);
            case "stats", "statistik" -> stats(sender);
            case "check", "bestand" -> check(sender, args);
            case "list" -> list(sender, args);
            case "give" -> give(sender, args);
            case "stop" -> stop(sender, args);
            case "all" -> activateAll(sender, args);
            // Anything that is not a fixed word is resolved as a booster type, e.g. "/booster
            // speed 2" reaches boosterType with args ["speed","2"] when the registry resolves
            // "speed".
            default -> {
                BoosterType type = plugin.registry().resolve(sub);
                if (type == null) {
                    plugin.lang().send(sender, "usage");
                    return true;
                }
                boosterType(sender, type, args);
            }
        }
        return true;
    }

    /**
     * Console senders get no reply here because the shop is an inventory-style view that needs a
     * Player.
     */
    private void openShop(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (!plugin.permissions().hasAccess(player, "allbooster.shop")) {
            plugin.lang().send(player, "no-permission");
            return;
        }
        plugin.shop().open(player);
    }

    private void toggleBossbar(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (!plugin.permissions().hasAccess(player, "allbooster.bossbar")) {
            plugin.lang().send(player, "no-permission");
            return;
        }
        // toggleBossbar returns the new state, which picks between the two confirmation keys.
        boolean on = plugin.manager().toggleBossbar(player);
        plugin.lang().send(player, on ? "bossbar-on" : "bossbar-off");
    }

    private void reload(CommandSender sender) {
        if (!plugin.permissions().hasAccess(sender, "allbooster.reload")) {
            plugin.lang().send(sender, "no-permission");
            return;
        }
        // reloadAll runs before the confirmation is sent, and its result decides whether a
        // config-update event is logged in addition to the reload event.
        boolean configUpdated = plugin.reloadAll();
        plugin.lang().send(sender, "reloaded");
        plugin.log().event("reload", "reload", Map.of("player", sender.getName()));
        if (configUpdated) {
            // The version is read after the reload, so it reflects the refreshed config; 1 is used
            // when the key is absent.
            plugin.log().event("config-update", "config-update",
                    Map.of("version", String.valueOf(plugin.getConfig().getInt("config-version", 1))));
        }
    }

    /**
     * With only the type name the player's own stored boosters of that type are shown; with a
     * second argument that level is activated from storage.
     */
    private void boosterType(CommandSender sender, BoosterType type, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (!plugin.permissions().hasAccess(player, "allbooster.use")) {
            plugin.lang().send(player, "no-permission");
            return;
        }
        if (args.length == 1) {
            plugin.stored().openType(player, player.getUniqueId(), player.getName(), type, false);
            return;
        }
        // parseLevel has already sent "invalid-level" when it returns 0, so the handler only needs
        // to stop.
        int level = parseLevel(sender, args[1]);
        if (level == 0) {
            return;
        }
        plugin.stored().activateStored(player, type, level);
    }

    private void activateAll(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (!plugin.permissions().hasAccess(player, "allbooster.all")) {
            plugin.lang().send(player, "no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.lang().send(player, "stored.all-usage");
            return;
        }
        // Unlike boosterType, a level argument is mandatory here; "/booster all" alone gets the
        // dedicated usage message.
        int level = parseLevel(sender, args[1]);
        if (level == 0) {
            return;
        }
        plugin.stored().activateAll(player, level);
    }

    /**
     * Viewing your own overview needs only allbooster.use, while naming another player also needs
     * allbooster.give; the last argument to openOverview is false for the viewer's own view and
     * true for another player's.
     */
    private void list(CommandSender sender, String[] args) {
        if (!(sender instanceof Player viewer)) {
            return;
        }
        if (!plugin.permissions().hasAccess(viewer, "allbooster.use")) {
            plugin.lang().send(viewer, "no-permission");
            return;
        }
        if (args.length == 1) {
            plugin.stored().openOverview(viewer, viewer.getUniqueId(), viewer.getName(), false);
            return;
        }
        if (!plugin.permissions().hasAccess(viewer, "allbooster.give")) {
            plugin.lang().send(viewer, "no-permission");
            return;
        }
        OfflinePlayer target = findOffline(args[1]);
        if (target == null) {
            plugin.lang().send(viewer, "player-not-found");
            return;
        }
        // An offline player's stored name can be null, so the typed name is used for display
        // instead.
        String targetName = target.getName() == null ? args[1] : target.getName();
        plugin.stored().openOverview(viewer, target.getUniqueId(), targetName, true);
    }

    /**
     * Accepted forms are "give <player> <type|random> <amount> <level>" and "give all
     * <type|random> <level>", where the short "all" form fixes the amount at 1.
     */
    private void give(CommandSender sender, String[] args) {
        if (!plugin.permissions().hasAccess(sender, "allbooster.give")) {
            plugin.lang().send(sender, "no-permission");
            return;
        }
        if (args.length < 4) {
            plugin.lang().send(sender, "usage");
            return;
        }
        BoosterType type;
        // "random" picks one type for the whole command, so with "all" every online player
        // receives the same randomly chosen type.
        if (args[2].equalsIgnoreCase("random")) {
            List<BoosterType> available = plugin.registry().types();
            if (available.isEmpty()) {
                plugin.lang().send(sender, "invalid-booster");
                return;
            }
            type = available.get(ThreadLocalRandom.current().nextInt(available.size()));
        } else {
            type = plugin.registry().resolve(args[2]);
            if (type == null) {
                plugin.lang().send(sender, "invalid-booster");
                logAdminError(sender, String.join(" ", args));
                return;
            }
        }
        int amount;
        int level;
        try {
            // "give all speed 2" gives amount 1 and level 2; "give Steve speed 3 2" gives amount 3
            // and level 2; "give Steve speed 3" has four arguments without "all" and falls through
            // to the usage message.
            if (args[1].equalsIgnoreCase("all") && args.length == 4) {
                amount = 1;
                level = Integer.parseInt(args[3]);
            } else if (args.length >= 5) {
                amount = Integer.parseInt(args[3]);
                level = Integer.parseInt(args[4]);
            } else {
                plugin.lang().send(sender, "usage");
                return;
            }
        } catch (NumberFormatException ex) {
            plugin.lang().send(sender, "invalid-level");
            logAdminError(sender, String.join(" ", args));
            return;
        }
        // Levels outside 1 to 3 and amounts below 1 are rejected after parsing, and are logged
        // like unparsable numbers.
        if (level < 1 || level > 3 || amount < 1) {
            plugin.lang().send(sender, "invalid-level");
            logAdminError(sender, String.join(" ", args));
            return;
        }
        // For "all", each online player at this moment gets a full delivery; an empty server
        // delivers nothing but still reports success.
        if (args[1].equalsIgnoreCase("all")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                deliver(player, type, amount, level);
            }
        } else {
            Player player = Bukkit.getPlayerExact(args[1]);
            if (player == null) {
                plugin.lang().send(sender, "player-not-found");
                return;
            }
            deliver(player, type, amount, level);
        }
        // The confirmation and the log entry record args[1] as typed, which is the literal "all"
        // for the broadcast form.
        String boosterName = display(type);
        if (args[1].equalsIgnoreCase("all")) {
            plugin.lang().send(sender, "given-all", Map.of(
                    "amount", String.valueOf(amount),
                    "booster", boosterName,
                    "level", String.valueOf(level)));
        } else {
            plugin.lang().send(sender, "given", Map.of(
                    "amount", String.valueOf(amount),
                    "booster", boosterName,
                    "level", String.valueOf(level),
                    "player", args[1]));
        }
        plugin.log().event("give", "give", Map.of(
                "sender", sender.getName(),
                "player", args[1],
                "amount", String.valueOf(amount),
                "booster", boosterName,
                "level", String.valueOf(level)));
    }

    /**
     * Splits the amount into stacks of at most 64 and creates each through the item factory, e.g.
     * 150 becomes stacks of 64, 64 and 22.
     */
    private void deliver(Player player, BoosterType type, int amount, int level) {
        int remaining = amount;
        while (remaining > 0) {
            int stack = Math.min(64, remaining);
            ItemStack item = plugin.items().create(type, level, stack);
            // addItem returns whatever did not fit, and those items are dropped at the player's
            // location so nothing is lost when the inventory is full.
            Map<Integer, ItemStack> rest = player.getInventory().addItem(item);
            for (ItemStack leftover : rest.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
            remaining -= stack;
        }
        // The received message reports the total amount once, not per stack.
        plugin.lang().send(player, "received", Map.of(
                "amount", String.valueOf(amount),
                "booster", display(type),
                "level", String.valueOf(level)));
    }

    private void stop(CommandSender sender, String[] args) {
        if (!plugin.permissions().hasAccess(sender, "allbooster.give")) {
            plugin.lang().send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.lang().send(sender, "usage");
            return;
        }
        // "stop global fly" ends only the global fly effect and touches no per-player boosters.
        if (args[1].equalsIgnoreCase("global") && args.length >= 3 && args[2].equalsIgnoreCase("fly")) {
            plugin.manager().stopGlobalFly();
            plugin.lang().send(sender, "stopped");
            return;
        }
        // "stop all" stops every booster of each online player and also the global fly, so it is a
        // superset of "stop global fly".
        if (args[1].equalsIgnoreCase("all")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.manager().stopAll(player);
            }
            plugin.manager().stopGlobalFly();
            plugin.lang().send(sender, "stopped");
            return;
        }
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            plugin.lang().send(sender, "player-not-found");
            return;
        }
        // A third argument names one type to stop; a missing third argument or "all" stops every
        // booster of that player.
        if (args.length >= 3 && !args[2].equalsIgnoreCase("all")) {
            BoosterType type = plugin.registry().resolve(args[2]);
            if (type == null) {
                plugin.lang().send(sender, "invalid-booster");
                logAdminError(sender, String.join(" ", args));
                return;
            }
            plugin.manager().stop(player, type);
        } else {
            plugin.manager().stopAll(player);
        }
        plugin.lang().send(sender, "stopped");
    }

    private void check(CommandSender sender, String[] args) {
        if (!plugin.permissions().hasAccess(sender, "allbooster.give")) {
            plugin.lang().send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.lang().send(sender, "check-usage");
            return;
        }
        String name;
        Map<BoosterType, int[]> counts;
        boolean live;
        // An online target is counted from the live inventory, and that count is saved as a
        // snapshot so later checks while the player is offline show the latest known stock.
        Player online = Bukkit.getPlayerExact(args[1]);
        if (online != null) {
            name = online.getName();
            counts = plugin.items().countBoosters(online);
            plugin.data().saveInventorySnapshot(online.getUniqueId(), name, counts);
            live = true;
        } else {
            // Offline targets are found only if they have joined before, and their counts come
            // from the last saved snapshot.
            OfflinePlayer offline = findOffline(args[1]);
            if (offline == null) {
                plugin.lang().send(sender, "player-not-found");
                return;
            }
            name = offline.getName() == null ? args[1] : offline.getName();
            counts = plugin.data().loadInventorySnapshot(offline.getUniqueId());
            live = false;
        }
        sender.sendMessage(ColorUtil.component(plugin.lang().raw("check-header")
                .replace("%player%", name)));
        // Each counts array is indexed by level, with positions 1 to 3 holding the stock per
        // level; the total is their sum, e.g. 2, 0 and 5 give 7.
        for (BoosterType type : plugin.registry().types()) {
            int[] levels = counts.get(type);
            int total = levels[1] + levels[2] + levels[3];
            String line = plugin.lang().raw("check-line")
                    .replace("%booster%", display(type))
                    .replace("%total%", String.valueOf(total))
                    .replace("%level1%", String.valueOf(levels[1]))
                    .replace("%level2%", String.valueOf(levels[2]))
                    .replace("%level3%", String.valueOf(levels[3]));
            sender.sendMessage(ColorUtil.component(line));
        }
        // The offline note marks the figures as a snapshot, not the current inventory.
        if (!live) {
            sender.sendMessage(ColorUtil.component(plugin.lang().raw("check-offline-note")));
        }
    }

    /**
     * Reads totals, today's figures, this week's figures and per-type figures from the data store,
     * formatting money amounts through the shop's currency formatter.
     */
    private void stats(CommandSender sender) {
        if (!plugin.permissions().hasAccess(sender, "allbooster.stats")) {
            plugin.lang().send(sender, "no-permission");
            return;
        }
        sender.sendMessage(ColorUtil.component(plugin.lang().raw("stats-header")));
        sender.sendMessage(ColorUtil.component(plugin.lang().raw("stats-total")
                .replace("%spent%", plugin.shop().formatMoney(plugin.data().statDouble("total.spent")))
                .replace("%purchases%", String.valueOf(plugin.data().statInt("total.purchases")))));
        sender.sendMessage(ColorUtil.component(plugin.lang().raw("stats-today")
                .replace("%spent%", plugin.shop().formatMoney(plugin.data().statDouble("daily.spent")))
                .replace("%purchases%", String.valueOf(plugin.data().statInt("daily.purchases")))
                .replace("%date%", plugin.data().statDate("daily.date"))));
        sender.sendMessage(ColorUtil.component(plugin.lang().raw("stats-week")
                .replace("%spent%", plugin.shop().formatMoney(plugin.data().statDouble("weekly.spent")))
                .replace("%purchases%", String.valueOf(plugin.data().statInt("weekly.purchases")))
                .replace("%start%", plugin.data().statDate("weekly.start"))));
        sender.sendMessage(ColorUtil.component(plugin.lang().raw("stats-types-header")));
        for (BoosterType type : plugin.registry().types()) {
            // Per-type stats use the exact type name as the key segment, without lowercasing, e.g.
            // "boosters.SPEED.spent" for a type named SPEED.
            String base = "boosters." + type.name();
            sender.sendMessage(ColorUtil.component(plugin.lang().raw("stats-type")
                    .replace("%booster%", display(type))
                    .replace("%spent%", plugin.shop().formatMoney(plugin.data().statDouble(base + ".spent")))
                    .replace("%purchases%", String.valueOf(plugin.data().statInt(base + ".purchases")))));
        }
    }

    private void logs(CommandSender sender, String[] args) {
        if (!plugin.permissions().hasAccess(sender, "allbooster.give")) {
            plugin.lang().send(sender, "no-permission");
            return;
        }
        // Ten entries are shown by default, and a given number is clamped to 1 to 50, e.g. 200
        // becomes 50 and 0 becomes 1, while non-numeric input is refused.
        int amount = 10;
        if (args.length >= 2) {
            try {
                amount = Math.max(1, Math.min(50, Integer.parseInt(args[1])));
            } catch (NumberFormatException ignored) {
                plugin.lang().send(sender, "invalid-number");
                return;
            }
        }
        List<String> lines = plugin.log().readLast(amount);
        if (lines.isEmpty()) {
            plugin.lang().send(sender, "logs-empty");
            return;
        }
        // The header shows how many lines were actually read, which can be fewer than requested
        // when the log is shorter.
        sender.sendMessage(ColorUtil.component(plugin.lang().raw("logs-header")
                .replace("%amount%", String.valueOf(lines.size()))));
        for (String line : lines) {
            sender.sendMessage(ColorUtil.component("&7" + line));
        }
    }

    /**
     * Returns a level from 1 to 3, or 0 after sending "invalid-level" for anything else, so
     * callers treat 0 as already handled.
     */
    private int parseLevel(CommandSender sender, String raw) {
        try {
            int level = Integer.parseInt(raw);
            if (level >= 1 && level <= 3) {
                return level;
            }
        } catch (NumberFormatException ignored) {
        }
        plugin.lang().send(sender, "invalid-level");
        return 0;
    }

    /**
     * Prefers an exact online match; otherwise the offline lookup is accepted only if
     * hasPlayedBefore reports true, which keeps never-seen names out of the check and list views.
     */
    private OfflinePlayer findOffline(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.hasPlayedBefore() ? offline : null;
    }

    /**
     * The logged command is rebuilt as "/booster " plus the joined arguments, so the alias
     * actually typed is not recorded.
     */
    private void logAdminError(CommandSender sender, String input) {
        plugin.log().event("admin-errors", "admin-error", Map.of(
                "player", sender.getName(),
                "command", "/booster " + input));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Type names are suggested in lowercase; resolve handles them when the command runs.
        List<String> typeNames = plugin.registry().types().stream()
                .map(t -> t.name().toLowerCase(Locale.ROOT)).toList();
        if (args.length == 1) {
            // The root suggestions offer only the main sub-command words, so alias spellings such
            // as "statistik" and "bestand" are accepted but not suggested at the first position.
            List<String> roots = new ArrayList<>(List.of("shop", "bossbar", "list", "all", "give", "stop", "logs", "stats", "check", "reload"));
            roots.addAll(typeNames);
            return prefix(args[0], roots);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("check") || args[0].equalsIgnoreCase("list") || args[0].equalsIgnoreCase("bestand"))) {
            List<String> names = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(p -> names.add(p.getName()));
            return prefix(args[1], names);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            List<String> names = new ArrayList<>(List.of("all"));
            Bukkit.getOnlinePlayers().forEach(p -> names.add(p.getName()));
            return prefix(args[1], names);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            List<String> types = new ArrayList<>(List.of("random"));
            types.addAll(typeNames);
            return prefix(args[2], types);
        }
        // The fourth argument of give is the amount, or the level in the short "all" form, so it
        // offers common amounts; the fifth is always a level and offers only 1 to 3.
        if ((args.length == 4 || args.length == 5) && args[0].equalsIgnoreCase("give")) {
            return prefix(args[args.length - 1], args.length == 4 ? List.of("1", "2", "3", "5", "10") : List.of("1", "2", "3"));
        }
        // A level is suggested after "all" or after any word that resolves to a booster type.
        if (args.length == 2 && (args[0].equalsIgnoreCase("all") || plugin.registry().resolve(args[0]) != null)) {
            return prefix(args[1], List.of("1", "2", "3"));
        }
        return List.of();
    }

    /**
     * Reads the display name from the "booster-names." section keyed by the lowercased type name,
     * so each registered type needs an entry there.
     */
    private String display(BoosterType type) {
        return plugin.lang().raw("booster-names." + type.name().toLowerCase());
    }

    /**
     * Filters case-insensitively by prefix; an empty input matches every value, which lists all
     * options when nothing has been typed yet.
     */
    private List<String> prefix(String input, List<String> values) {
        String lower = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }
}
