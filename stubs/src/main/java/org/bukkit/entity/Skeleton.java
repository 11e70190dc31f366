// Stands in for Paper's Skeleton.
package org.bukkit.entity;

public class Skeleton extends Mob
{
}
