// Stands in for Paper's EntityEquipment: an item and a drop chance per slot.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

public final class EntityEquipment
{
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    /** The stack in the slot itself; an empty slot reads as air. */
    @NotNull
    public ItemStack getItem(@NotNull EquipmentSlot slot)
    {
        return items.getOrDefault(slot, new ItemStack(Material.AIR, 1));
    }

    public void setItem(@NotNull EquipmentSlot slot, @NotNull ItemStack item, boolean silent)
    {
        items.put(slot, item);
    }

    public float getDropChance(@NotNull EquipmentSlot slot)
    {
        return dropChances.getOrDefault(slot, 0.085f);
    }

    public void setDropChance(@NotNull EquipmentSlot slot, float chance)
    {
        dropChances.put(slot, chance);
    }
}
