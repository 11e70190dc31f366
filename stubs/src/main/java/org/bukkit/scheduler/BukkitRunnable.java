// Stands in for Paper's BukkitRunnable: a task that the server's scheduler repeats.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public abstract class BukkitRunnable implements Runnable
{
    public void runTaskTimer(@NotNull JavaPlugin plugin, long delay, long period)
    {
        plugin.getServer().scheduleTimer(plugin, this, delay, period);
    }
}
