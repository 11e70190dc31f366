// Stands in for Paper's Enchantment: the ones the plugin names, with their maximum levels.
package org.bukkit.enchantments;

public enum Enchantment
{
    PROTECTION(4),
    BLAST_PROTECTION(4),
    FIRE_PROTECTION(4),
    PROJECTILE_PROTECTION(4),
    FEATHER_FALLING(4),
    THORNS(3),
    LOOTING(3);

    private final int maxLevel;

    Enchantment(int maxLevel)
    {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel()
    {
        return maxLevel;
    }
}
