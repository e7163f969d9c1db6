/*
 * Loads the message file for the configured language ("de" or "en", with anything else falling
 * back to "de") from the plugin's language folder and fills in keys missing from the bundled copy.
 * It then sends messages as chat lines or titles after replacing %key% placeholders. The
 * constructor calls reload because messages is only assigned there. Title timings are read from
 * config in ticks and converted at 50 ms per tick.
 */
package me.garmetix.allbooster.manager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.util.ColorUtil;

import net.kyori.adventure.title.Title;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LanguageManager {
    private final AllBooster plugin;
    /**
     * Replaced as a whole on each reload.
     */
    private YamlConfiguration messages;

    public LanguageManager(AllBooster plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Lower-casing with Locale.ROOT lets "EN" match regardless of the server locale.
        String lang = plugin.getConfig().getString("language", "de").toLowerCase(Locale.ROOT);
        if (!lang.equals("de") && !lang.equals("en")) {
            plugin.getLogger().warning("Unknown language '" + lang + "'. Falling back to 'de'.");
            lang = "de";
        }
        String fileName = "messages_" + lang + ".yml";
        String resourceName = "language/" + fileName;

        File languageFolder = new File(plugin.getDataFolder(), "language");
        if (!languageFolder.exists() && !languageFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create language folder: " + languageFolder.getAbsolutePath());
        }
        File file = new File(languageFolder, fileName);
        // Copies the bundled file only on first use; with false, saveResource does not overwrite
        // an existing file.
        if (!file.exists()) plugin.saveResource(resourceName, false);
        messages = YamlConfiguration.loadConfiguration(file);
        try (InputStream stream = plugin.getResource(resourceName)) {
            if (stream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
                for (String key : defaults.getKeys(true)) {
                    // getKeys(true) also lists sections, so only missing leaf values are added.
                    // Texts the user has changed are never overwritten.
                    if (!defaults.isConfigurationSection(key) && !messages.contains(key)) messages.set(key, defaults.get(key));
                }
                // With defaults attached, a key still missing falls back to the bundled text.
                // copyDefaults then makes the save below write the merged result, and this save
                // runs on every reload.
                messages.setDefaults(defaults);
                messages.options().copyDefaults(true);
                messages.save(file);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not update language file " + fileName + ": " + ex.getMessage());
        }
    }

    /**
     * A missing key returns the key itself, so an absent message shows its name instead of
     * failing.
     */
    public String raw(String key) { return messages.getString(key, key); }

    public void send(CommandSender sender, String key) { send(sender, key, Map.of()); }

    public void sendTitle(Player player, String titleKey, String subtitleKey, Map<String, String> replacements) {
        String titleText = raw(titleKey); String subtitleText = raw(subtitleKey);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String placeholder = "%" + entry.getKey() + "%";
            titleText = titleText.replace(placeholder, entry.getValue());
            subtitleText = subtitleText.replace(placeholder, entry.getValue());
        }
        // Negative fades are raised to 0 and stay time to at least 1 tick. For example, 60 stay
        // ticks give 3000 ms.
        int fadeInTicks = Math.max(0, plugin.getConfig().getInt("activation-title.fade-in-ticks", 10));
        int stayTicks = Math.max(1, plugin.getConfig().getInt("activation-title.stay-ticks", 60));
        int fadeOutTicks = Math.max(0, plugin.getConfig().getInt("activation-title.fade-out-ticks", 20));
        Title.Times times = Title.Times.times(
                Duration.ofMillis(fadeInTicks * 50L),
                Duration.ofMillis(stayTicks * 50L),
                Duration.ofMillis(fadeOutTicks * 50L));
        player.showTitle(Title.title(ColorUtil.component(titleText), ColorUtil.component(subtitleText), times));
    }

    /**
     * Works like sendTitle, but reads its timings under the given config path with shorter
     * defaults of 0, 20 and 0 ticks.
     */
    public void sendTimedTitle(Player player, String titleKey, String subtitleKey, Map<String, String> replacements, String configPath) {
        String titleText = raw(titleKey); String subtitleText = raw(subtitleKey);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String placeholder = "%" + entry.getKey() + "%";
            titleText = titleText.replace(placeholder, entry.getValue());
            subtitleText = subtitleText.replace(placeholder, entry.getValue());
        }
        int fadeInTicks = Math.max(0, plugin.getConfig().getInt(configPath + ".fade-in-ticks", 0));
        int stayTicks = Math.max(1, plugin.getConfig().getInt(configPath + ".stay-ticks", 20));
        int fadeOutTicks = Math.max(0, plugin.getConfig().getInt(configPath + ".fade-out-ticks", 0));
        Title.Times times = Title.Times.times(
                Duration.ofMillis(fadeInTicks * 50L),
                Duration.ofMillis(stayTicks * 50L),
                Duration.ofMillis(fadeOutTicks * 50L));
        player.showTitle(Title.title(ColorUtil.component(titleText), ColorUtil.component(subtitleText), times));
    }

    public void send(CommandSender sender, String key, Map<String, String> replacements) {
        // The prefix is joined to the message before replacement, so placeholders in the prefix
        // are filled as well. A value that itself contains %key% may be replaced again, depending
        // on the map's iteration order.
        String text = raw("prefix") + raw(key);
        for (Map.Entry<String, String> entry : replacements.entrySet()) text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        sender.sendMessage(ColorUtil.component(text));
    }
}
