// Stands in for Paper's LivingEntity: health, air, AI, equipment, sight and death.
package org.bukkit.entity;

import java.util.ArrayList;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.PluginManager;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public abstract class LivingEntity extends Entity
{
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20.0;
    private int remainingAir = 300;
    private Player killer;

    public double getHealth()
    {
        return health;
    }

    public int getRemainingAir()
    {
        return remainingAir;
    }

    public void setRemainingAir(int remainingAir)
    {
        this.remainingAir = Math.min(remainingAir, getMaximumAir());
    }

    public int getMaximumAir()
    {
        return 300;
    }

    public boolean hasAI()
    {
        return true;
    }

    @NotNull
    public EntityEquipment getEquipment()
    {
        return equipment;
    }

    public boolean canUseEquipmentSlot(@NotNull EquipmentSlot slot)
    {
        return false;
    }

    public Player getKiller()
    {
        return killer;
    }

    @NotNull
    public Location getEyeLocation()
    {
        return getLocation().add(0, 1.5, 0);
    }

    /**
     * False when a block that is not passable lies on the line between the two eyes.
     */
    public boolean hasLineOfSight(@NotNull LivingEntity other)
    {
        Location from = getEyeLocation();
        Location to = other.getEyeLocation();

        if (from.getWorld() != to.getWorld())
        {
            return false;
        }

        Vector way = to.toVector().subtract(from.toVector());
        // Ten samples a block are enough to hit every block that the line crosses for more than a tenth.
        int samples = (int) Math.ceil(way.length() * 10);

        for (int sample = 1; sample < samples; sample++)
        {
            if (!from.clone().add(way.clone().multiply((double) sample / samples)).getBlock().isPassable())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * The hit goes through EntityDamageByEntityEvent; at 0 health the entity dies and leaves its world.
     */
    public void damage(double amount, @NotNull Entity source)
    {
        PluginManager events = getWorld().getServer().getPluginManager();
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, this, amount);
        events.callEvent(event);

        if (event.isCancelled())
        {
            return;
        }

        health = Math.max(0.0, health - amount);

        if (health > 0.0)
        {
            return;
        }

        killer = source instanceof Player player ? player : null;
        events.callEvent(new EntityDeathEvent(this, new ArrayList<>()));
        remove();
    }
}
