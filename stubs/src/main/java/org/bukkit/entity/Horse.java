// Stands in for Paper's Horse.
package org.bukkit.entity;

public class Horse extends AbstractHorse
{
}
