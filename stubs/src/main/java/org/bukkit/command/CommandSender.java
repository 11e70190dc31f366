// Stands in for Paper's CommandSender: every message is printed as plain text and kept.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.jetbrains.annotations.NotNull;

public interface CommandSender
{
    boolean hasPermission(@NotNull String permission);

    /** The plain text of each message this sender got, oldest first. */
    @NotNull
    List<String> getReceivedMessages();

    default void sendMessage(@NotNull Component message)
    {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        System.out.println(text);
        getReceivedMessages().add(text);
    }
}
