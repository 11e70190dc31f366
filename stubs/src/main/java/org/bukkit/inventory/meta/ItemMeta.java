// Stands in for Paper's ItemMeta: only its persistent data.
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.NotNull;

public final class ItemMeta
{
    private final PersistentDataContainer persistentDataContainer;

    /**
     * Paper's ItemMeta is an interface and can't be constructed like this.
     */
    public ItemMeta()
    {
        this(new PersistentDataContainer());
    }

    private ItemMeta(@NotNull PersistentDataContainer persistentDataContainer)
    {
        this.persistentDataContainer = persistentDataContainer;
    }

    @NotNull
    public PersistentDataContainer getPersistentDataContainer()
    {
        return persistentDataContainer;
    }

    @Override
    @NotNull
    public ItemMeta clone()
    {
        return new ItemMeta(persistentDataContainer.copy());
    }
}
