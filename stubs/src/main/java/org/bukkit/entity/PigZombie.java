// Stands in for Paper's PigZombie.
package org.bukkit.entity;

public class PigZombie extends Mob
{
}
