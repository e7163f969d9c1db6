// Stand-in for the Paper server: a world, where dropped items are shown.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * This stub only prints, while Bukkit spawns the item and returns it.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[" + name + "] drop: " + item.describe());
    }
}
