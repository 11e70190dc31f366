// Stands in for Paper's ZombieHorse.
package org.bukkit.entity;

public class ZombieHorse extends AbstractHorse
{
}
