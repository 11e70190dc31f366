// Stands in for Paper's ItemStack: type, amount, meta and enchantments.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Without equals, two stacks match here only when they are one object, unlike Paper, whose equals
 * compares type, amount and meta.
 */
public final class ItemStack
{
    private final Material type;
    private final int amount;
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();
    private ItemMeta meta;

    public ItemStack(@NotNull Material type, int amount)
    {
        this.type = type;
        this.amount = amount;
    }

    @NotNull
    public Material getType()
    {
        return type;
    }

    public boolean hasItemMeta()
    {
        return meta != null;
    }

    /** A copy: changes count only once they are set back. */
    @NotNull
    public ItemMeta getItemMeta()
    {
        // Air gets a meta here too, where Paper gives null.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public void setItemMeta(@NotNull ItemMeta meta)
    {
        this.meta = meta.clone();
    }

    public void addUnsafeEnchantment(@NotNull Enchantment enchantment, int level)
    {
        enchantments.put(enchantment, level);
    }

    public int getEnchantmentLevel(@NotNull Enchantment enchantment)
    {
        return enchantments.getOrDefault(enchantment, 0);
    }

    @NotNull
    public Map<Enchantment, Integer> getEnchantments()
    {
        return new HashMap<>(enchantments);
    }

    @Override
    @NotNull
    public ItemStack clone()
    {
        ItemStack copy = new ItemStack(type, amount);
        copy.enchantments.putAll(enchantments);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }
}
