// Stands in for Paper's GoalKey: keys are equal when type and name are.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

public record GoalKey<T>(@NotNull Class<T> entityClass, @NotNull NamespacedKey namespacedKey)
{
    @NotNull
    public static <T> GoalKey<T> of(@NotNull Class<T> entityClass, @NotNull NamespacedKey namespacedKey)
    {
        return new GoalKey<>(entityClass, namespacedKey);
    }
}
