// Stands in for Paper's JavaPlugin: the server, name, data folder, config.yml and commands of a plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

public abstract class JavaPlugin implements CommandExecutor, TabCompleter
{
    private Server server;
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private ConfigurationSection config;

    /** Called by the server when it loads the plugin. */
    public final void init(@NotNull Server server, @NotNull String name, @NotNull File dataFolder, @NotNull Map<String, PluginCommand> commands)
    {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable()
    {
    }

    public void onDisable()
    {
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args)
    {
        return false;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args)
    {
        return null;
    }

    @NotNull
    public Server getServer()
    {
        return server;
    }

    @NotNull
    public String getName()
    {
        return name;
    }

    /** The command of this name from plugin.yml, or null. */
    public PluginCommand getCommand(@NotNull String name)
    {
        return commands.get(name);
    }

    /** Copies the bundled config.yml into the data folder unless a file is already there. */
    public void saveDefaultConfig()
    {
        File file = new File(dataFolder, "config.yml");

        if (file.exists())
        {
            return;
        }

        // A missing bundled config.yml makes Files.copy throw NullPointerException here, where
        // Paper throws IllegalArgumentException.
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml"))
        {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(bundled, file.toPath());
        }
        catch (IOException exception)
        {
            throw new UncheckedIOException(exception);
        }
    }

    @NotNull
    public ConfigurationSection getConfig()
    {
        if (config == null)
        {
            reloadConfig();
        }

        return config;
    }

    public void reloadConfig()
    {
        // Only the file is read here, unlike Paper, which also sets the bundled config.yml as
        // defaults for missing keys.
        config = ConfigurationSection.load(new File(dataFolder, "config.yml"));
    }
}
