/*
 * Describes one booster kind: global flag, boss-bar colour, gradient colours, default head owner
 * and extra lookup names.
 */
package me.garmetix.allbooster.registry;

import java.util.Set;

import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.boss.BarColor;

public record BoosterDefinition(BoosterType type, boolean global, BarColor bossbarColor, String gradientStart, String gradientEnd, String defaultHeadOwner, Set<String> aliases) {
    public String id() { return type.name(); }
    /**
     * For XP this yields booster-names.xp.
     */
    public String languageKey() { return "booster-names." + id().toLowerCase(); }
}
