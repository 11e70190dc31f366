// Stands in for Paper's EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public final class EntityDamageByEntityEvent extends Event
{
    private final Entity damager;
    private final Entity entity;
    /**
     * The damage is fixed here, while Paper handlers can change it with setDamage.
     */
    private final double finalDamage;

    public EntityDamageByEntityEvent(@NotNull Entity damager, @NotNull Entity entity, double finalDamage)
    {
        this.damager = damager;
        this.entity = entity;
        this.finalDamage = finalDamage;
    }

    @NotNull
    public Entity getDamager()
    {
        return damager;
    }

    @NotNull
    public Entity getEntity()
    {
        return entity;
    }

    public double getFinalDamage()
    {
        return finalDamage;
    }
}
