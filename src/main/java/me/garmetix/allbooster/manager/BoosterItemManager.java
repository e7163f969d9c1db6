/*
 * Builds booster items and recognizes them later. create reads the material, duration, strength
 * and gradient colors for a type and level from the configuration, falling back to the registry
 * definition's gradient colors. It writes a localized name and lore and stores the type name and
 * level in the item's persistent data under two plugin keys. type and level read those keys back,
 * and isBooster needs both to be valid. countBoosters adds up booster stack amounts by type and
 * level across the player inventory and the ender chest.
 */
package me.garmetix.allbooster.manager;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.BoosterType;
import me.garmetix.allbooster.registry.BoosterDefinition;
import me.garmetix.allbooster.util.ColorUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class BoosterItemManager {
    private final AllBooster plugin;
    /**
     * Items are recognized only through these two keys. Changing their names would make items
     * already in circulation stop counting as boosters.
     */
    private final NamespacedKey typeKey;
    private final NamespacedKey levelKey;

    public BoosterItemManager(AllBooster plugin) {
        this.plugin = plugin;
        this.typeKey = new NamespacedKey(plugin, "booster_type");
        this.levelKey = new NamespacedKey(plugin, "booster_level");
    }

    public ItemStack create(BoosterType type, int level, int amount) {
        Material material = resolveMaterial(type);
        // The stack size is clamped to 1 to 64, so 0 becomes 1 and 100 becomes 64.
        ItemStack item = new ItemStack(material, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = item.getItemMeta();
        BoosterDefinition definition = plugin.registry().definition(type);
        // The path uses the type's string form and the level number, for example
        // "boosters.<type>.levels.2.duration-seconds". The defaults are 600 seconds and a value of
        // 1.
        int duration = plugin.getConfig().getInt("boosters." + type + ".levels." + level + ".duration-seconds", 600);
        int value = plugin.getConfig().getInt("boosters." + type + ".levels." + level + ".value", 1);
        String boosterName = plugin.lang().raw("booster-names." + type.name().toLowerCase(Locale.ROOT));
        String start = plugin.getConfig().getString("boosters." + type + ".gui-gradient-start", definition.gradientStart());
        String end = plugin.getConfig().getString("boosters." + type + ".gui-gradient-end", definition.gradientEnd());

        meta.displayName(ColorUtil.component(ColorUtil.gradient(boosterName, start, end, true)
                + " &8- " + plugin.lang().raw("item.level").replace("%level%", String.valueOf(level))));
        // Global boosters show a fixed label instead of a strength. BREAK uses a localized suffix,
        // and every other type shows "x".
        String infoLine = definition.global()
                ? plugin.lang().raw("item.type-global")
                : plugin.lang().raw("item.strength")
                .replace("%value%", String.valueOf(value))
                .replace("%suffix%", type == BoosterType.BREAK ? plugin.lang().raw("item.break-suffix") : "x");
        meta.lore(List.of(
                ColorUtil.component(plugin.lang().raw("item.duration").replace("%duration%", format(duration))),
                ColorUtil.component(infoLine),
                Component.empty(),
                ColorUtil.component(plugin.lang().raw("item.activate")),
                ColorUtil.component(plugin.lang().raw("item.sneak-protection"))));
        // The enum name is stored here and resolved back through the registry in type.
        meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type.name());
        meta.getPersistentDataContainer().set(levelKey, PersistentDataType.INTEGER, level);
        item.setItemMeta(meta);
        return item;
    }

    private Material resolveMaterial(BoosterType type) {
        String path = "boosters." + type + ".item-material";
        String configured = plugin.getConfig().getString(path, defaultMaterial(type).name());
        // A null setting is matched as an empty name, which matches no material. Unknown names and
        // air both fall back to the default material for the type, with a warning.
        Material material = Material.matchMaterial(configured == null ? "" : configured.trim());
        if (material == null || material.isAir()) {
            plugin.getLogger().warning("Invalid material at " + path + ": " + configured + ". Using "
                    + defaultMaterial(type).name() + ".");
            return defaultMaterial(type);
        }
        return material;
    }

    private static Material defaultMaterial(BoosterType type) {
        return switch (type) {
            case FLY -> Material.FEATHER;
            case DROP -> Material.CHEST;
            case XP -> Material.EXPERIENCE_BOTTLE;
            case MOB -> Material.CREEPER_HEAD;
            case BREAK -> Material.BLAZE_POWDER;
        };
    }

    public BoosterType type(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return plugin.registry().resolve(item.getItemMeta().getPersistentDataContainer()
                .get(typeKey, PersistentDataType.STRING));
    }

    public int level(ItemStack item) {
        // 0 means the item is not a booster, which is also the result for missing items, items
        // without meta and items without the level key.
        if (item == null || !item.hasItemMeta()) return 0;
        Integer level = item.getItemMeta().getPersistentDataContainer().get(levelKey, PersistentDataType.INTEGER);
        return level == null ? 0 : level;
    }

    public boolean isBooster(ItemStack item) {
        return type(item) != null && level(item) > 0;
    }

    /**
     * Each array is indexed directly by level 1 to 3, and index 0 is never filled. Two level-2 XP
     * stacks of 5 and 3 give counts.get(XP)[2] equal to 8.
     */
    public Map<BoosterType, int[]> countBoosters(Player player) {
        Map<BoosterType, int[]> counts = new EnumMap<>(BoosterType.class);
        for (BoosterType type : plugin.registry().types()) counts.put(type, new int[4]);
        countContents(player.getInventory().getContents(), counts);
        countContents(player.getEnderChest().getContents(), counts);
        return counts;
    }

    private void countContents(ItemStack[] contents, Map<BoosterType, int[]> counts) {
        for (ItemStack item : contents) {
            BoosterType type = type(item);
            int level = level(item);
            // Levels outside 1 to 3 are skipped so they cannot index past the four-slot array.
            if (type != null && level >= 1 && level <= 3) {
                counts.get(type)[level] += item.getAmount();
            }
        }
    }

    /**
     * Minutes are not wrapped into hours, so 600 seconds shows as "10:00" and 3725 seconds as
     * "62:05".
     */
    private static String format(long seconds) {
        return String.format("%02d:%02d", seconds / 60L, seconds % 60L);
    }
}
