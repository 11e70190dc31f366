// Stands in for Paper's Command.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public abstract class Command
{
    private final String name;

    protected Command(@NotNull String name)
    {
        this.name = name;
    }

    @NotNull
    public String getName()
    {
        return name;
    }
}
