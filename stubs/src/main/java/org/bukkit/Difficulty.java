// Stands in for Paper's Difficulty.
package org.bukkit;

public enum Difficulty
{
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
