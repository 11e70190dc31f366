// Stands in for Paper's Mule.
package org.bukkit.entity;

public class Mule extends AbstractHorse
{
}
