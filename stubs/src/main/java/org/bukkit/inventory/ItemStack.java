// Stand-in for the Paper server: a stack of items of one material, with its meta.
package org.bukkit.inventory;

import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }
    /**
     * Gives an empty meta even for air, where Paper returns null.
     */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same material and equal meta: such stacks merge. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && getItemMeta().equals(other.getItemMeta());
    }

    @Override
    public ItemStack clone() { return clone(amount); }

    public ItemStack clone(int newAmount) {
        ItemStack copy = new ItemStack(type, newAmount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** Material, amount, name and lore as plain text. */
    public String describe() {
        StringBuilder text = new StringBuilder(type + " x" + amount);
        ItemMeta shown = getItemMeta();
        if (shown.displayName() != null) text.append(" \"").append(Server.plain(shown.displayName())).append('"');
        if (shown.lore() != null) for (Component line : shown.lore()) text.append(" | ").append(Server.plain(line));
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount;
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount); }
}
