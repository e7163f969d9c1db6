// Stand-in for the Paper server: slots of items; similar items stack up to 64.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        // Any size is accepted; Bukkit.createInventory rejects sizes that are not a multiple of 9
        // from 9 to 54.
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public Component title() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack[] getContents() { return items.clone(); }

    public int firstEmpty() {
        for (int slot = 0; slot < items.length; slot++) if (items[slot] == null) return slot;
        return -1;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> rest = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack item = stacks[index].clone();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < items.length && item.getAmount() > 0; slot++) {
                    ItemStack present = items[slot];
                    if (pass == 0 ? present == null || !present.isSimilar(item) : present != null) continue;
                    if (present == null) items[slot] = present = item.clone(0);
                    // Every material stacks to 64 here; Paper uses the material's own limit, such
                    // as 16 for ender pearls or 1 for tools.
                    int moved = Math.min(item.getAmount(), 64 - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            if (item.getAmount() > 0) rest.put(index, item);
        }
        return rest;
    }

    /** Prints each item with its slot; runs of equal items share one line. */
    public void describe(String prefix) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) continue;
            String text = items[slot].describe();
            int last = slot;
            while (last + 1 < items.length && items[last + 1] != null && items[last + 1].describe().equals(text)) last++;
            Bukkit.getServer().print(prefix + "slot " + slot + (last > slot ? "-" + last : "") + ": " + text);
            slot = last;
        }
    }
}
