// Stand-in for the Paper server: a living entity in a world, and who killed it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class LivingEntity {
    protected World world;
    private final Player killer;

    public LivingEntity(World world, Player killer) {
        this.world = world;
        this.killer = killer;
    }

    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world); }
    public Player getKiller() { return killer; }
}
