// Stand-in for the Paper server: a block; it drops one item of its own material.
package org.bukkit.block;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final Material type;
    private final Location location;

    public Block(Material type, Location location) {
        this.type = type;
        this.location = location;
    }

    public Location getLocation() { return location; }

    /**
     * The tool is ignored here, while Bukkit's drops depend on it.
     */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        return List.of(new ItemStack(type));
    }
}
