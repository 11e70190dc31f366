// Stands in for Paper's Block: a view of one position of its world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public record Block(@NotNull World world, int x, int y, int z)
{
    @NotNull
    public Material getType()
    {
        return world.getType(x, y, z);
    }

    public void setType(@NotNull Material type)
    {
        world.setType(x, y, z, type);
    }

    @NotNull
    public Biome getBiome()
    {
        return world.getBiome(x, y, z);
    }

    @NotNull
    public Block getRelative(int dx, int dy, int dz)
    {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public boolean isPassable()
    {
        return !getType().isSolid();
    }

    /**
     * 15 when this block and all above it up to the build height are air, else 0.
     */
    public int getLightFromSky()
    {
        for (int above = y; above < World.BUILD_HEIGHT; above++)
        {
            if (!world.getType(x, above, z).isAir())
            {
                return 0;
            }
        }

        return 15;
    }

    @NotNull
    public Location getLocation()
    {
        return new Location(world, x, y, z);
    }
}
