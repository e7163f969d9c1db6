// Stand-in for the Paper server: the server program. It loads plugin jars the way a server does (plugin.yml,
// its own class loader, which also finds the other plugins' classes), offers "Vault" with an in-memory economy,
// runs a script of actions (one a line, '#' starts a comment) and prints what players see and what the server logs.
// Usage: java -jar stubs-1.4-server.jar SERVER_FOLDER PLUGIN.jar... < script
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

public final class Host {
    public final Server server;
    public final Vault vault;
    private final Scheduler scheduler = new Scheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public void sendMessage(Component message) { server.print("[console] " + Server.plain(message)); }
    };

    /** A new server folder first gets bStats' opt-out, so no run sends metrics anywhere. */
    public Host(File folder) throws IOException {
        server = new Server(folder, scheduler);
        File metrics = new File(folder, "plugins/bStats/config.yml");
        if (!metrics.exists()) {
            metrics.getParentFile().mkdirs();
            Files.writeString(metrics.toPath(), "enabled: false\n");
        }
        vault = new Vault(server);
        server.getPluginManager().addPlugin(vault);
        server.getServicesManager().register(Economy.class, vault, vault);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -jar stubs-1.4-server.jar SERVER_FOLDER PLUGIN.jar... < script");
            System.exit(2);
        }
        Host host = new Host(new File(args[0]));
        host.server.echo = true;
        List<PluginLoader> loaders = new ArrayList<>();
        // A server orders loading and enabling by each plugin.yml's depend and softdepend entries;
        // here plugins load, and later enable, in the order their jars are given.
        for (String jar : Arrays.copyOfRange(args, 1, args.length)) {
            loaders.add(new PluginLoader(new File(jar).toURI().toURL(), loaders));
            host.load(loaders.get(loaders.size() - 1));
        }
        host.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && host.run(line); ) { }
        host.stop();
        System.exit(0);
    }

    /** A plugin jar's class loader: a class its jar lacks is looked up in the other plugins' jars; resources stay its own. */
    private static final class PluginLoader extends URLClassLoader {
        private final List<PluginLoader> all;

        PluginLoader(URL jar, List<PluginLoader> all) {
            super(new URL[] {jar}, Host.class.getClassLoader());
            this.all = all;
        }

        @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException missing) {
                for (PluginLoader other : all) {
                    if (other != this) try { return other.own(name); } catch (ClassNotFoundException ignored) { }
                }
                throw missing;
            }
        }

        private synchronized Class<?> own(String name) throws ClassNotFoundException {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }

    /** Loads the plugin whose plugin.yml this class loader holds: its main class, commands and logger. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found");
            yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // Only name, version and main are read from plugin.yml; a server also reads dependencies,
        // api-version, permissions and each command's permission, none of which this stub uses.
        PluginDescriptionFile description = new PluginDescriptionFile(yml.getString("name"), yml.getString("version"), yml.getString("main"));
        Map<String, PluginCommand> own = new HashMap<>();
        ConfigurationSection declared = yml.getConfigurationSection("commands");
        for (String name : declared == null ? List.<String>of() : declared.getKeys(false)) {
            PluginCommand command = new PluginCommand(name, declared.getString(name + ".usage", "/" + name), declared.getStringList(name + ".aliases"));
            own.put(name.toLowerCase(Locale.ROOT), command);
            // A server also registers each command under the plugin's name as a prefix, so
            // clashing names stay reachable; this stub keeps only bare names and aliases, where a
            // later plugin's name replaces an earlier entry but an alias never does.
            commands.put(name.toLowerCase(Locale.ROOT), command);
            for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, own, logger(description.getName()));
        plugins.add(plugin);
        server.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                server.print("[" + name + "] " + level + record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
                if (record.getThrown() != null) record.getThrown().printStackTrace();
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    /** A plugin that fails to enable is logged and disabled, as a server does. */
    public void enable() {
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                plugin.setEnabled(true);
            } catch (RuntimeException | LinkageError ex) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
                stop(plugin);
            }
        }
    }

    /** Disables the plugins, last loaded first, with their tasks and listeners. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) stop(plugins.get(i));
    }

    private void stop(JavaPlugin plugin) {
        if (plugin.isEnabled()) plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        server.getPluginManager().unregisterAll(plugin);
    }

    public void tick() {
        scheduler.tick();
        for (Player player : server.getOnlinePlayers()) player.tick();
    }

    private void call(Event event) { server.getPluginManager().callEvent(event); }

    public Player player(String name) {
        Player player = server.players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException("No player " + name + " has joined");
        return player;
    }

    /** Runs one script line; false at "stop". */
    public boolean run(String raw) {
        String line = raw.replaceFirst("(^|\\s)#.*$", "").stripLeading();
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty()) return true;
        String action = words[0].toLowerCase(Locale.ROOT);
        if (action.equals("stop")) return false;
        if (action.equals("console")) {
            dispatch(console, line.substring(words[0].length()).strip());
            return true;
        }
        if (action.equals("wait") || action.equals("ticks")) {
            long ticks = action.equals("wait") ? Math.round(Double.parseDouble(words[1]) * 20) : Long.parseLong(words[1]);
            for (long i = 0; i < ticks; i++) tick();
            return true;
        }
        if (action.equals("join")) {
            join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            return true;
        }
        if (action.equals("money")) {
            vault.balances.put(Bukkit.getOfflinePlayer(words[1]).getUniqueId(), Double.parseDouble(words[2]));
            return true;
        }
        Player player = player(words[1]);
        String[] head = line.split("\\s+", 3);
        String rest = head.length > 2 ? head[2] : "";
        switch (action) {
            case "quit" -> {
                call(new PlayerQuitEvent(player));
                player.online = false;
                // This fixed line comes after the event, whereas Paper sends the event's quit
                // message, which listeners can change.
                server.print("[" + player.getName() + "] left the game");
            }
            case "perm" -> player.permissions.add(words[2]);
            case "as" -> dispatch(player, rest.strip());
            case "tab" -> complete(player, rest);
            case "click" -> {
                if (player.getOpenInventory() == null) server.print("[" + player.getName() + "] has no open view");
                else call(new InventoryClickEvent(player.getOpenInventory(), player, Integer.parseInt(words[2])));
            }
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "use", "sneakuse" -> {
                player.setSneaking(action.equals("sneakuse"));
                // Only a main-hand right click at air is sent; a server can also send off-hand,
                // left-click and block-targeted interactions.
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
                player.setSneaking(false);
            }
            case "break" -> {
                Block block = new Block(Material.matchMaterial(words[2]), player.getLocation());
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                call(event);
                if (!event.isCancelled() && event.isDropItems()) {
                    for (ItemStack drop : block.getDrops(player.getInventory().getItemInMainHand())) player.getWorld().dropItemNaturally(block.getLocation(), drop);
                }
            }
            case "kill" -> {
                List<ItemStack> drops = new ArrayList<>();
                for (String drop : Arrays.copyOfRange(words, 3, words.length)) {
                    String[] parts = drop.split(":");
                    drops.add(new ItemStack(Material.matchMaterial(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 1));
                }
                LivingEntity mob = new LivingEntity(player.getWorld(), player);
                call(new EntityDeathEvent(mob, drops));
                for (ItemStack drop : drops) mob.getWorld().dropItemNaturally(mob.getLocation(), drop);
            }
            case "xp" -> {
                PlayerExpChangeEvent event = new PlayerExpChangeEvent(player, Integer.parseInt(words[2]));
                call(event);
                player.giveExp(event.getAmount());
            }
            case "world" -> {
                player.setWorld(server.world(words[2]));
                call(new PlayerChangedWorldEvent(player));
            }
            case "gamemode" -> player.setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "inv" -> {
                server.print("[" + player.getName() + "] inventory:");
                player.getInventory().describe("[" + player.getName() + "]   ");
                server.print("[" + player.getName() + "] ender chest:");
                player.getEnderChest().describe("[" + player.getName() + "]   ");
            }
            case "status" -> status(player);
            default -> server.print("[Server] unknown action: " + line.strip());
        }
        return true;
    }

    /** A name seen before keeps its player (and inventory); "op" makes him an operator. */
    public Player join(String name, boolean op) {
        Player player = server.players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name));
        if (op) player.op = true;
        if (player.getWorld() == null) player.setWorld(server.world("world"));
        player.online = true;
        // This fixed line is printed before the event, whereas Paper sends the event's join
        // message after listeners have had the chance to change or clear it.
        server.print("[" + player.getName() + "] joined the game");
        call(new PlayerJoinEvent(player));
        player.played = true;
        return player;
    }

    private PluginCommand command(CommandSender sender, String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        return command;
    }

    /** Runs a command line ("/name args…"); a false result shows the command's usage. */
    public void dispatch(CommandSender sender, String text) {
        String[] parts = text.replaceFirst("^/", "").split(" +");
        PluginCommand command = command(sender, parts[0]);
        // Paper tests the command's plugin.yml permission before calling the executor, and a
        // command without an executor falls back to its plugin's onCommand; this stub runs the
        // executor for any sender and ignores a command that has none.
        if (command == null || command.getExecutor() == null) return;
        try {
            if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                for (String line : command.getUsage().replace("<command>", parts[0]).split("\n")) sender.sendMessage(Component.text(line));
            }
        } catch (RuntimeException ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing '" + text + "'", ex);
            server.print("[Server] SEVERE: Unhandled exception executing '" + text + "': " + ex);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    /** Tab completion of a partial command line; a trailing space starts an empty argument. */
    private void complete(Player player, String text) {
        String[] parts = text.replaceFirst("^/", "").split(" +", -1);
        PluginCommand command = command(player, parts[0]);
        // Paper falls back to the executor when it is a tab completer, and to online player names
        // when no completion is given; this stub prints nothing when no completer is set.
        if (command == null || command.getTabCompleter() == null) return;
        List<String> options = command.getTabCompleter().onTabComplete(player, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        server.print("[" + player.getName() + "] tab: " + String.join(", ", options));
    }

    private void status(Player player) {
        String name = "[" + player.getName() + "] ";
        server.print(name + "status: world " + player.getWorld().getName() + ", " + player.getGameMode()
                + ", flight " + (player.getAllowFlight() ? "allowed" : "not allowed") + (player.isFlying() ? ", flying" : ""));
        for (PotionEffect effect : player.getActivePotionEffects()) {
            server.print(name + "effect: " + effect.getType() + " amplifier " + effect.getAmplifier() + ", " + effect.getDuration() + " ticks left");
        }
        for (BossBar bar : server.bossBars) {
            if (!bar.isVisible() || !bar.getPlayers().contains(player)) continue;
            server.print(String.format(Locale.ROOT, "%sboss bar: %s (%s, %.2f)", name, bar.getTitle().replaceAll("§.", ""), bar.getColor(), bar.getProgress()));
        }
    }
}
