// Stands in for Paper's NamespacedKey: a plugin's keys live under its lower-cased name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public record NamespacedKey(@NotNull String namespace, @NotNull String key)
{
    public NamespacedKey(@NotNull JavaPlugin plugin, @NotNull String key)
    {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }
}
