/*
 * Builds the server for the plugin's tests. Field initializers create the server and its first
 * plains world. The constructor then loads the plugin named by plugin.yml on the test class path,
 * with the given data folder, and enables it. Tests change settings by rewriting config.yml,
 * either alone with edit or followed by the reload command with configure. They advance time with
 * tick, where each server tick runs due tasks, mob goals and pathfinding. The static helpers spawn
 * entities and fill blocks, and hasGoal looks up a goal by the plugin's namespaced key.
 */
package me.lorbetec.apokalyptischereiter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.entity.ai.GoalKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

/**
 * A stand-in server with the plugin loaded from plugin.yml and enabled, as the server does it.
 */
final class TestServer
{
    final Server server = new Server();
    /**
     * Field initializers run in declaration order, so server already exists here. Since no world
     * exists yet, this first world is named world0.
     */
    final World world = world();
    final File dataFolder;
    final JavaPlugin plugin;

    TestServer(@NotNull File dataFolder) throws Exception
    {
        this.dataFolder = dataFolder;
        // The test class loader serves plugin.yml from the test class path, and the plugin keeps
        // this data folder, where edit later finds config.yml.
        plugin = server.loadPlugin(TestServer.class.getClassLoader(), dataFolder);
        server.enablePlugin(plugin);
    }

    /** A new overworld of plains. */
    @NotNull
    World world()
    {
        return world(World.Environment.NORMAL, Biome.PLAINS);
    }

    @NotNull
    World world(@NotNull World.Environment environment, @NotNull Biome biome)
    {
        // Names count up from the current number of worlds, so the second world is world1 and the
        // third is world2; nothing here removes worlds, so names stay unique.
        return server.createWorld("world" + server.getWorlds().size(), environment, biome);
    }

    /**
     * Writes these path and value pairs into the data folder's config.yml, without a reload.
     */
    @SuppressWarnings("unchecked")
    void edit(@NotNull Object... pathsAndValues) throws IOException
    {
        File file = new File(dataFolder, "config.yml");
        // config.yml must already exist, or Files.readString throws. Its top level must be a YAML
        // mapping for this assignment to hold.
        Map<String, Object> root = new Yaml().load(Files.readString(file.toPath()));

        // Arguments come as path and value pairs, for example edit("a.b", 3, "c", true); an odd
        // count fails on the missing value.
        for (int pair = 0; pair < pathsAndValues.length; pair += 2)
        {
            String[] parts = ((String) pathsAndValues[pair]).split("\\.");
            Map<String, Object> section = root;

            for (int part = 0; part < parts.length - 1; part++)
            {
                // Each section before the last part must already exist as a mapping; a missing one
                // gives null, and the put below then throws.
                section = (Map<String, Object>) section.get(parts[part]);
            }

            section.put(parts[parts.length - 1], pathsAndValues[pair + 1]);
        }

        // The whole file is dumped again from the loaded map, so YAML comments and the original
        // layout do not survive.
        Files.writeString(file.toPath(), new Yaml().dump(root));
    }

    /**
     * Edits config.yml and reloads it from the console.
     */
    void configure(@NotNull Object... pathsAndValues) throws IOException
    {
        edit(pathsAndValues);
        // The console sender holds every permission in the stub, and the command's result is not
        // checked.
        server.dispatchCommand(server.getConsoleSender(), "apokalyptischereiter reload");
    }

    void tick(int ticks)
    {
        for (int tick = 0; tick < ticks; tick++)
        {
            server.tick();
        }
    }

    @NotNull
    static <T extends Entity> T spawn(@NotNull World world, @NotNull Class<T> type, double x, double y, double z)
    {
        // This goes through World.spawn with the CUSTOM reason, so a cancelled CreatureSpawnEvent
        // leaves the returned entity outside the world.
        return world.spawn(new Location(world, x, y, z), type);
    }

    static void fill(@NotNull World world, @NotNull Material type, int x1, int y1, int z1, int x2, int y2, int z2)
    {
        // Both corners are inclusive and must be given low to high; fill(w, STONE, 0, 0, 0, 1, 0,
        // 1) sets four blocks, while x1 > x2 sets none.
        for (int x = x1; x <= x2; x++)
        {
            for (int y = y1; y <= y2; y++)
            {
                for (int z = z1; z <= z2; z++)
                {
                    world.getBlockAt(x, y, z).setType(type);
                }
            }
        }
    }

    boolean hasGoal(@NotNull Mob mob, @NotNull String name)
    {
        // GoalKey equality is record equality, so the goal must be registered under Mob.class
        // exactly, with the plugin's lower-cased name as namespace.
        return server.getMobGoals().hasGoal(mob, GoalKey.of(Mob.class, new NamespacedKey(plugin, name)));
    }

    static void assertBetween(int low, int actual, int high)
    {
        // Both bounds count, so assertBetween(1, 3, 3) passes and assertBetween(1, 4, 3) fails.
        assertTrue(actual >= low && actual <= high, actual + " is not within " + low + " to " + high);
    }
}
