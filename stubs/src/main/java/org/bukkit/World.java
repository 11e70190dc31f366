// Stands in for Paper's World: blocks, weather, time, difficulty and the entities in it.
package org.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.jetbrains.annotations.NotNull;

public final class World
{
    /** Sky light is checked up to here. */
    public static final int BUILD_HEIGHT = 320;

    public enum Environment
    {
        NORMAL,
        NETHER
    }

    private record Position(int x, int y, int z)
    {
    }

    private final Server server;
    private final String name;
    private final Environment environment;
    private final Biome biome;
    private final Map<Position, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /**
     * Every world here starts at NORMAL; on Paper the difficulty comes from the server settings,
     * whose stock default is easy.
     */
    private Difficulty difficulty = Difficulty.NORMAL;
    private long time;
    private boolean storm;
    private boolean thundering;

    public World(@NotNull Server server, @NotNull String name, @NotNull Environment environment, @NotNull Biome biome)
    {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.biome = biome;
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

    @NotNull
    public Environment getEnvironment()
    {
        return environment;
    }

    @NotNull
    public Biome getBiome(int x, int y, int z)
    {
        // Every position of the world has the one biome given at creation, unlike Paper, where
        // biomes vary by position.
        return biome;
    }

    @NotNull
    public Difficulty getDifficulty()
    {
        return difficulty;
    }

    public void setDifficulty(@NotNull Difficulty difficulty)
    {
        this.difficulty = difficulty;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public boolean isDayTime()
    {
        // Day here depends only on time mod 24000, in any environment and weather. Paper derives
        // it from sky darkness, which weather raises, and a world of fixed time such as the Nether
        // is never day.
        return Math.floorMod(time, 24000L) < 12000L;
    }

    public boolean hasStorm()
    {
        return storm;
    }

    public void setStorm(boolean storm)
    {
        this.storm = storm;
    }

    public boolean isThundering()
    {
        return thundering;
    }

    public void setThundering(boolean thundering)
    {
        this.thundering = thundering;
    }

    @NotNull
    public Block getBlockAt(int x, int y, int z)
    {
        return new Block(this, x, y, z);
    }

    @NotNull
    public Material getType(int x, int y, int z)
    {
        return blocks.getOrDefault(new Position(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, @NotNull Material type)
    {
        blocks.put(new Position(x, y, z), type);
    }

    @NotNull
    public List<Entity> getEntities()
    {
        entities.removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities);
    }

    @NotNull
    public List<Player> getPlayers()
    {
        List<Player> players = new ArrayList<>();

        for (Entity entity : getEntities())
        {
            if (entity instanceof Player player)
            {
                players.add(player);
            }
        }

        return players;
    }

    @NotNull
    public <T extends Entity> T spawn(@NotNull Location location, @NotNull Class<T> type)
    {
        return spawn(location, type, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    /**
     * A living entity joins the world only if its CreatureSpawnEvent is not cancelled.
     */
    @NotNull
    public <T extends Entity> T spawn(@NotNull Location location, @NotNull Class<T> type, @NotNull CreatureSpawnEvent.SpawnReason reason)
    {
        T entity;

        try
        {
            entity = type.getDeclaredConstructor().newInstance();
        }
        catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException exception)
        {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }

        entity.teleport(new Location(this, location.getX(), location.getY(), location.getZ()));

        if (entity instanceof LivingEntity living)
        {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            server.getPluginManager().callEvent(event);

            if (event.isCancelled())
            {
                entity.remove();
                return entity;
            }
        }

        entities.add(entity);
        return entity;
    }
}
