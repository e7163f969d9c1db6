// Stand-in for the Paper server: a human, who holds an inventory and clicks in views.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface HumanEntity extends InventoryHolder {
}
