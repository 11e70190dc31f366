// Stands in for Paper's AnimalTamer: whoever can own a tamed animal.
package org.bukkit.entity;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public interface AnimalTamer
{
    @NotNull
    UUID getUniqueId();
}
