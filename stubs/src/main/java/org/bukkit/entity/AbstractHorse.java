// Stands in for Paper's AbstractHorse: age, grazing, rearing, an owner and a body armor slot.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractHorse extends Mob
{
    private boolean adult = true;
    private boolean eatingGrass;
    private boolean rearing;
    private AnimalTamer owner;

    public boolean isAdult()
    {
        return adult;
    }

    public void setAdult()
    {
        adult = true;
    }

    public void setBaby()
    {
        adult = false;
    }

    public boolean isEatingGrass()
    {
        return eatingGrass;
    }

    public void setEatingGrass(boolean eatingGrass)
    {
        this.eatingGrass = eatingGrass;
    }

    /**
     * Only stores the flag, unlike Paper, which makes the horse rear.
     */
    public void setRearing(boolean rearing)
    {
        this.rearing = rearing;
    }

    @Nullable
    public UUID getOwnerUniqueId()
    {
        return owner == null ? null : owner.getUniqueId();
    }

    public void setOwner(@Nullable AnimalTamer owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean canUseEquipmentSlot(@NotNull EquipmentSlot slot)
    {
        return slot == EquipmentSlot.BODY;
    }
}
