// Stand-in for the Paper server: a click on a raw slot of an open view (its top inventory, then the player's).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Cancellable {
    private final Inventory top;
    private final HumanEntity who;
    private final int rawSlot;

    public InventoryClickEvent(Inventory top, HumanEntity who, int rawSlot) {
        this.top = top;
        this.who = who;
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return who; }
    public Inventory getInventory() { return top; }
    public int getRawSlot() { return rawSlot; }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        return rawSlot < top.getSize() ? top : who.getInventory();
    }

    /** Below the view, raw slots run over the main inventory (9-35), then the hotbar (0-8). */
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        if (clicked == null) return null;
        int slot = clicked == top ? rawSlot : (rawSlot - top.getSize() + 9) % 36;
        return clicked.getItem(slot);
    }
}
