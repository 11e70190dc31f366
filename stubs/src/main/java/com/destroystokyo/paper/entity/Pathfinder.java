// Stands in for Paper's Pathfinder: the mob walks straight toward its goal, without terrain or collision.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public final class Pathfinder
{
    private final Mob mob;
    private Location destination;
    private LivingEntity followed;
    private double speed;

    public Pathfinder(@NotNull Mob mob)
    {
        this.mob = mob;
    }

    public void moveTo(@NotNull Location location, double speed)
    {
        destination = location.clone();
        followed = null;
        this.speed = speed;
    }

    public void moveTo(@NotNull LivingEntity target, double speed)
    {
        destination = null;
        followed = target;
        this.speed = speed;
    }

    public void stopPathfinding()
    {
        destination = null;
        followed = null;
    }

    /**
     * One server tick: 0.2 x speed blocks toward the goal, or onto it when that is closer.
     */
    public void step()
    {
        Location goal = followed != null ? followed.getLocation() : destination;

        if (goal == null || goal.getWorld() != mob.getWorld())
        {
            return;
        }

        Location here = mob.getLocation();
        Vector way = goal.toVector().subtract(here.toVector());
        double stride = 0.2 * speed;

        mob.teleport(way.length() <= stride ? goal : here.add(way.normalize().multiply(stride)));
    }
}
