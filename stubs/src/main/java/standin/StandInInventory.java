/* Stand-in game server (not a real one): a chest screen and the view of it that its viewer has. */
package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInInventory implements Inventory, InventoryView {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item; }
    @Override public InventoryHolder getHolder() { return holder; }
    /**
     * Screen and view are one object here, where Bukkit keeps them apart.
     */
    @Override public Inventory getTopInventory() { return this; }
    @Override public String getTitle() { return title; }
}
