// Stands in for Paper's Material: STONE is the one solid block, AIR and WATER are passable.
package org.bukkit;

public enum Material
{
    AIR,
    STONE,
    WATER,
    SADDLE,
    LEATHER_HORSE_ARMOR,
    COPPER_HORSE_ARMOR,
    GOLDEN_HORSE_ARMOR,
    IRON_HORSE_ARMOR,
    DIAMOND_HORSE_ARMOR,
    NETHERITE_HORSE_ARMOR;

    public boolean isAir()
    {
        return this == AIR;
    }

    public boolean isSolid()
    {
        return this == STONE;
    }
}
