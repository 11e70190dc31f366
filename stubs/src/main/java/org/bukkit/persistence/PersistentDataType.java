// Stands in for Paper's PersistentDataType: the Java type that a value is kept as.
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

public final class PersistentDataType<T>
{
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);

    private final Class<T> type;

    private PersistentDataType(@NotNull Class<T> type)
    {
        this.type = type;
    }

    @NotNull
    public Class<T> getType()
    {
        return type;
    }
}
