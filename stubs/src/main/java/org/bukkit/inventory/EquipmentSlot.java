// Stand-in for the Paper server: the hand (or other slot) an action uses.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
