// Stands in for Paper's PluginCommand: a command declared in plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PluginCommand extends Command
{
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(@NotNull String name)
    {
        super(name);
    }

    public void setExecutor(@NotNull CommandExecutor executor)
    {
        this.executor = executor;
    }

    public void setTabCompleter(@NotNull TabCompleter tabCompleter)
    {
        this.tabCompleter = tabCompleter;
    }

    public boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args)
    {
        // There is no permission check, and an unset executor throws; Bukkit checks permission and
        // falls back to the owning plugin as executor.
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args)
    {
        return tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
