/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
