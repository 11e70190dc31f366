// Stands in for Paper's PersistentDataContainer: values by key, read back only as the type stored.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

public final class PersistentDataContainer
{
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T> void set(@NotNull NamespacedKey key, @NotNull PersistentDataType<T> type, @NotNull T value)
    {
        values.put(key, value);
    }

    public <T> T get(@NotNull NamespacedKey key, @NotNull PersistentDataType<T> type)
    {
        Object value = values.get(key);
        // A value stored as another type gives null here, where Paper throws
        // IllegalArgumentException.
        return type.getType().isInstance(value) ? type.getType().cast(value) : null;
    }

    @NotNull
    public PersistentDataContainer copy()
    {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
