// Stands in for Paper's Location: a world and a point in it.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public final class Location
{
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z)
    {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld()
    {
        return world;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getZ()
    {
        return z;
    }

    public int getBlockX()
    {
        return (int) Math.floor(x);
    }

    public int getBlockY()
    {
        return (int) Math.floor(y);
    }

    public int getBlockZ()
    {
        return (int) Math.floor(z);
    }

    @NotNull
    public Block getBlock()
    {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    @NotNull
    public Location add(double x, double y, double z)
    {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    @NotNull
    public Location add(@NotNull Vector vector)
    {
        return add(vector.getX(), vector.getY(), vector.getZ());
    }

    public double distanceSquared(@NotNull Location other)
    {
        // Only coordinates are compared, even when the two locations are in different worlds;
        // Bukkit throws IllegalArgumentException for locations in different worlds.
        return toVector().subtract(other.toVector()).lengthSquared();
    }

    @NotNull
    public Vector toVector()
    {
        return new Vector(x, y, z);
    }

    @Override
    @NotNull
    public Location clone()
    {
        return new Location(world, x, y, z);
    }
}
