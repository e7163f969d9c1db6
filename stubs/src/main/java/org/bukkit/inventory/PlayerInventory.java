// Stand-in for the Paper server: a player's 36 slots, the first nine the hotbar, one of them held.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity owner) {
        super(owner, 36, Component.text("Inventory"));
    }

    /**
     * No 0-8 check here; Bukkit throws outside that range.
     */
    public void setHeldItemSlot(int slot) { held = slot; }

    /** The held stack itself (changes to it stay in the slot), or air. */
    public ItemStack getItemInMainHand() {
        return items[held] == null ? new ItemStack(Material.AIR) : items[held];
    }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
}
