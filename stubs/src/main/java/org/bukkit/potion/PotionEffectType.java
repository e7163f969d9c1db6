// Stand-in for the Paper server: potion effect types.
package org.bukkit.potion;

/**
 * Holds only HASTE; Bukkit defines many types.
 */
public enum PotionEffectType { HASTE }
