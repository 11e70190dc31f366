// Stands in for Paper's Server: worlds, plugins, events, scheduler, mob goals and the console, run tick by tick.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.destroystokyo.paper.entity.ai.MobGoals;

import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

public final class Server
{
    private static final class Task
    {
        private final JavaPlugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(@NotNull JavaPlugin plugin, @NotNull Runnable runnable, long period, long nextTick)
        {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextTick = nextTick;
        }
    }

    private final List<World> worlds = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final MobGoals mobGoals = new MobGoals();
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender();
    private long currentTick;

    @NotNull
    public World createWorld(@NotNull String name, @NotNull World.Environment environment, @NotNull Biome biome)
    {
        World world = new World(this, name, environment, biome);
        worlds.add(world);
        return world;
    }

    @NotNull
    public List<World> getWorlds()
    {
        return new ArrayList<>(worlds);
    }

    @NotNull
    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    @NotNull
    public MobGoals getMobGoals()
    {
        return mobGoals;
    }

    @NotNull
    public ConsoleCommandSender getConsoleSender()
    {
        return consoleSender;
    }

    /** The plugin.yml that the loader serves. */
    @NotNull
    public static Map<String, Object> readDescription(@NotNull ClassLoader loader)
    {
        try (InputStream in = loader.getResourceAsStream("plugin.yml"))
        {
            if (in == null)
            {
                throw new IllegalArgumentException("No plugin.yml");
            }

            return new Yaml().load(in);
        }
        catch (IOException exception)
        {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Creates the plugin that plugin.yml names, with a command for each entry under commands:.
     */
    @NotNull
    public JavaPlugin loadPlugin(@NotNull ClassLoader loader, @NotNull File dataFolder)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        Map<String, Object> description = readDescription(loader);
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> commands = new HashMap<>();

        if (description.get("commands") instanceof Map<?, ?> declared)
        {
            for (Object name : declared.keySet())
            {
                commands.put(name.toString(), new PluginCommand(name.toString()));
            }
        }

        plugin.init(this, (String) description.get("name"), dataFolder, commands);
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(@NotNull JavaPlugin plugin)
    {
        plugin.onEnable();
    }

    public void disablePlugin(@NotNull JavaPlugin plugin)
    {
        plugin.onDisable();
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** Runs the task first after delay ticks, then every period ticks. */
    public void scheduleTimer(@NotNull JavaPlugin plugin, @NotNull Runnable runnable, long delay, long period)
    {
        // The period is used as given, so a period of 0 or less reruns the task on every tick once
        // it is due; Bukkit's scheduler turns 0 into 1 and runs a negative period once.
        tasks.add(new Task(plugin, runnable, period, currentTick + delay));
    }

    /**
     * One server tick: the due tasks, then every mob's goals, then every mob's pathfinder step.
     */
    public void tick()
    {
        currentTick++;

        for (Task task : List.copyOf(tasks))
        {
            if (task.nextTick <= currentTick && tasks.contains(task))
            {
                task.nextTick += task.period;
                task.runnable.run();
            }
        }

        List<Mob> mobs = new ArrayList<>();

        for (World world : worlds)
        {
            for (Entity entity : world.getEntities())
            {
                if (entity instanceof Mob mob)
                {
                    mobs.add(mob);
                }
            }
        }

        mobs.forEach(mobGoals::tick);
        mobs.stream().filter(Entity::isValid).forEach(mob -> mob.getPathfinder().step());
    }

    /**
     * Runs "name arg ..." as that command; false when no plugin declares it.
     */
    public boolean dispatchCommand(@NotNull CommandSender sender, @NotNull String commandLine)
    {
        String[] words = commandLine.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);

        for (JavaPlugin plugin : plugins)
        {
            // The first word must match a declared name exactly, and the executor's result is
            // returned. Bukkit's command map lower-cases the label, also knows aliases and
            // plugin:name forms, and returns true whenever it found a command.
            PluginCommand command = plugin.getCommand(words[0]);

            if (command != null)
            {
                return command.execute(sender, words[0], args);
            }
        }

        return false;
    }
}
