/*
 * Decides whether a command sender may use a permission node, combining the server's permission
 * check with per-node fallback modes from permissions.yml. The file is created from the bundled
 * copy if absent. On each load or reload it gains any keys it lacks from the bundled version, and
 * before that update the old file is copied into a timestamped backup. Console and other
 * non-player senders are always allowed.
 */
package me.garmetix.allbooster.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import me.garmetix.allbooster.AllBooster;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class PermissionManager {
    private final AllBooster plugin;
    private final File file;
    private YamlConfiguration config;

    public PermissionManager(AllBooster plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "permissions.yml");
        loadAndUpdate();
    }

    /**
     * The mode is read from "Permissions.<node>": "true", "all" or "everyone" allow every player;
     * "op" or "operator" allow only operators; anything else, including a missing entry, denies.
     * Matching ignores case and surrounding spaces. A player who holds the node directly always
     * passes.
     */
    public boolean hasAccess(CommandSender sender, String permission) {
        if (!(sender instanceof Player)) return true;
        if (sender.hasPermission(permission)) return true;
        String mode = config.getString("Permissions." + permission, "false");
        if (mode == null) mode = "false";
        return switch (mode.trim().toLowerCase(Locale.ROOT)) {
            case "true", "all", "everyone" -> true;
            case "op", "operator" -> sender.isOp();
            default -> false;
        };
    }

    public void reload() { loadAndUpdate(); }

    private void loadAndUpdate() {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        if (!file.exists()) plugin.saveResource("permissions.yml", false);

        config = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration defaults;
        try (InputStream stream = plugin.getResource("permissions.yml")) {
            // Without a bundled copy, no merge or save happens, but config is still loaded from
            // the user file.
            if (stream == null) return;
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not read default permissions.yml: " + ex.getMessage());
            return;
        }

        boolean changed = copyMissing(defaults, config, "");
        // An unchanged file is neither backed up nor rewritten.
        if (!changed) return;
        try {
            File backupDir = new File(plugin.getDataFolder(), "backups");
            if (!backupDir.exists()) backupDir.mkdirs();
            // The stamp is accurate to the second, so two updates within the same second overwrite
            // the same backup.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            if (file.exists()) Files.copy(file.toPath(), new File(backupDir, "permissions-" + stamp + ".yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
            config.save(file);
            plugin.getLogger().info("permissions.yml updated safely; existing values were preserved.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not update permissions.yml: " + ex.getMessage());
        }
    }

    /**
     * Walks the bundled tree recursively and builds dotted paths from the target's root. Missing
     * sections are created and missing leaf values copied, while existing values are left alone.
     * Returns true only when a leaf value was added; creating an empty section alone does not
     * count.
     */
    private boolean copyMissing(ConfigurationSection source, ConfigurationSection target, String path) {
        boolean changed = false;
        for (String key : source.getKeys(false)) {
            String full = path.isEmpty() ? key : path + "." + key;
            if (source.isConfigurationSection(key)) {
                if (!target.isConfigurationSection(full)) target.createSection(full);
                changed |= copyMissing(source.getConfigurationSection(key), target, full);
            } else if (!target.contains(full)) {
                target.set(full, source.get(key));
                changed = true;
            }
        }
        return changed;
    }
}
