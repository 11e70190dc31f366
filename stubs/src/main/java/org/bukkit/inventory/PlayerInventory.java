// Stands in for Paper's PlayerInventory: only the main hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

public final class PlayerInventory
{
    private ItemStack itemInMainHand = new ItemStack(Material.AIR, 1);

    @NotNull
    public ItemStack getItemInMainHand()
    {
        return itemInMainHand;
    }

    public void setItemInMainHand(@NotNull ItemStack item)
    {
        itemInMainHand = item;
    }
}
