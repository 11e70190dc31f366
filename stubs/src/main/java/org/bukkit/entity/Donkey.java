// Stands in for Paper's Donkey.
package org.bukkit.entity;

public class Donkey extends AbstractHorse
{
}
