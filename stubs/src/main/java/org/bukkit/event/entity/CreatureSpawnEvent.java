// Stands in for Paper's CreatureSpawnEvent.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public final class CreatureSpawnEvent extends Event
{
    /**
     * Only three of Paper's many spawn reasons exist here.
     */
    public enum SpawnReason
    {
        NATURAL,
        JOCKEY,
        CUSTOM
    }

    private final LivingEntity entity;
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(@NotNull LivingEntity entity, @NotNull SpawnReason spawnReason)
    {
        this.entity = entity;
        this.spawnReason = spawnReason;
    }

    @NotNull
    public LivingEntity getEntity()
    {
        return entity;
    }

    @NotNull
    public Location getLocation()
    {
        return entity.getLocation();
    }

    @NotNull
    public SpawnReason getSpawnReason()
    {
        return spawnReason;
    }
}
