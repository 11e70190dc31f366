// Stands in for Paper's ConsoleCommandSender: it holds every permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Grants every permission, even ones defaulting to false.
 */
public final class ConsoleCommandSender implements CommandSender
{
    private final List<String> receivedMessages = new ArrayList<>();

    @Override
    public boolean hasPermission(@NotNull String permission)
    {
        return true;
    }

    @Override
    @NotNull
    public List<String> getReceivedMessages()
    {
        return receivedMessages;
    }
}
