// Stands in for Paper's Mob: target, awareness and pathfinder.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

import org.jetbrains.annotations.NotNull;

public abstract class Mob extends LivingEntity
{
    private final Pathfinder pathfinder = new Pathfinder(this);
    private LivingEntity target;
    private boolean aware = true;

    public LivingEntity getTarget()
    {
        return target;
    }

    public void setTarget(LivingEntity target)
    {
        this.target = target;
    }

    /**
     * The flag is only stored here, while Paper stops an unaware mob's AI.
     */
    public void setAware(boolean aware)
    {
        this.aware = aware;
    }

    @NotNull
    public Pathfinder getPathfinder()
    {
        return pathfinder;
    }
}
