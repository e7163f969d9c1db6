/*
 * Keeps booster definitions by type in registration order, plus a map from upper-cased names to
 * types for parsing user input. The constructor registers five built-in definitions, and register
 * can add or replace more afterwards. Each type can be found by its own name and by its aliases.
 * configured only checks the plugin config for a section named boosters.<TYPE>.
 */
package me.garmetix.allbooster.registry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.boss.BarColor;

public final class BoosterRegistry {
    private final AllBooster plugin;
    /**
     * Insertion-ordered, so all() and types() list definitions in registration order.
     */
    private final LinkedHashMap<BoosterType, BoosterDefinition> definitions = new LinkedHashMap<>();
    private final Map<String, BoosterType> aliases = new HashMap<>();

    public BoosterRegistry(AllBooster plugin) {
        this.plugin = plugin;
        registerBuiltIns();
    }

    private void registerBuiltIns() {
        register(new BoosterDefinition(BoosterType.FLY, true, BarColor.BLUE, "#55FFFF", "#5555FF", "MHF_Parrot", Set.of()));
        register(new BoosterDefinition(BoosterType.DROP, false, BarColor.GREEN, "#55FF55", "#008800", "MHF_Chest", Set.of()));
        register(new BoosterDefinition(BoosterType.XP, false, BarColor.YELLOW, "#FFD700", "#FFFF55", "MHF_Slime", Set.of()));
        register(new BoosterDefinition(BoosterType.MOB, false, BarColor.RED, "#FF5555", "#880000", "MHF_Creeper", Set.of("MOBDROP")));
        register(new BoosterDefinition(BoosterType.BREAK, false, BarColor.PURPLE, "#FF55FF", "#AA00AA", "MHF_Blaze", Set.of("HASTE")));
    }

    /**
     * Registering a type again overwrites its definition, but the earlier definition's aliases
     * stay in the lookup.
     */
    public void register(BoosterDefinition definition) {
        definitions.put(definition.type(), definition);
        aliases.put(definition.id(), definition.type());
        for (String alias : definition.aliases()) aliases.put(alias.toUpperCase(Locale.ROOT), definition.type());
    }

    public Collection<BoosterDefinition> all() { return Collections.unmodifiableCollection(definitions.values()); }
    public List<BoosterType> types() { return List.copyOf(definitions.keySet()); }
    public BoosterDefinition definition(BoosterType type) { return definitions.get(type); }
    /**
     * Example: " mobdrop " trims and upper-cases to MOBDROP and resolves to MOB, while null or
     * unknown input gives null.
     */
    public BoosterType resolve(String input) { return input == null ? null : aliases.get(input.trim().toUpperCase(Locale.ROOT)); }

    public boolean configured(BoosterType type) {
        return plugin.getConfig().isConfigurationSection("boosters." + type.name());
    }
}
