// Stands in for Paper's EntityDeathEvent: handlers may add to the drops.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class EntityDeathEvent extends Event
{
    private final LivingEntity entity;
    private final List<ItemStack> drops;

    public EntityDeathEvent(@NotNull LivingEntity entity, @NotNull List<ItemStack> drops)
    {
        this.entity = entity;
        this.drops = drops;
    }

    @NotNull
    public LivingEntity getEntity()
    {
        return entity;
    }

    @NotNull
    public List<ItemStack> getDrops()
    {
        return drops;
    }
}
