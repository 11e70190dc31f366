// Stands in for Paper's Biome.
package org.bukkit.block;

public enum Biome
{
    PLAINS,
    NETHER_WASTES,
    SOUL_SAND_VALLEY
}
