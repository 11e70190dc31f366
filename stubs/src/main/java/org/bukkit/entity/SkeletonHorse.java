// Stands in for Paper's SkeletonHorse.
package org.bukkit.entity;

public class SkeletonHorse extends AbstractHorse
{
}
