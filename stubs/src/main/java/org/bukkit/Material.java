// Stand-in for the Paper server: item and block materials (a small set).
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, GRASS_BLOCK, OAK_LOG, COAL_ORE, IRON_ORE, DIAMOND_ORE, COAL, DIAMOND, IRON_INGOT,
    ROTTEN_FLESH, BONE, ARROW, GUNPOWDER, STRING, FEATHER, CHEST, EXPERIENCE_BOTTLE, CREEPER_HEAD, BLAZE_POWDER,
    GRAY_STAINED_GLASS_PANE;

    public boolean isAir() { return this == AIR; }

    /** Accepts any case, an optional "minecraft:" prefix and spaces for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
