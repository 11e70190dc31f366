// Stands in for Paper's Entity: place, motion, fire, passengers and removal.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public abstract class Entity
{
    private final UUID uniqueId = UUID.randomUUID();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private int fireTicks;
    private boolean removed;

    @NotNull
    public UUID getUniqueId()
    {
        return uniqueId;
    }

    @NotNull
    public World getWorld()
    {
        return location.getWorld();
    }

    @NotNull
    public Location getLocation()
    {
        return location.clone();
    }

    /**
     * This always moves the entity and returns nothing, unlike Paper, whose teleport returns
     * whether it succeeded.
     */
    public void teleport(@NotNull Location location)
    {
        this.location = location.clone();
    }

    @NotNull
    public Vector getVelocity()
    {
        return velocity.clone();
    }

    public void setVelocity(@NotNull Vector velocity)
    {
        this.velocity = velocity.clone();
    }

    public int getFireTicks()
    {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks)
    {
        this.fireTicks = fireTicks;
    }

    public void addPassenger(@NotNull Entity passenger)
    {
        passengers.add(passenger);
    }

    @NotNull
    public List<Entity> getPassengers()
    {
        return new ArrayList<>(passengers);
    }

    public boolean isInWater()
    {
        return location.getBlock().getType() == Material.WATER;
    }

    /**
     * The other entities of this world within the box of these half sizes around this one.
     */
    @NotNull
    public List<Entity> getNearbyEntities(double x, double y, double z)
    {
        List<Entity> nearby = new ArrayList<>();

        for (Entity other : getWorld().getEntities())
        {
            Location there = other.location;

            // Only the entities' positions are compared here, unlike Paper, which tests their
            // bounding boxes against this one's box grown by these sizes.
            if (other != this
                    && Math.abs(there.getX() - location.getX()) <= x
                    && Math.abs(there.getY() - location.getY()) <= y
                    && Math.abs(there.getZ() - location.getZ()) <= z)
            {
                nearby.add(other);
            }
        }

        return nearby;
    }

    public void remove()
    {
        removed = true;
    }

    public boolean isValid()
    {
        return !removed;
    }

    public boolean isDead()
    {
        return removed;
    }
}
