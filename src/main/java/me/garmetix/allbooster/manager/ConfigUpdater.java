/*
 * Merges the packaged config.yml into the one on disk, adding only the keys the disk copy lacks.
 * The file is rewritten only when a key was added, and only after the old file has been copied
 * into backups. The method returns true only when the file was rewritten; a missing file is
 * created from the defaults and reports false.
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

import me.garmetix.allbooster.AllBooster;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Adds missing keys from the packaged config.yml without overwriting existing admin values.
 * A timestamped backup is created before config.yml is changed. Removed/renamed keys are left untouched.
 */
public final class ConfigUpdater {
    private ConfigUpdater() {}

    public static boolean update(AllBooster plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        // On a fresh install the packaged file is written as is, so there is nothing to merge.
        if (!file.exists()) { plugin.saveDefaultConfig(); return false; }
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            // A config that cannot be read is left as it is, so its values are not replaced by defaults.
            plugin.getLogger().warning("Could not read config.yml: " + ex.getMessage());
            return false;
        }
        YamlConfiguration defaults;
        try (InputStream input = plugin.getResource("config.yml")) {
            // Without a packaged resource there is nothing to compare against.
            if (input == null) return false;
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not read default config: " + ex.getMessage());
            return false;
        }
        boolean changed = copyMissing(defaults, current, "");
        if (!changed) return false;
        try {
            File backupDir = new File(plugin.getDataFolder(), "backups");
            if (!backupDir.exists()) backupDir.mkdirs();
            // The stamp has one-second resolution, so with REPLACE_EXISTING two updates within the
            // same second keep only the later backup.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            Files.copy(file.toPath(), new File(backupDir, "config-" + stamp + ".yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Saving follows the backup, so if the copy throws, config.yml is left untouched.
            current.save(file);
            plugin.getLogger().info("config.yml updated safely; existing values were preserved.");
            return true;
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not update config.yml: " + ex.getMessage());
            return false;
        }
    }

    /**
     * current is always the root section, so each key is addressed by the full dotted path built
     * during recursion. For example, key "levels" under path "boosters.FLY" becomes
     * "boosters.FLY.levels".
     */
    private static boolean copyMissing(ConfigurationSection defaults, ConfigurationSection current, String path) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            String full = path.isEmpty() ? key : path + "." + key;
            if (defaults.isConfigurationSection(key)) {
                if (!current.isConfigurationSection(full)) current.createSection(full);
                changed |= copyMissing(defaults.getConfigurationSection(key), current, full);
            } else if (!current.contains(full)) {
                current.set(full, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }
}
