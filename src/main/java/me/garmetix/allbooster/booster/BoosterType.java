package me.garmetix.allbooster.booster;

/**
 * The built-in booster types, in registry order.
 */
public enum BoosterType {
    /**
     * Tab completion offers the types in this declaration order.
     */
    FLY,
    DROP,
    XP,
    MOB,
    BREAK
}
