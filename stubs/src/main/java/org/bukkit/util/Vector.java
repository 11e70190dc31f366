// Stands in for Paper's Vector: a mutable 3D vector.
package org.bukkit.util;

import org.jetbrains.annotations.NotNull;

/**
 * Without equals, vectors match here only when they are one object, unlike Paper, whose equals
 * allows a small tolerance.
 */
public final class Vector
{
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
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

    @NotNull
    public Vector setY(double y)
    {
        this.y = y;
        return this;
    }

    @NotNull
    public Vector subtract(@NotNull Vector other)
    {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    @NotNull
    public Vector multiply(double factor)
    {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    @NotNull
    public Vector normalize()
    {
        return multiply(1.0 / length());
    }

    public double lengthSquared()
    {
        return x * x + y * y + z * z;
    }

    public double length()
    {
        return Math.sqrt(lengthSquared());
    }

    @Override
    @NotNull
    public Vector clone()
    {
        return new Vector(x, y, z);
    }
}
